/*
 * Handles each incoming intent on a worker thread by re-arming the daily update alarm, only when
 * the application already holds a club list.
 */
package com.renbevel.beershaker;

import android.app.IntentService;
import android.content.Intent;

public class BootAlarmService extends IntentService {

	public BootAlarmService() {
		super("BootAlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BeerShakerApp appState = (BeerShakerApp)this.getApplication();
		
		if (appState.clubList != null) appState.setDailyUpdateAlarm();
	}
}
