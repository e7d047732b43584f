/*
 * Checks whether the server accepts this build's version and, if it does not, offers a link to the
 * store page. onCreate shows a spinner and starts sleepAndCheckConn. After 700 ms that task asks
 * NetworkConnectionTester to check the connection, and the tester's enabled callback sends the
 * package versionCode through ServerTransfer. The reply reaches the RespondListener. Status 1
 * resets the shared app state and restarts at StartingLogoActivity, and status 0 reveals the
 * hidden text and button. Both listeners are cleared in onPause and set again in onResume, so the
 * activity holds none while paused.
 */
package com.renbevel.beershaker.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.renbevel.beershaker.BeerShakerApp;
import com.renbevel.beershaker.R;
import com.renbevel.beershaker.utils.CommonUtilities;
import com.renbevel.beershaker.utils.NetworkConnectionTester;
import com.renbevel.beershaker.utils.ServerTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersionActivity extends SherlockActivity
{	
	/**
	 * Application-wide state shared with the other activities; flags changed here are persisted
	 * through savePrefs.
	 */
	BeerShakerApp appState;
	NetworkConnectionTester networkConnectionTester;
	private ServerTransfer serverTransfer;
	private ProgressDialog progressDialog;
	
	TextView text;
	Button button;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme has to be set before super.onCreate and setContentView so that the inflated
		// layout uses it.
		setTheme(R.style.Theme_beer_style);	
		super.onCreate(savedInstanceState);
		appState = ((BeerShakerApp)getApplication());
		
		setContentView(R.layout.activity_check_app_version);
		getSupportActionBar().setTitle("BeerShaker");
		
		text = (TextView)findViewById(R.id.appVersionText);
		button = (Button)findViewById(R.id.appVersionButton);
	
		networkConnectionTester = new NetworkConnectionTester();
		setNetworkConnListener();
		
		serverTransfer = new ServerTransfer();
		setServerListener();
		
		// The task's onPostExecute runs on the main thread after onCreate has returned, so
		// progressDialog is already assigned when a connection callback dismisses it.
		new sleepAndCheckConn().execute();
		progressDialog = ProgressDialog.show(this, "", "");		
	}
	
	private void setNetworkConnListener()
	{
		if (networkConnectionTester != null)
		{
			networkConnectionTester.setConnListener(new NetworkConnectionTester.ConnListener()
			{
				@Override
				public void onConnEnabled()
				{
					try
					{	
						// Reads the integer versionCode from this app's own manifest and sends it.
						// If the package is not found, the error is only printed and no request
						// goes out.
						PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			            int appVersion = pinfo.versionCode;
			            serverTransfer.checkAppVersion(CheckAppVersionActivity.this, appVersion);	        
					}
					catch (PackageManager.NameNotFoundException e) {e.printStackTrace();} 
				}

				@Override
				public void onConnDialog()
				{
					progressDialog.dismiss();			
				}

				@Override
				public void onConnSettingsClicked()
				{
					// Opens the system settings screen so a connection can be enabled; the spinner
					// is not shown again until the repeat option is chosen.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivityForResult(intent, 1);
				}

				@Override
				public void onConnRepeatClicked()
				{
					// A new spinner replaces the dismissed one before the delayed connection check
					// runs again.
					progressDialog = ProgressDialog.show(CheckAppVersionActivity.this, "", "");
					new sleepAndCheckConn().execute();
				}

				@Override
				public void onConnCancelClicked()
				{
					progressDialog.dismiss();				
				}
			});
		}
	}
	
	private void setServerListener()
	{
		if (serverTransfer != null)
		{
			serverTransfer.setRespondListener(new ServerTransfer.RespondListener()
			{
				@Override
				public void onReceive(JSONObject receivedJSON)
				{
					if (receivedJSON != null)
					{					
						String receivedTAG = "";						
						// Replies are matched by comparing their TAG field with a string resource,
						// and a reply carrying a different tag is ignored here.
						String checkAppVersionTAG = getResources().getString(R.string.TAG_checkAppVersion);
						try
						{
							receivedTAG = receivedJSON.getString("TAG");
						}
						catch (JSONException e) {}
						if (receivedTAG.equals(checkAppVersionTAG))
						{
							progressDialog.dismiss();
							try
							{
								int status = receivedJSON.getInt("Status");
								if (status == 1)
								{				
									// Status 1 means the version is accepted. The flag is saved,
									// registration and stored data are cleared, and the app
									// restarts from the logo screen, while finish removes this
									// screen from the back stack.
									appState.isAppVersionOK = true;
									appState.savePrefs();									
									progressDialog.dismiss();
									appState.registered = false;
									appState.clearApplicationData();
									Intent intent = new Intent(CheckAppVersionActivity.this, StartingLogoActivity.class);
									finish();
									startActivity(intent);
								}
								else if (status == 0)
								{
									progressDialog.dismiss();
									// The outdated-version text and store button stay
									// hidden until the server answers with status 0.
									text.setVisibility(View.VISIBLE);
									button.setVisibility(View.VISIBLE);
									
									button.setOnClickListener(new View.OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
										    // The store URI is built from this fixed package name
										    // rather than from getPackageName(), so it has to
										    // change along with the application id.
										    final String appPackageName = "com.renbevel.beershaker";
										    Uri uri = Uri.parse("market://details?id=" + appPackageName);
										    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										    
										    try
										    {
										        startActivity(intent);
										    }
										    catch (ActivityNotFoundException anfe)
										    {
										    	// If no installed app handles the market URI, the
										    	// click only logs a warning, and only when logging
										    	// is enabled.
										    	if (CommonUtilities.loggable){Log.w("", "App is not installed; cannot install " + appPackageName);}
										    }
										}
									});								
								}
							}
							catch (JSONException e) {}
						}						
					}
					else
					{
					// A null reply is treated as a failed request and restarts the delayed check,
					// which sends another version request once a connection is found.
					new sleepAndCheckConn().execute();
					}
				}
			});
		}
	}
	@Override
    protected void onResume()
	{
		setServerListener();
		setNetworkConnListener();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		// Listeners are cleared while paused so callbacks do not reach this screen's views and
		// dialogs; onResume installs new ones.
		serverTransfer.setRespondListener(null);
		networkConnectionTester.setConnListener(null);
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
	    super.onStart();
	    // Reports screen start and stop to Google Analytics for session tracking.
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Waits 700 ms off the main thread, then calls checkConn on the main thread. An interrupted
	 * sleep simply ends the wait early.
	 */
	private class sleepAndCheckConn extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				Thread.sleep(700);
			}
			catch (InterruptedException e){}
			return null;
		}
		@Override
		protected void onPostExecute(Void arg0)
		{
			networkConnectionTester.checkConn(CheckAppVersionActivity.this);  
		}
	}
}
