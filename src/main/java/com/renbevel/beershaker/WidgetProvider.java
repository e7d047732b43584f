package com.renbevel.beershaker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Home-screen widget. All drawing is done by UpdateWidgetService, which also schedules its own
 * next run, so an update only has to start that service.
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * appWidgetIds is never read; each update broadcast simply sends the service another start
	 * command.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The service redraws every placed widget, not only the ids passed here.
		context.startService(new Intent(context, UpdateWidgetService.class));
	}
}
