/*
 * Shows the user's stamp list in a fragment and keeps the local stamp table in step with the
 * server. When the app reports a connection, onCreate and the refresh menu item each read the club
 * ids and user counters from the table into two index-aligned lists and send them along with the
 * user's codes. The reply comes back through the listener that setServerTransfer installs, which
 * empties the table, writes one row per club and rebuilds the list fragment. The stopped flag, set
 * in onStop and cleared in onStart, holds back that rebuild while the screen is stopped so that
 * onStart does it instead. A menu dialog adds promotion codes to the app state.
 */
package com.renbevel.beershaker.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.fragments.StampListFragment;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;
import com.renbevel.beershaker.utils.Stamp;
import com.renbevel.beershaker.utils.StampDatabaseHandler;
import com.renbevel.beershaker.utils.TypefaceSpan;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampsActivity extends SherlockFragmentActivity {
	
	/**
	 * Application object holding the user name, API key, code lists and the networkConnected flag
	 * that is checked before each request.
	 */
	BeerShakerApp appState;
	/**
	 * Replaced by a new instance on each request in setServerTransfer, so each request gets its
	 * own freshly attached listener.
	 */
	ServerTransfer serverTransfer;
	NetworkConnectionTester networkConnectionTester;
	/**
	 * Null until onCreateOptionsMenu runs; setRefreshing checks for that.
	 */
	MenuItem refreshMenuItem;
	/** Set while the screen is stopped, when its list can't be replaced; onStart rebuilds it then. */
	boolean stopped;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window and action bar are built with it.
		setTheme(R.style.Theme_beer_style);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamps);
		getWindow().setBackgroundDrawableResource(R.drawable.bg);
		appState = (BeerShakerApp)getApplication();
		
		// The title is drawn in the bundled segoeui face and in bold, with both spans covering the
		// whole string from 0 to its length.
		String title = getResources().getString(R.string.activity_stamps);
		SpannableString s = new SpannableString(title);
	    s.setSpan(new TypefaceSpan(this, "segoeui"), 0, s.length(), 0);
	    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The list fragment is placed before any request is made, so the screen has content
		// whether or not a connection exists.
		addStampFragment();
		
		// The tester and its listener are set up before the refresh item can ask it to show a
		// no-connection dialog.
		networkConnectionTester = new NetworkConnectionTester();
	    setNetworkConnListener();
	    
	    if(appState.networkConnected){
	    	setServerTransfer();                
	    	// Does nothing if the menu has not been built yet, because refreshMenuItem is still
	    	// null then.
	    	setRefreshing(true);
	    	                      
	    	StampDatabaseHandler db = new StampDatabaseHandler(this);
	        ArrayList<Stamp> stamps = db.getAllStamps();
	        ArrayList<String> clubsId = new ArrayList<String>();
	        ArrayList<String> userCounter = new ArrayList<String>();
	        // Both lists are filled in one pass, so index i in each refers to the same stored
	        // stamp; rows (club 3, counter 2) and (club 7, counter 0) give ["3","7"] and
	        // ["2","0"]. An empty table sends two empty lists.
	        for (int i = 0; i < stamps.size(); i++){
	           	clubsId.add(Integer.toString(stamps.get(i).clubId));
	      		userCounter.add(Integer.toString(stamps.get(i).userCounter));
	       	}
	    	
	        // The reply is handled by the listener that setServerTransfer installed just above.
	        serverTransfer.getStamps(this,
					appState.userName,
					appState.apiKey,
					appState.codesPrizes,
	            	appState.codesPromotions,
	            	appState.codesPrizesTimeStamps,
	            	appState.codesPromotionsTimeStamps,
	            	clubsId,
	            	userCounter);
	    }
	}
	
	/**
	 * Each call commits a brand-new StampListFragment in place of the current one. Its realize
	 * listener calls this method again, so a realize click rebuilds the list the same way, and the
	 * new fragment carries the same listener.
	 */
	private void addStampFragment(){
		FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragtrans = fm.beginTransaction();
        StampListFragment frag = new StampListFragment();
        frag.setRealizeClickedListener(new StampListFragment.RealizeClickedListener() {
			
			@Override
			public void onClick() {
				addStampFragment();
				
			}
		});
        // replace removes whatever fragment is in the container, so repeated calls never stack
        // lists.
        fragtrans.replace(R.id.fragment_stampsList, frag);
        fragtrans.commit();
	}

	/**
	 * Swaps the refresh icon for a progress layout while a request runs and restores it by passing
	 * null.
	 */
	private void setRefreshing(boolean refreshing) {
		if(refreshMenuItem != null){
			if (refreshing) {
				refreshMenuItem.setActionView(R.layout.actionbar_refresh_progress);
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_stamps, menu);

		// Kept so that setRefreshing can reach the item later.
		refreshMenuItem = menu.findItem(R.id.stamps_refresh);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// Up in the action bar only closes this screen.
		if (itemId == android.R.id.home) {
			finish();
		} 
		// KOD PROMOCYJNY
			else if (itemId == R.id.menu_enterCode){
			showEnteredCodeDialog();
		}
	    // REFRESH
	    	else if (itemId == R.id.stamps_refresh){
	    	// Sends the same request as onCreate; without a connection, a short no-connection
	    	// dialog tagged with the request name is shown instead.
	    	if(appState.networkConnected){
	    		setServerTransfer();                
	        	setRefreshing(true);
	        	                      
		    	StampDatabaseHandler db = new StampDatabaseHandler(this);
		        ArrayList<Stamp> stamps = db.getAllStamps();
		        ArrayList<String> clubsId = new ArrayList<String>();
		        ArrayList<String> userCounter = new ArrayList<String>();
		        for (int i = 0; i < stamps.size(); i++){
		           	clubsId.add(Integer.toString(stamps.get(i).clubId));
		      		userCounter.add(Integer.toString(stamps.get(i).userCounter));
		       	}
		    	
		        serverTransfer.getStamps(this,
						appState.userName,
						appState.apiKey,
						appState.codesPrizes,
		            	appState.codesPromotions,
		            	appState.codesPrizesTimeStamps,
		            	appState.codesPromotionsTimeStamps,
		            	clubsId,
		            	userCounter);
			}else{
	    	   networkConnectionTester.showShortNoConnectionDialog(this, "getStamps");
			}
	    }
	    // Every item is reported as handled, including ones not matched above.
	    return true;
	}
	
	/**
	 * Creates a fresh ServerTransfer and attaches the reply handler; it must run before getStamps
	 * so the reply has a handler to reach.
	 */
	private void setServerTransfer(){
		serverTransfer = new ServerTransfer();
		serverTransfer.setRespondListener(new ServerTransfer.RespondListener() {
			
			@Override
			public void onReceive(JSONObject json) {
				
				if(json!= null){
	    			String getStampsTAG = getResources().getString(R.string.TAG_getStamps);
	    			try {
						// A reply with no TAG field throws here and falls into the catch; replies
						// whose TAG differs from the getStamps tag are ignored.
						String receivedTAG = json.getString("TAG");
						if(receivedTAG.equals(getStampsTAG)){
	    					// All seven arrays are read at the same index below, so they must have
	    					// equal lengths. The length of clubIdList sets the row count, and a
	    					// shorter list makes getInt or getString throw.
	    					JSONArray clubIdList = json.getJSONArray("ClubsId_list");
	    					JSONArray clubNameList = json.getJSONArray("ClubsName_list");
	    					JSONArray prizeNameList = json.getJSONArray("PrizeName_list");
	    					JSONArray prizeCategoryList = json.getJSONArray("PrizeCategory_list");
	    					JSONArray prizePasswordList = json.getJSONArray("PrizePassword_list");
	    					JSONArray userCounterList = json.getJSONArray("UserCounter_list");
	    					JSONArray clubLimitList = json.getJSONArray("ClubLimit_list");
	    					
	    					StampDatabaseHandler db = new StampDatabaseHandler(StampsActivity.this);
	    					// The table is emptied first so clubs missing from the reply
	    					// disappear; an empty clubIdList leaves the table empty.
	    					db.deleteAllStamps();
	    					
	    					for(int i=0;i<clubIdList.length();i++){
	    						Stamp stamp = new Stamp(clubIdList.getInt(i),
	    												clubNameList.getString(i),
	    												prizeNameList.getString(i),
	    												prizeCategoryList.getString(i),
	    												prizePasswordList.getString(i),
	    												userCounterList.getInt(i),
	    												clubLimitList.getInt(i));
	    						
	    						db.addStamp(stamp);
	    					}
	    					// The fragment is replaced, not refreshed in place, so the list is
	    					// rebuilt from the table just written (by onStart if stopped meanwhile).
	    					if (!stopped) addStampFragment();
	    					// The spinner is cleared on a parsed getStamps reply and on a malformed
	    					// reply (catch below); a null or unmatched reply leaves it spinning.
	    					setRefreshing(false);
	    				}
					} catch (JSONException e) {
						setRefreshing(false);
					}
    			}
			}
		});
	}

	/**
	 * Asks for a promotion code in a dialog; only OK stores it, and the text is stored as typed,
	 * even when blank.
	 */
	private void showEnteredCodeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       
		builder.setMessage(R.string.activity_realize_enterCodePromotion);
		builder.setTitle(R.string.activity_realize_enterCode);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		final EditText input = new EditText(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		input.setLayoutParams(lp);
		builder.setView(input);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			// The new code is only sent with the next getStamps request, not here.
			appState.codesPromotions.add(input.getText().toString());
			
			// Unix time in whole seconds through integer division; for example, 5999 ms gives "5".
			Long tsLong = System.currentTimeMillis()/1000;
			String ts = tsLong.toString();
			
			// Added right after the code so the code list and the time stamp list stay
			// index-aligned before saveCodes is called.
			appState.codesPromotionsTimeStamps.add(ts);
			
			appState.saveCodes();
			
			Toast.makeText(StampsActivity.this, getResources().getString(R.string.activity_realize_codeToast), Toast.LENGTH_LONG).show();
		  }
		});
		
		builder.show();
		
		
		}
	
	//// NETWORK CONNECTION LISTENER
    private void setNetworkConnListener(){
	    	networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener() {
				
				@Override
				public void onConnSettingsClicked() {
					// Opens the system settings screen with request code 1.
					startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 1);
				}
				
				@Override
				public void onConnRepeatClicked() {
				}
				
				@Override
				public void onConnEnabled() {	
				}
				
				@Override
				public void onConnDialog() {	
				}
				
				@Override
				public void onConnCancelClicked() {
					// Cancel only closes the tester's dialog; the other callbacks do nothing here.
					networkConnectionTester.alert.dismiss();	
				}
			});
	    }


	@Override
	public void onStart() {
	    super.onStart();
	    // On the first start stopped is false, so the fragment from onCreate is kept; after a
	    // stop, the list is rebuilt to show any reply that arrived meanwhile.
	    if (stopped) {
	    	stopped = false;
	    	addStampFragment();
	    }
	    // Analytics start and stop are paired across onStart and onStop.
	    EasyTracker.getInstance().activityStart(this);
	}
	  
	@Override
	public void onStop() {
	    super.onStop();
	    stopped = true;
	    EasyTracker.getInstance().activityStop(this);
	}
	
}
