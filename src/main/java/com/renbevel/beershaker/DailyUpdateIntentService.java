/*
 * Clears the daily-update flag on each intent, then runs the application's daily update when the
 * network is connected and the user is registered.
 */
package com.renbevel.beershaker;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.renbevel.beershaker.utils.CommonUtilities;

public class DailyUpdateIntentService extends IntentService {

	BeerShakerApp appState;
	
	public DailyUpdateIntentService() {
		super("DailyUpdateIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		appState = (BeerShakerApp)this.getApplication();
		// The flag is cleared and saved before any attempt, so it stays false whenever the update
		// is skipped.
		appState.isDailyUpdated = false;
		appState.savePrefs();
		if (CommonUtilities.loggable) Log.d("", "DailyUpdate false");
		if (appState.networkConnected && appState.registered){
			appState.dailyUpdate();	
			if (CommonUtilities.loggable) Log.d("", "DailyUpdate true");
		}

	}
}
