/*
 * Refreshes every home-screen widget of WidgetProvider from the shared BeerShakerApp state,
 * running each request on the IntentService worker thread. If the user is not registered or the
 * app version is rejected, each widget loses its ad image and gets click targets whose
 * PendingIntents are cancelled at once. Otherwise, while the screen is on, each widget gets a
 * prize-status image and an ad for a club drawn by weight from clubList, decoded downscaled from a
 * private file, plus three live click targets. An alarm then restarts the service five seconds
 * later, so updates keep repeating only while the screen stays on.
 */
package com.renbevel.beershaker;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.renbevel.beershaker.activities.PrizesActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.Club;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UpdateWidgetService extends IntentService {
	BeerShakerApp appState;
	/**
	 * Overwritten for each widget in the loop; null when the ad file was missing or unreadable.
	 */
	Bitmap bitmap;

	public UpdateWidgetService() {
		// The string names the worker thread that IntentService creates to run onHandleIntent.
		super("UpdatePrizeIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Fetched for each request; every decision below reads its fields: registered,
		// isAppVersionOK, isScreenOn, clubList, prizeStatus and networkConnected.
		appState = ((BeerShakerApp) getApplication());

		//not registered or app version not OK - clear the widget and disable its clicks
		if(!appState.registered || !appState.isAppVersionOK) {
			AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
			ComponentName thisWidget = new ComponentName(appState.getApplicationContext(), WidgetProvider.class);
			// Each placed instance of this provider gets its own RemoteViews; with none placed,
			// the loop does nothing.
			int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);

			for(int widgetId : allWidgetIds) {
				RemoteViews remoteViews = new RemoteViews(
					getApplicationContext().getPackageName(),
					R.layout.widget);

				remoteViews.setImageViewResource(R.id.widgetAdView, android.R.color.transparent);
				
				//Ads click
				Intent adsIntent = new Intent(getApplicationContext(), SingleClubViewActivity.class);
				adsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					   Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent adsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, adsIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
				// cancel() invalidates the PendingIntent as soon as it is made, so the view keeps
				// a click handler that starts nothing when tapped; the prize button and logo get
				// the same treatment below.
				adsPendingIntent.cancel();
				remoteViews.setOnClickPendingIntent(R.id.widgetAdView, adsPendingIntent);
		
				//Prize status click
				Intent prizeStatusIntent = new Intent(getApplicationContext(), PrizesActivity.class);
				prizeStatusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
									   Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent prizeStatusPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, prizeStatusIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
				prizeStatusPendingIntent.cancel();
				remoteViews.setOnClickPendingIntent(R.id.widgetPrizeStatusButton, prizeStatusPendingIntent);
					
				//Logo click
				Intent logoIntent = new Intent(getApplicationContext(), UserHomeActivity.class);
				logoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
									   Intent.FLAG_ACTIVITY_CLEAR_TASK);
				PendingIntent logoPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, logoIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
				logoPendingIntent.cancel();
				remoteViews.setOnClickPendingIntent(R.id.widgetLogoButton, logoPendingIntent);	

				// Tell the AppWidgetManager to perform an update on the current app widget
				manager.updateAppWidget(widgetId, remoteViews);
			}
		}
		else {
			// With the screen off no widget is updated and no alarm is set, so the five-second
			// cycle stops until some other intent starts the service.
			if(appState.isScreenOn) {
				AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
				ComponentName thisWidget = new ComponentName(appState.getApplicationContext(), WidgetProvider.class);
				int[] allWidgetIds = manager.getAppWidgetIds(thisWidget);

				for(int widgetId : allWidgetIds) {
					
					RemoteViews remoteViews = new RemoteViews(
									getApplicationContext().getPackageName(),
									R.layout.widget);
					
					//setting PrizeStatusButton image
					if(appState.clubList != null) {
						// Active and Missed get their image whatever the network state; the other
						// statuses are checked only when connected, and an unmatched status leaves
						// the layout's own image on the button.
						if(appState.prizeStatus.equals("Active")) {
							Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.widget_zaakceptowana);
							remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm); 
						}
						else if(appState.prizeStatus.equals("Missed")) {
							Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.widget_przegapiona);
							remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm); 
						}
						else {
							//no internet connection
							if(!appState.networkConnected) {
								Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.widget_brak_polaczenia);
								remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm); 
							}						
							else if(appState.prizeStatus.equals("NoPrize")) {
								Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.widget_brak);
								remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm); 
							}
							else if(appState.prizeStatus.equals("NotConfirmed")) {
								Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.widget_nowa);
								remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm); 
							}
							else if(appState.prizeStatus.equals("AlreadySeen")) {
								Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.widget_nagroda);
								remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm); 
							}
						}
						
						//Draw ad	
						Club club = getRandomClub();
						// Ad images are read from the app's private files as ad<id>.png, e.g. club
						// id 7 reads ad7.png; a missing file gives null and the ad view keeps the
						// layout's image.
						bitmap = decodeFile(getFileStreamPath("ad" + club.id + ".png"));
						if(bitmap != null) remoteViews.setImageViewBitmap(R.id.widgetAdView, bitmap);
						
						//Prize status click
						Intent prizeStatusIntent = new Intent(getApplicationContext(), PrizesActivity.class);
						prizeStatusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
											   Intent.FLAG_ACTIVITY_CLEAR_TASK);
						// All three PendingIntents use request code 0 but stay distinct because
						// their target activities differ; FLAG_CANCEL_CURRENT replaces any earlier
						// one so new extras take effect.
						PendingIntent prizeStatusPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, prizeStatusIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);
						remoteViews.setOnClickPendingIntent(R.id.widgetPrizeStatusButton, prizeStatusPendingIntent);
							
						//Logo click
						Intent logoIntent = new Intent(getApplicationContext(), UserHomeActivity.class);
						logoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
											   Intent.FLAG_ACTIVITY_CLEAR_TASK);
						PendingIntent logoPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, logoIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);
						remoteViews.setOnClickPendingIntent(R.id.widgetLogoButton, logoPendingIntent);	

						//Ads click
						Intent adsIntent = new Intent(getApplicationContext(), SingleClubViewActivity.class);
						adsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
											   Intent.FLAG_ACTIVITY_CLEAR_TASK);
						String packageName = getApplicationContext().getPackageName();
						// The extra carries the club's position in clubList, not its id.
						adsIntent.putExtra(packageName + ".clubIndex", appState.getClubIndexById(club.id));
						PendingIntent adsPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, adsIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);
						remoteViews.setOnClickPendingIntent(R.id.widgetAdView, adsPendingIntent);
						
						// Tell the AppWidgetManager to perform an update on the current app widget
						manager.updateAppWidget(widgetId, remoteViews);
					}
				}
				
				//Set Alarm manager for next updating screen
				setUpdateAlarm(); 
			}
		}
	}
	
    /**
     * Decodes an image scaled down by a power of two so its larger side lands near 300 pixels, or
     * returns null when the file can't be opened or read. A bounds-only first pass reads the size,
     * then the file is reopened and decoded with inSampleSize. Example: 1200x800 gives
     * log(300/1200)/log(0.5) = 2, so scale 4 and 300x200; 500x400 gives log(0.6)/log(0.5) ≈ 0.74,
     * rounded to 1, so scale 2 and 250x200.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        final int IMAGE_MAX_SIZE = 300;

        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
			o.inDither=false;
			o.inPurgeable=true;
			o.inInputShareable=true;
			
            FileInputStream fis = new FileInputStream(f);
            // With inJustDecodeBounds set this returns no bitmap and only fills outWidth and
            // outHeight, which is why a second stream is needed.
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
                scale = (int)Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / 
                   (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
			o2.inDither=false;
			o2.inPurgeable=true;
			o2.inInputShareable=true;
			
            FileInputStream fis2 = new FileInputStream(f); 
            b = BitmapFactory.decodeStream(fis2, null, o2);
            fis2.close();
        } catch (IOException e) {
        }
        return b;
    } 
	
	/**
	 * Picks a club by weight: it adds each club's probability in order and returns the first whose
	 * running sum reaches the draw in [0, 1). Example: weights 0.2, 0.5, 0.3 and a draw of 0.6
	 * give sums 0.2 then 0.7, so the second club. If the weights total less than the draw, the
	 * first club is returned; clubList needs at least one entry.
	 */
	private Club getRandomClub() {
		double randomNumber = Math.random(); 
		double probabilitiesSum = 0;
		
		for(Club club: appState.clubList) {
			probabilitiesSum += club.probability;
			if(randomNumber <= probabilitiesSum) {
				return club;
			}
		}
		//if too big number drawed then use first one
		return appState.clubList[0];
	}
	
	/**
	 * Schedules this service to start again five seconds from now on the RTC clock, which does not
	 * wake a sleeping device. With flag 0 a matching existing PendingIntent is reused, and set()
	 * replaces any alarm already pending for it, so only one restart waits at a time.
	 */
	private void setUpdateAlarm() {
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(this, UpdateWidgetService.class);
		PendingIntent pintent = PendingIntent.getService(this, 0, serviceIntent, 0);
		long timeToRestart =  System.currentTimeMillis() + 5000L;
		alarmMgr.set (AlarmManager.RTC, timeToRestart, pintent);
	}
}
