/*
 * Holds the app's shared in-memory state (user profile, club lists, favorites, the current prize,
 * pending prize and promotion codes, and the invited person) in public fields that other
 * components read and write directly. Each group is restored from the private "BeerShaker"
 * SharedPreferences in onCreate and persisted only when its save method is called. Lists are
 * stored as comma-joined strings and split again with StringTokenizer. Receivers track screen and
 * network state, redraw the home-screen widget and send local broadcasts. Alarms start the widget,
 * GCMWiFi and daily-update services, and dailyUpdate refreshes clubs from the server, uploads
 * codes and then resets the prize state.
 */
package com.renbevel.beershaker;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.renbevel.beershaker.utils.BeerShakerPerson;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubDownloader;
import com.renbevel.beershaker.utils.ClubNameComparator;
import com.renbevel.beershaker.utils.ClubOffline;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.ClubProbabilityComparator;
import com.renbevel.beershaker.utils.CommonUtilities;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.Prize;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance exists per process, so every field here is process-wide state; a field changed from
 * outside stays in memory only until the matching save method runs.
 */
public class BeerShakerApp extends Application {
	/**
	 * loadPrefs and savePrefs cover most of these strings; userPassword and fbPictureLink are not
	 * read or written by them and are only set to null in clearApplicationData.
	 */
	public String userName, userFirstName, userLastName, userGender, userDateOfBirth, regID, apiKey, city, email, fbId,
			fbAccessToken, fbPictureLink, fbLocation, fbAbout, fbFriendIdList, fbFriendNameList, prizeStatus, token,
			userPassword;
	/**
	 * After saveFavoriteClubList, favoriteIds is in the same name order as favoriteClubList;
	 * addFavoriteClub and removeFavoriteClub change only this list until the next save.
	 */
	public ArrayList<Integer> favoriteIds, specialOffertClickedIds;
	/**
	 * favoriteClubList, and the arrays from getMostProbabilityClubs and prepareRandomClubList,
	 * hold the same Club objects as clubList rather than copies, so changing a club through one
	 * array shows in the others.
	 */
	public Club clubList[], randomClubList[], favoriteClubList[];
	/**
	 * networkConnected is true while wifiConnected or mobileConnected is; the two flags start
	 * false and change only in networkStateReceiver, so they can be stale while the screen is off.
	 */
	public boolean registered, mobileConnected, wifiConnected, networkConnected, isScreenOn = true,
			isNewMessage, isAppVersionOK, isDailyUpdated;
	public Prize userPrize;
	/**
	 * The timestamp lists run parallel to the code lists: entry i of codesPrizesTimeStamps belongs
	 * to entry i of codesPrizes, and saveCodes reads them by the same index.
	 */
	public ArrayList<String> codesPrizes, codesPromotions, codesPrizesTimeStamps, codesPromotionsTimeStamps;
	public BeerShakerPerson invitedPerson;

	@Override
	public void onCreate() {

		// Prefs load first because updateWidget, which the receivers can call, needs prizeStatus
		// to be non-null.
		loadPrefs();
		initializeScreenReceiver();
		initializeNetworkReceiver();
		// The club list must be in memory before favorites load, because loadFavoriteClubList
		// drops any id that getClubIndexById cannot find in clubList.
		loadClubList();
		loadFavoriteClubList();
		loadSpecialOffertsList();
		loadInvitedPerson();
		loadUserPrize();
		loadCodes();
		initializeWidgetPrizeUpdateReceiver();
		// clearApplicationData calls onCreate again, so each step here must be able to run a
		// second time in the same process.
		setDailyUpdateAlarm();
		super.onCreate();

	}

	/**
	 * Redraws every placed instance of WidgetProvider from prizeStatus and networkConnected.
	 * Active and Missed are checked before connectivity, so they show even offline; NoPrize,
	 * NotConfirmed and AlreadySeen show only while connected. For example, NoPrize with
	 * networkConnected false shows the no-connection image. A status matching none of these leaves
	 * the button image unset in the new RemoteViews.
	 */
	private void updateWidget() {
		// refresh widget view
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			// A fresh RemoteViews per widget is needed because updateAppWidget replaces the
			// widget's whole view with it.
			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);

			if (prizeStatus.equals("Active")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.widget_zaakceptowana);
				remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm);
			} else if (prizeStatus.equals("Missed")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.widget_przegapiona);
				remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm);
			} else if (!networkConnected) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.widget_brak_polaczenia);
				remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm);
			} else if (prizeStatus.equals("NoPrize")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.widget_brak);
				remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm);
			} else if (prizeStatus.equals("NotConfirmed")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.widget_nowa);
				remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm);
			} else if (prizeStatus.equals("AlreadySeen")) {
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.widget_nagroda);
				remoteViews.setBitmap(R.id.widgetPrizeStatusButton, "setImageBitmap", bm);
			}

			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	/**
	 * While the screen is off, network changes are not tracked. On screen on, tracking resumes and
	 * the widget and GCMWiFi services are scheduled to start shortly afterward.
	 */
	private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (CommonUtilities.loggable)
					Log.i("rec: ", "screen OFF");
				isScreenOn = false;
				try {
					// unregisterReceiver throws IllegalArgumentException when the receiver is not
					// registered; the empty catch absorbs that and any other failure here.
					unregisterReceiver(networkStateReceiver);
				} catch (Exception e) {
				}
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				if (CommonUtilities.loggable)
					Log.i("rec: ", "screen ON");
				isScreenOn = true;
				// Re-registering restores tracking that was dropped at screen off.
				initializeNetworkReceiver();
				setWidgetUpdateAlarm();
				setGCMWiFiAlarm();

			}
		}
	};

	/**
	 * Wifi connections arrive as NETWORK_STATE_CHANGED_ACTION; wifi loss and mobile changes arrive
	 * as CONNECTIVITY_ACTION. Each branch acts only when the broadcast changes the stored flag, so
	 * repeated broadcasts for an unchanged state do nothing.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// The extra is read without a null check, so this assumes every broadcast of these
				// actions carries network info.
				if (networkInfo.isConnected()) {
					if (!wifiConnected) {
						wifiConnected = true;
						networkConnected = true;
						// The daily update is retried on each reconnect until one run completes
						// and sets isDailyUpdated. DailyUpdateIntentService runs it off the main
						// thread (and only once the app is registered).
						if (!isDailyUpdated)
							context.startService(new Intent(context, DailyUpdateIntentService.class));
						// Listeners receive "NetworkConnection_Changed" only after the flags are
						// updated, so they read the new values.
						updateWidget();
						LocalBroadcastManager.getInstance(context).sendBroadcast(
								new Intent("NetworkConnection_Changed"));
						if (CommonUtilities.loggable)
							Log.d("Inetify", "Wifi is connected: " + networkInfo);
						// Only a wifi connection schedules the GCMWiFi service; a mobile
						// connection does not.
						setGCMWiFiAlarm();
					}
				}
			} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				networkInfo = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Losing wifi clears networkConnected only when mobile is not also marked
				// connected. For example, with wifi and mobile both up, a wifi drop leaves
				// networkConnected true.
				if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
						&& (!networkInfo.isConnected()) && wifiConnected) {
					wifiConnected = false;
					if (!mobileConnected) {
						networkConnected = false;
					}
					updateWidget();
					LocalBroadcastManager.getInstance(context).sendBroadcast(

					new Intent("NetworkConnection_Changed"));
					if (CommonUtilities.loggable)
						Log.d("Inetify", "Wifi is disconnected: " + networkInfo);
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
						&& (!networkInfo.isConnected()) && mobileConnected) {
					mobileConnected = false;
					if (!wifiConnected) {
						networkConnected = false;
					}
					updateWidget();
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							new Intent("NetworkConnection_Changed"));
					if (CommonUtilities.loggable)
						Log.d("Inetify", "Mobile is disconnected: " + networkInfo);
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
						&& (networkInfo.isConnected()) && !mobileConnected) {
					mobileConnected = true;
					networkConnected = true;
					// As with wifi, a mobile connection retries the daily update until a run sets
					// isDailyUpdated.
					if (!isDailyUpdated)
						context.startService(new Intent(context, DailyUpdateIntentService.class));
					updateWidget();
					LocalBroadcastManager.getInstance(context).sendBroadcast(

					new Intent("NetworkConnection_Changed"));
					if (CommonUtilities.loggable)
						Log.d("Inetify", "Mobile is connected: " + networkInfo);
				}
			}
		}
	};

	/**
	 * Lets other components ask for a widget redraw by sending the local "WidgetPrizeUpdate"
	 * broadcast, for example after changing prizeStatus.
	 */
	private BroadcastReceiver widgetPrizeUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateWidget();
		}
	};

	private void initializeScreenReceiver() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// This receiver stays registered for the life of the process; only clearApplicationData
		// unregisters it, before calling onCreate again.
		registerReceiver(screenStateReceiver, filter);
	}

	private void initializeNetworkReceiver() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// Registered here at startup and again on each screen-on event, after it was unregistered
		// at screen off.
		registerReceiver(networkStateReceiver, filter);
	}

	private void initializeWidgetPrizeUpdateReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(widgetPrizeUpdateReceiver,
				new IntentFilter("WidgetPrizeUpdate"));
	}

	/**
	 * Starts UpdateWidgetService once, five seconds after the call. RTC does not wake the device,
	 * so a sleeping device runs it at its next wake.
	 */
	public void setWidgetUpdateAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, UpdateWidgetService.class);
		// The same PendingIntent comes back on each call, so a second call before the alarm fires
		// moves the one pending alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

		// fire once, five seconds from now
		long alarmTime = System.currentTimeMillis() + 5 * 1000;

		alarmMgr.set(AlarmManager.RTC, alarmTime, pendingIntent);
		if (CommonUtilities.loggable)
			Log.d("", "dewej2");
	}

	/**
	 * Starts GCMWiFiIntentService once, one second after the call. As with the widget alarm,
	 * calling again replaces the pending alarm.
	 */
	public void setGCMWiFiAlarm() {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, GCMWiFiIntentService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);

		// fire once, one second from now
		long alarmTime = System.currentTimeMillis() + 1000;

		alarmMgr.set(AlarmManager.RTC, alarmTime, pendingIntent);
		if (CommonUtilities.loggable)
			Log.d("", "GCMWiFi");
	}

	/**
	 * Schedules DailyUpdateIntentService to run every day at about 7:00 with RTC_WAKEUP, so it
	 * fires even while the device sleeps. Seconds and milliseconds come from the current time, so
	 * the first run can be up to a minute past 7:00.
	 */
	public void setDailyUpdateAlarm() {
		boolean alarmUp = (PendingIntent.getBroadcast(this, 0, new Intent(this,
				DailyUpdateIntentService.class), PendingIntent.FLAG_NO_CREATE) != null);

		if (!alarmUp) {
			Intent intent = new Intent(this, DailyUpdateIntentService.class);
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			// daily at 7:00, starting tomorrow if that time has already passed today
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 7);
			calendar.set(Calendar.MINUTE, 0);
			// If 7:00 has passed today, the first run moves to tomorrow. For example, at 9:30 on
			// the 31st, day 32 is set, and the lenient Calendar rolls it over to the 1st of the
			// next month.
			if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
				calendar.set(Calendar.DAY_OF_MONTH,
						calendar.get(Calendar.DAY_OF_MONTH) + 1);
			}
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Cancelling first drops any earlier schedule tied to the same PendingIntent before
			// the repeating alarm is set.
			alarm.cancel(pendingIntent);
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent);
		}
	}

	/**
	 * Missing keys give null strings and false flags, except prizeStatus, which defaults to
	 * "NoPrize" so updateWidget can call equals on it, and isAppVersionOK, which defaults to true.
	 * Key names must match savePrefs exactly, including "FacebookAccesToken".
	 */
	public void loadPrefs() {
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		userName = pref.getString("UserName", null);
		userFirstName = pref.getString("UserFirstName", null);
		userLastName = pref.getString("UserLastName", null);
		userGender = pref.getString("UserGender", null);
		userDateOfBirth = pref.getString("UserDateOfBirth", null);
		regID = pref.getString("RegistrationID", null);
		apiKey = pref.getString("ApiKey", null);
		city = pref.getString("City", null);
		email = pref.getString("Email", null);
		registered = pref.getBoolean("Registered", false);
		fbId = pref.getString("FacebookId", null);
		fbAccessToken = pref.getString("FacebookAccesToken", null);
		fbLocation = pref.getString("FacebookLocation", null);
		fbAbout = pref.getString("FacebookAbout", null);
		fbFriendIdList = pref.getString("FacebookFriendIdList", null);
		token = pref.getString("Token", null);
		fbFriendNameList = pref.getString("FacebookFriendNameList", null);
		prizeStatus = pref.getString("PrizeStatus", "NoPrize");
		isNewMessage = pref.getBoolean("NewMessage", false);
		isAppVersionOK = pref.getBoolean("AppVersion", true);
		isDailyUpdated = pref.getBoolean("DailyUpdate", false);
	}

	/**
	 * Writes every profile field at once; commit writes synchronously on the calling thread.
	 */
	public void savePrefs() {
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("UserName", userName);
		editor.putString("UserFirstName", userFirstName);
		editor.putString("UserLastName", userLastName);
		editor.putString("UserGender", userGender);
		editor.putString("UserDateOfBirth", userDateOfBirth);
		editor.putString("RegistrationID", regID);
		editor.putString("ApiKey", apiKey);
		editor.putBoolean("Registered", registered);
		editor.putString("Email", email);
		editor.putString("City", city);
		editor.putString("FacebookId", fbId);
		editor.putString("FacebookAccesToken", fbAccessToken);
		editor.putString("FacebookLocation", fbLocation);
		editor.putString("FacebookAbout", fbAbout);
		editor.putString("Token", token);
		editor.putString("FacebookFriendIdList", fbFriendIdList);
		editor.putString("FacebookFriendNameList", fbFriendNameList);
		editor.putBoolean("NewMessage", isNewMessage);
		editor.putString("PrizeStatus", prizeStatus);
		editor.putBoolean("AppVersion", isAppVersionOK);
		editor.putBoolean("DailyUpdate", isDailyUpdated);
		editor.commit();
	}

	/**
	 * Sorts the passed array in place by ClubNameComparator, makes it clubList and stores ids,
	 * names and probabilities as three parallel comma-joined strings. For example, clubs (3, "B",
	 * 0.2) and (1, "A", 0.5), when the comparator orders by name, are stored as "1,3,", "A,B," and
	 * "0.5,0.2,". The trailing comma yields no token on load.
	 */
	public void saveClubList(Club[] list) {
		ArrayList<Club> tmpList = new ArrayList<Club>();
		for (int i = 0; i < list.length; i++) {
			tmpList.add(list[i]);
		}
		Collections.sort(tmpList, new ClubNameComparator());
		for (int i = 0; i < list.length; i++) {
			list[i] = tmpList.get(i);
		}
		clubList = list;

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		StringBuilder builderId = new StringBuilder();
		StringBuilder builderName = new StringBuilder();
		StringBuilder builderProbability = new StringBuilder();
		for (int i = 0; i < list.length; i++) {
			builderId.append(list[i].id + ",");
			builderName.append(list[i].name + ",");
			builderProbability.append(list[i].probability + ",");
		}
		editor.putString("ClubIdList", builderId.toString());
		editor.putString("ClubNameList", builderName.toString());
		editor.putString("ClubProbabilityList", builderProbability.toString());
		editor.commit();
	}

	/**
	 * A missing key gives an empty string and so an empty array; StringTokenizer also skips empty
	 * fields between commas.
	 */
	public int[] loadClubIdList() {

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("ClubIdList", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		int returnedList[] = new int[tokens.countTokens()];
		for (int i = 0; i < returnedList.length; i++) {
			returnedList[i] = Integer.parseInt(tokens.nextToken());
		}

		return returnedList;

	}

	public String[] loadClubNameList() {

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("ClubNameList", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		String returnedList[] = new String[tokens.countTokens()];
		for (int i = 0; i < returnedList.length; i++) {
			returnedList[i] = tokens.nextToken();
		}

		return returnedList;

	}

	public double[] loadClubProbabilityList() {

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("ClubProbabilityList", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		double returnedList[] = new double[tokens.countTokens()];
		for (int i = 0; i < returnedList.length; i++) {
			returnedList[i] = Double.parseDouble(tokens.nextToken());
		}

		return returnedList;

	}

	/**
	 * Rebuilds clubList from the three stored lists, which are read back by position, so entry i
	 * of each list must belong to the same club. With no stored names, clubList is left unchanged,
	 * which is null on a first start.
	 */
	public void loadClubList() {
		int idList[] = loadClubIdList();
		String nameList[] = loadClubNameList();
		double probabilityList[] = loadClubProbabilityList();
		if (nameList.length > 0) {
			clubList = new Club[idList.length];
			for (int i = 0; i < idList.length; i++) {
				clubList[i] = new Club();
				clubList[i].id = idList[i];
				clubList[i].name = nameList[i];
				clubList[i].probability = probabilityList[i];
			}
		}
	}

	/**
	 * Returns -1 when the id is absent or no club list is loaded yet. Callers that index clubList
	 * with the result depend on the id being present.
	 */
	public int getClubIndexById(int id) {
		for (int i = 0; clubList != null && i < clubList.length; i++) {
			if (id == clubList[i].id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Appends the club at the end without sorting or saving. clubList must already be non-null.
	 */
	public void addClub(Club club) {
		ArrayList<Club> tmpList = new ArrayList<Club>();
		for (int i = 0; i < clubList.length; i++) {
			tmpList.add(clubList[i]);
		}

		tmpList.add(club);
		Club tmpClubList[] = new Club[clubList.length + 1];

		for (int i = 0; i < tmpList.size(); i++) {
			tmpClubList[i] = tmpList.get(i);
		}
		clubList = tmpClubList;
	}

	/**
	 * Returns a new array in the reverse of ClubProbabilityComparator's order, built by reading
	 * the sorted list from its end. clubList itself keeps its name order.
	 */
	public Club[] getMostProbabilityClubs() {
		if (clubList == null) {
			loadClubList();
		}
		Club tmpClubList[] = new Club[clubList.length];
		ArrayList<Club> tmpList = new ArrayList<Club>();
		for (int i = 0; i < clubList.length; i++) {
			tmpList.add(clubList[i]);
		}
		Collections.sort(tmpList, new ClubProbabilityComparator());

		for (int i = 0; i < clubList.length; i++) {
			tmpClubList[i] = tmpList.get(tmpList.size() - 1 - i);
		}
		return tmpClubList;

	}

	/**
	 * Shuffles a copy, so clubList keeps its name order and each call gives randomClubList a new
	 * order.
	 */
	public void prepareRandomClubList() {
		Club tmpClubList[] = new Club[clubList.length];
		ArrayList<Club> tmpList = new ArrayList<Club>();
		for (int i = 0; i < clubList.length; i++) {
			tmpList.add(clubList[i]);
		}

		Collections.shuffle(tmpList);
		for (int i = 0; i < clubList.length; i++) {
			tmpClubList[i] = tmpList.get(i);
		}
		randomClubList = tmpClubList;
		return;
	}

	/**
	 * Favorite ids that are no longer in clubList (clubs the server dropped) are removed first.
	 */
	public void saveFavoriteClubList() {
		// The loop runs backward so that removing by index does not shift elements that are still
		// to be checked.
		for (int i = favoriteIds.size() - 1; i >= 0; i--) {
			if (getClubIndexById(favoriteIds.get(i)) == -1)
				favoriteIds.remove(i);
		}
		favoriteClubList = new Club[favoriteIds.size()];
		ArrayList<Club> tmpList = new ArrayList<Club>();
		for (int i = 0; i < favoriteIds.size(); i++) {
			// Every remaining id was just confirmed to exist, so getClubIndexById cannot return -1
			// here.
			tmpList.add(clubList[getClubIndexById(favoriteIds.get(i))]);
		}
		Collections.sort(tmpList, new ClubNameComparator());

		for (int i = 0; i < favoriteIds.size(); i++) {
			favoriteClubList[i] = tmpList.get(i);
			// Rewriting favoriteIds from the sorted list keeps it in the same order as
			// favoriteClubList.
			favoriteIds.set(i, tmpList.get(i).id);
		}

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		StringBuilder builderId = new StringBuilder();
		for (int i = 0; i < favoriteClubList.length; i++) {
			builderId.append(favoriteClubList[i].id + ",");
		}
		editor.putString("FavoriteClubIdList", builderId.toString());
		if (CommonUtilities.loggable)
			Log.d("saving", builderId.toString());
		editor.commit();

	}

	/**
	 * Needs clubList loaded first. If clubList is null, every stored id resolves to -1 and the
	 * in-memory favorites come out empty, while the stored string stays as it was until the next
	 * save.
	 */
	public void loadFavoriteClubList() {

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("FavoriteClubIdList", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		int arraySize = tokens.countTokens();
		favoriteIds = new ArrayList<Integer>();
		for (int i = 0; i < arraySize; i++) {
			int id = Integer.parseInt(tokens.nextToken());
			// A club the server no longer lists is left out.
			if (getClubIndexById(id) != -1)
				favoriteIds.add(id);
		}

		favoriteClubList = new Club[favoriteIds.size()];
		for (int i = 0; i < favoriteIds.size(); i++) {
			favoriteClubList[i] = clubList[getClubIndexById(favoriteIds.get(i))];
		}

	}

	/**
	 * Duplicates are not checked. The change stays in memory until saveFavoriteClubList persists
	 * it and rebuilds favoriteClubList.
	 */
	public void addFavoriteClub(int id) {
		favoriteIds.add(id);
	}

	public void removeFavoriteClub(int id) {
		// indexOf boxes the id and compares by value; an absent id gives -1, and remove(-1) throws
		// IndexOutOfBoundsException.
		int position = favoriteIds.indexOf(id);
		favoriteIds.remove(position);
	}

	public void saveSpecialOffertsList() {
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		StringBuilder builderId = new StringBuilder();
		for (int i = 0; i < specialOffertClickedIds.size(); i++) {
			builderId.append(specialOffertClickedIds.get(i) + ",");
		}
		editor.putString("SpecialOffertClickedIdList", builderId.toString());
		editor.commit();
	}

	/**
	 * Called from onCreate; a missing key gives an empty list rather than null.
	 */
	public void loadSpecialOffertsList() {
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("SpecialOffertClickedIdList", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		int arraySize = tokens.countTokens();
		specialOffertClickedIds = new ArrayList<Integer>();
		for (int i = 0; i < arraySize; i++) {
			specialOffertClickedIds.add(Integer.parseInt(tokens.nextToken()));
		}

	}

	/**
	 * Unlike favorites, each change is written to preferences immediately.
	 */
	public void addSpecialOffertsId(int id) {
		specialOffertClickedIds.add(id);
		saveSpecialOffertsList();
	}

	public void resetSpecialOffertsId() {
		specialOffertClickedIds.clear();
		saveSpecialOffertsList();
	}

	public void saveUserPrize(Prize prize) {
		userPrize = prize;
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// loadUserPrize reads this string back as six comma-separated fields in the order
		// category, clubId, prizeString, status, pass, date, so Prize.toString must produce that
		// layout.
		editor.putString("UserPrize", prize.toString());
		editor.commit();
	}

	public void loadUserPrize() {
		userPrize = new Prize();
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("UserPrize", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		// An empty stored string leaves the default Prize created above; any non-empty string is
		// read as all six fields.
		if (tokens.countTokens() > 0) {
			userPrize.category = tokens.nextToken();
			userPrize.clubId = Integer.parseInt(tokens.nextToken());
			userPrize.prizeString = tokens.nextToken();
			userPrize.status = tokens.nextToken();
			userPrize.pass = tokens.nextToken();
			userPrize.date = tokens.nextToken();
		}
	}

	/**
	 * Clears the pending prize and promotion codes along with the prize, and stores the cleared
	 * codes through saveCodes.
	 */
	public void resetUserPrize() {
		prizeStatus = "NoPrize";
		userPrize = new Prize();
		codesPrizes = new ArrayList<String>();
		codesPromotions = new ArrayList<String>();
		codesPrizesTimeStamps = new ArrayList<String>();
		codesPromotionsTimeStamps = new ArrayList<String>();
		saveCodes();
		saveUserPrize(userPrize);
		savePrefs();
		// The widget is redrawn so it shows the NoPrize state set above.
		updateWidget();
	}

	/**
	 * Same as resetUserPrize but keeps the pending code and timestamp lists, for example so they
	 * can still be uploaded later.
	 */
	public void resetUserPrizeWithoutCodes() {
		prizeStatus = "NoPrize";
		userPrize = new Prize();
		saveUserPrize(userPrize);
		savePrefs();
		updateWidget();
	}

	public void saveCodes() {
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		StringBuilder builder = new StringBuilder();
		StringBuilder builderTimestamp = new StringBuilder();
		for (int i = 0; i < codesPrizes.size(); i++) {
			builder.append(codesPrizes.get(i) + ",");
			// Each timestamp list must be at least as long as its code list, or get(i) throws
			// here.
			builderTimestamp.append(codesPrizesTimeStamps.get(i) + ",");
		}
		editor.putString("CodesPrizes", builder.toString());
		editor.putString("CodesPrizesTimeStamps", builderTimestamp.toString());

		builder = new StringBuilder();
		builderTimestamp = new StringBuilder();
		for (int i = 0; i < codesPromotions.size(); i++) {
			builder.append(codesPromotions.get(i) + ",");
			builderTimestamp.append(codesPromotionsTimeStamps.get(i) + ",");
		}
		editor.putString("CodesPromotions", builder.toString());
		editor.putString("CodesPromotionsTimeStamps", builderTimestamp.toString());
		editor.commit();
	}

	/**
	 * Each of the four lists is split on its own, and their lengths are not checked against each
	 * other.
	 */
	public void loadCodes() {

		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("CodesPrizes", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		int arraySize = tokens.countTokens();
		codesPrizes = new ArrayList<String>();
		for (int i = 0; i < arraySize; i++) {
			codesPrizes.add(tokens.nextToken());
		}

		listString = pref.getString("CodesPromotions", "");
		tokens = new StringTokenizer(listString, ",");
		arraySize = tokens.countTokens();
		codesPromotions = new ArrayList<String>();
		for (int i = 0; i < arraySize; i++) {
			codesPromotions.add(tokens.nextToken());
		}

		listString = pref.getString("CodesPromotionsTimeStamps", "");
		tokens = new StringTokenizer(listString, ",");
		arraySize = tokens.countTokens();
		codesPromotionsTimeStamps = new ArrayList<String>();
		for (int i = 0; i < arraySize; i++) {
			codesPromotionsTimeStamps.add(tokens.nextToken());
		}

		listString = pref.getString("CodesPrizesTimeStamps", "");
		tokens = new StringTokenizer(listString, ",");
		arraySize = tokens.countTokens();
		codesPrizesTimeStamps = new ArrayList<String>();
		for (int i = 0; i < arraySize; i++) {
			codesPrizesTimeStamps.add(tokens.nextToken());
		}
	}

	public void saveInvitedPerson(BeerShakerPerson person) {
		invitedPerson = person;
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// loadInvitedPerson reads this string back as three comma-separated fields: login, name
		// and fbId.
		editor.putString("InvitedPerson", person.toString());
		editor.commit();
	}

	public void loadInvitedPerson() {
		invitedPerson = new BeerShakerPerson();
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		String listString = pref.getString("InvitedPerson", "");
		StringTokenizer tokens = new StringTokenizer(listString, ",");
		if (tokens.countTokens() > 0) {
			invitedPerson.login = tokens.nextToken();
			invitedPerson.name = tokens.nextToken();
			invitedPerson.fbId = tokens.nextToken();
		}
	}

	/**
	 * Stores the string form of an empty person; on the next load it is parsed only if that string
	 * contains tokens.
	 */
	public void resetInvitedPerson() {
		invitedPerson = new BeerShakerPerson();
		saveInvitedPerson(invitedPerson);
	}

	/**
	 * Makes blocking server calls, so it must run off the main thread. The steps are: check the
	 * app version, download the club list and rebuild the offline club table, upload the codes,
	 * then reset offers, prize and invited person and set isDailyUpdated. Any exception stops the
	 * remaining steps and leaves isDailyUpdated false, so the network receiver retries on the next
	 * reconnect. The "ClubsPropabilityUpdate" broadcast is sent whether or not the update
	 * succeeded.
	 */
	public void dailyUpdate() {
		JSONObject receivedJson = new JSONObject(), appVersionJson;
		ServerTransfer sv = new ServerTransfer();
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int appVersion = pinfo.versionCode;

			appVersionJson = sv.checkAppVersionSync(this, appVersion);

			// outdated app version: unregister and kill the running app process
			if (appVersionJson.getInt("Status") == 0) {
				isAppVersionOK = false;
				registered = false;
				savePrefs();
				ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
				for (int i = 0; i < procInfos.size(); i++) {
					if (procInfos.get(i).processName.equals("com.renbevel.beershaker")) {
						if (CommonUtilities.loggable)
							Log.d("", "beershaker is running");
						android.os.Process.killProcess(procInfos.get(i).pid);
					}
				}
			}
			JSONArray idList, nameList, probabilityList, detailsList, promotionList, promotionDateList, promotionCategoryList, addressList, hashStringsList, hashStringsCategoryList;

			// The ten arrays are read by the same index i below, so the server reply must list
			// each club at the same position in all of them.
			receivedJson = sv.getClubListSync(this, userName, apiKey);
			idList = receivedJson.getJSONArray("ClubsId_list");
			nameList = receivedJson.getJSONArray("ClubsName_list");
			probabilityList = receivedJson.getJSONArray("ClubsProbability_list");
			detailsList = receivedJson.getJSONArray("ClubsDetails_list");
			promotionList = receivedJson.getJSONArray("ClubsPromotion_list");
			promotionDateList = receivedJson.getJSONArray("ClubsPromotionDate_list");
			promotionCategoryList = receivedJson
					.getJSONArray("ClubsPromotionCategory_list");
			addressList = receivedJson.getJSONArray("ClubsAdress_list");
			hashStringsList = receivedJson.getJSONArray("ClubsStrings_list");
			hashStringsCategoryList = receivedJson
					.getJSONArray("ClubsStringsCategory_list");

			ClubDownloader clubDownloader = new ClubDownloader();
			Club tmpClubList[];
			int tmpClubIndex;

			Club newClub;
			ClubOfflineDatabaseHandler clubsOfflineDbHandler = new ClubOfflineDatabaseHandler(
					this);
			tmpClubList = new Club[idList.length()];
			// The offline table is emptied before any club is added. If reading the reply fails
			// partway through the loop, the table keeps only the clubs added so far, while
			// clubList still holds the previous list.
			clubsOfflineDbHandler.deleteAllClubs();
			for (int i = 0; i < idList.length(); i++) {

				// The lookup runs against the previous clubList, which is replaced only after the
				// loop; that is how clubs new since the last update are detected.
				tmpClubIndex = getClubIndexById(idList.getInt(i));
				newClub = new Club(idList.getInt(i), nameList.getString(i),
						probabilityList.getDouble(i));
				tmpClubList[i] = newClub;
				// download the ad only for clubs not known before
				if (tmpClubIndex == -1) {
					clubDownloader.downloadClubAd(getApplicationContext(), newClub.id);
				}
				ClubOffline dbClub = new ClubOffline(idList.getInt(i),
						nameList.getString(i), detailsList.getString(i),
						addressList.getString(i), promotionList.getString(i),
						"none", promotionDateList.getString(i),
						promotionCategoryList.getString(i),
						hashStringsList.getString(i),
						hashStringsCategoryList.getString(i),
						probabilityList.getDouble(i));

				clubsOfflineDbHandler.addClub(dbClub);

			}
			clubList = tmpClubList;
			// Sorts the new list by name and persists it; favorites are not pruned here.
			saveClubList(clubList);

			ServerTransfer serverTransfer = new ServerTransfer();
			// A failed upload (no reply) stops the update here, so the codes are kept and sent
			// again on the next run.
			if (serverTransfer.sendCodes(this, userName, apiKey, codesPrizes,
					codesPromotions, codesPrizesTimeStamps, codesPromotionsTimeStamps) == null)
				throw new IOException("codes not sent");
			// The clicked special offers are cleared once per successful upload.
			resetSpecialOffertsId();

			// Codes are reset only after sendCodes has returned a reply.
			resetUserPrize();

			resetInvitedPerson();
			isDailyUpdated = true;
			savePrefs();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent("ClubsPropabilityUpdate");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

	}

	/**
	 * Deletes every entry in the app's data directory (the cache directory's parent) except "lib",
	 * then clears preferences, messages and every in-memory field, and finally re-runs onCreate so
	 * the app starts again from defaults.
	 */
	public void clearApplicationData() {
		File cache = getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
					if (CommonUtilities.loggable)
						Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s
								+ " DELETED *******************");
				}
			}
		}
		SharedPreferences pref = getSharedPreferences("BeerShaker", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing through the editor is needed because the SharedPreferences object is cached in
		// memory, so deleting its file alone would not empty it.
		editor.clear();
		editor.commit();

		MessageDatabaseHandler msgDbHandler = new MessageDatabaseHandler(this);
		msgDbHandler.deleteAllMessages();

		userName = null;
		userPassword = null;
		userFirstName = null;
		userLastName = null;
		userGender = null;
		userDateOfBirth = null;
		regID = null;
		apiKey = null;
		city = null;
		email = null;
		registered = false;
		fbId = null;
		fbAccessToken = null;
		fbPictureLink = null;
		fbLocation = null;
		fbAbout = null;
		fbFriendIdList = null;
		fbFriendNameList = null;
		favoriteIds = null;
		specialOffertClickedIds = null;
		clubList = null;
		randomClubList = null;
		favoriteClubList = null;
		userPrize = null;
		invitedPerson = null;
		isNewMessage = false;
		prizeStatus = "NoPrize";
		codesPrizes = null;
		codesPrizesTimeStamps = null;
		codesPromotions = null;
		codesPromotionsTimeStamps = null;
		// onCreate registers the screen and widget receivers again, so they are unregistered first.
		unregisterReceiver(screenStateReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(widgetPrizeUpdateReceiver);
		// With preferences now empty, onCreate reloads defaults: null profile strings, "NoPrize"
		// as prizeStatus and empty club, favorite, offer and code lists.
		onCreate();
	}

	/**
	 * Deletes depth-first because File.delete removes only empty directories. For example, for a
	 * directory a holding file b, b is deleted before a. The first failure returns false at once
	 * and leaves the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// For a plain file this is the only step; for a directory it runs only after all its
		// children have been deleted.
		return dir.delete();
	}
}
