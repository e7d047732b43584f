/*
 * Decides whether the device can really reach the internet and reports the answer through a
 * ConnListener. checkConn runs the check on an AsyncTask: the background step asks
 * ConnectivityManager for the active network and, if it is connected, makes a real HTTP request;
 * the main-thread step then calls onConnEnabled, or calls onConnDialog and shows a dialog whose
 * buttons report back to the same listener. A listener must be set before checkConn or either
 * dialog is used, and the shared alert field holds the dialog created most recently.
 */
package com.renbevel.beershaker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.renbevel.beershaker.R;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkConnectionTester {
	
	public interface ConnListener{
		public void onConnEnabled();
		public void onConnDialog();
		public void onConnSettingsClicked();
		public void onConnRepeatClicked();
		public void onConnCancelClicked();
	}
	
	ConnListener connListener = null;

	public void setConnListener(ConnListener listener){
		connListener = listener;
	}

	//Sprawdzanie po³¹czenia z internetem
	public void checkConn(final Context cont) {
		new CheckConnAsync(cont).execute();
	}
	
	//Sprawdzanie po³¹czenia z internetem w AsyncTasku
	protected class CheckConnAsync extends AsyncTask <Void, Void, Boolean>
	{
		Context cont;
		public CheckConnAsync(Context context){
			this.cont = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a worker thread, which the blocking HTTP request in isTransferAvailable
			// needs, since Android forbids network I/O on the main thread.
			return checkConnAsync(cont);
		}
		
	  protected void onPostExecute(Boolean result) {
		  // Any exception from the listener calls or the dialog is caught here and logged only
		  // when CommonUtilities.loggable is true; otherwise it is dropped silently.
		  try{
			  //ObecnoϾ po³¹czenia z internetem
	       if(result == true)
	       {
	    	   //Wys³anie informacji o dostêpie do połączenia
	    	   connListener.onConnEnabled();
	       }
	       
	       //Uruchomienie dialogu
	       else
	       {
	    	 //Przekazywanie informacji o otwarciu dialogu
	    	   connListener.onConnDialog();
	    	   
	    	   //Pokazywanie dialogu z informacj¹ o braku dostêpu do internetu
	    	   showNoConnectionDialog(cont);
	       }
		  }catch(Exception e){
			  if(CommonUtilities.loggable) Log.d("","ERROR Exception: " + e.getMessage());
		  }
	   }
	}
	
	//Sprawdzanie po³¹czenia z internetem
	private boolean checkConnAsync(Context cont) {
		ConnectivityManager conMgr = (ConnectivityManager)cont.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// The HTTP probe runs only when a network is active and connected, so an offline device
		// returns without waiting on timeouts.
		if (activeNetwork != null && activeNetwork.isConnected() && isTransferAvailable()){
			return true;
		}
		else if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTING) {
		    // While the network is still connecting, this waits a second and checks again. A
		    // connected network whose fetch failed gives false at once.
		    SystemClock.sleep(1000);
		    return checkConnAsync( cont);
			
		}
		
		// Reached when there is no active network, it is neither connected nor connecting, or it
		// is connected but the probe failed.
		return false;
	}
	
	public boolean isTransferAvailable(){
		boolean internetAccessExists = false;
		try {
			String urlToBeAccessed = "http://www.android.com/"; 

			HttpURLConnection urlConnection = null;
			try {
				// Fetching a real page proves more than a live link, since a local network without
				// internet passes isConnected but fails here.
				URL url = new URL(urlToBeAccessed); 
				// HttpURLConnection follows same-protocol redirects and getURL then reports the
				// final address, so the host check below gives false when the request ended on
				// another host.
				urlConnection = (HttpURLConnection) url.openConnection();
				//we set a timeout and ask if we get any data in it.
				int timeoutMs = 6000;
				// Connect and read each allow 6000 ms, so one probe can block for about 12 seconds
				// before giving false.
				urlConnection.setConnectTimeout(timeoutMs);
				urlConnection.setReadTimeout(timeoutMs);
				// getInputStream sends the request and throws on connection failure or an HTTP
				// error status, which the catch turns into false; the stream itself is never read.
				new BufferedInputStream(urlConnection.getInputStream());
				
				 //testowanie przekierowań
				if(url.getHost().equals(urlConnection.getURL().getHost()))
					internetAccessExists = true;
					
			} catch (Exception e) {
				internetAccessExists = false;
			}
			finally {
				// Runs even after failure; if openConnection threw, urlConnection is still null
				// here and the resulting exception is caught by the outer catch, still giving
				// false.
				urlConnection.disconnect();
			}
		}catch (Exception e) {
			internetAccessExists = false;
		}
		
		return internetAccessExists;
	}
	
	/**
	 * Written by both dialog methods and read by the repeat button, which hides whichever dialog
	 * was created last.
	 */
	public AlertDialog alert;
	
	public void showNoConnectionDialog(Context cont) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cont);
        
        // Not cancelable, so the back key cannot close it; the user must pick one of the three
        // buttons, each of which reports to connListener.
        builder.setCancelable(false);
        builder.setMessage(R.string.networkConn_registerInfo);
        builder.setTitle(R.string.networkConn_noInternetConnection);
        
        builder.setPositiveButton(R.string.networkConn_connSettings, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		    	//W razie potwierdzenia przekazywana jest informacja o wyborze ustawień połączenia
		    	connListener.onConnSettingsClicked();
		    }
		});
		
		
		
		builder.setNeutralButton(R.string.networkConn_repeat, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		    	//W razie ponowienia sprawdzenia internetu, chowamy dialog i ustawiamy zmienn¹ powtórzenia
		    	alert.hide();
		    	connListener.onConnRepeatClicked();
		    }
		});
		
		
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		    	connListener.onConnCancelClicked();
		    }
		});
		
		alert = builder.create();
		
		alert.show();
		
	}
	
	public void showShortNoConnectionDialog(Context cont, String type) {

		//AlertDialog pytaj¹cy u¿ytkownika o dostêp do internetu
		AlertDialog.Builder builder = new AlertDialog.Builder(cont);
		builder.setCancelable(false);
		// type must not be null, since equals is called on it; an unmatched type sets no message,
		// leaving only the title and buttons.
		if(type.equals("browse"))
			builder.setMessage(R.string.networkConn_browseClubInfo);
		else if(type.equals("prizeCheck"))
			builder.setMessage(R.string.networkConn_prizeCheckInfo);
		else if(type.equals("personInfo"))
			builder.setMessage(R.string.networkConn_personInfo);
		else if(type.equals("randomPerson"))
			builder.setMessage(R.string.networkConn_randomPersonInfo);
		else if(type.equals("confirmPrize"))
			builder.setMessage(R.string.networkConn_confirmPrizeInfo);
		else if(type.equals("whoElseList"))
			builder.setMessage(R.string.networkConn_whoElseInfo);
		else if(type.equals("sendMessage"))
			builder.setMessage(R.string.networkConn_sendMessage);
		else if(type.equals("invitePerson"))
			builder.setMessage(R.string.networkConn_invitePerson);
		else if(type.equals("prizeHistory"))
			builder.setMessage(R.string.networkConn_prizeHistory);
		else if(type.equals("rejectPrize"))
			builder.setMessage(R.string.networkConn_prizeHistory);
		else if(type.equals("facebookShare"))
			builder.setMessage(R.string.networkConn_facebookShare);
		else if(type.equals("getStamps"))
			builder.setMessage(R.string.networkConn_getStamps);
		
		// Unlike showNoConnectionDialog, this dialog has no repeat button, only settings and
		// cancel.
		builder.setTitle(R.string.networkConn_noInternetConnection);
		builder.setPositiveButton(R.string.networkConn_connSettings, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		    	//W razie potwierdzenia przekazywana jest informacja o wyborze ustawień połączenia
		    	connListener.onConnSettingsClicked();
		    }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
		    public void onClick(DialogInterface dialog, int id) {
		    	connListener.onConnCancelClicked();
		    	
		    }
		});
		
		
		alert = builder.create();
		alert.show();
	}
}
