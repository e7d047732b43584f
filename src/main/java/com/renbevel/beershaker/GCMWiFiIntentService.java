package com.renbevel.beershaker;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.renbevel.beershaker.utils.CommonUtilities;

import java.io.IOException;

//Service to send to the GCM server to keep the connection alive
public class GCMWiFiIntentService extends IntentService {
	
	private static final String SERVER_ID = "YOUR_GCM_SERVER_API_KEY";
	BeerShakerApp appState;
	
	public GCMWiFiIntentService() {
		super("GCMWiFiIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		appState = ((BeerShakerApp)getApplication());
		
		// Without Wi-Fi or registration no alarm is set, so the 120 s cycle stops until the
		// service is started again.
		if (appState.wifiConnected && appState.registered) {	
			Sender s = new Sender(SERVER_ID);
			
			// Build GCM message (we send empty message)
			Message m = new Message.Builder()
			.delayWhileIdle(false)
			.build();
			
			try{
				if (CommonUtilities.loggable) Log.d("", " Sending ");
				
				// The Sender.send command will return a result to us.
				Result r = s.send(m, appState.regID, 10);
				if(r!=null) {
					// If the Result does not have a message id then it was unsuccessful.
					if(r.getMessageId() == null && CommonUtilities.loggable) {
						Log.d("", "ERROR: Failed to send message (" + r.getErrorCodeName() + ")");
					}
				} else if (CommonUtilities.loggable) Log.d("", "ERROR: GCM is unavailable (null Result)");
			} catch (IOException e) { if (CommonUtilities.loggable) Log.d("", "ERROR IOException: " + e.getMessage());} catch (Exception e) { if (CommonUtilities.loggable) Log.d("", "ERROR Exception: " + e.getMessage()); }
			    
			// set alarm to send GCM message in 120s
			setUpdateAlarm();
		}
	}
	
	private void setUpdateAlarm() {
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, GCMWiFiIntentService.class);
		// Request code 0 with the same intent yields the same PendingIntent, so each call replaces
		// the pending alarm instead of adding one.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		// 120000 ms is 120 s. RTC uses wall-clock time and does not wake a sleeping device.
		long trigger = System.currentTimeMillis() + 120000;
		alarmMgr.set(AlarmManager.RTC, trigger, pendingIntent);
		if (CommonUtilities.loggable) Log.d("", "120s");
	}
}
