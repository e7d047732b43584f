package com.renbevel.beershaker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot, so on BOOT_COMPLETED BootAlarmService sets the daily update
 * alarm again.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only starts BootAlarmService; the alarm itself is set by that service.
		context.startService(new Intent(context, BootAlarmService.class));
	}
}
