/*
 * Robolectric tests of the app's background work, each run signed in on the home screen against
 * the stub server. They cover push messages handled by the GCM service, the daily update fired by
 * its alarm or by a Wi-Fi reconnect, re-arming that alarm after boot, the Wi-Fi keep-alive alarm,
 * and the connection flags set by network broadcasts. The setup records the action of each watched
 * local broadcast in broadcasts, and the tests check that list. push, fireAlarm and mobile each
 * end by running what they started, so asserts right after them see the result.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.BeerShakerPerson;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import stubserver.StubServer;

/** Push messages, the daily update, boot, the Wi-Fi keep-alive and network state, run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/**
	 * The account every test signs in with; push and storeCodeAndCountServerCodes address the stub
	 * server's data for the user by this login.
	 */
	static final String LOGIN = "piotrek1";
	StubServer server;
	BeerShakerApp app;
	/**
	 * Action names of the recorded local broadcasts, in arrival order. Tests clear it before the
	 * step whose broadcasts they count.
	 */
	final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void signedInAndHome() {
		server = StubServer.start();
		// The reset comes before signing in, so the sign-in and every later check run against the
		// server as reset.
		server.reset();
		app = Host.signIn(LOGIN, "haslo123");
		Host.home();
		IntentFilter filter = new IntentFilter();
		// Only these five actions pass the filter, so sizes and frequencies asserted on broadcasts
		// count these alone.
		for (String a : new String[] { "PrizeUpdate", "WidgetPrizeUpdate", "ClubsPropabilityUpdate", "GCM_registered",
				"NetworkConnection_Changed" })
			filter.addAction(a);
		// Registered with the app's LocalBroadcastManager, so only broadcasts sent through it are
		// recorded, not system-wide ones such as CONNECTIVITY_ACTION.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	/** The server queues a push, the GCM service delivers it and Android runs GCMIntentService. */
	static void push(StubServer server, String json) throws Exception {
		server.pushTo(LOGIN, new JSONObject(json));
		// Delivering only starts the service; runServices then runs it, so the caller's asserts
		// see the push's effects.
		GCMRegistrar.deliver(Host.app());
		Host.runServices();
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent's saved intent names the given service
	 * class, or null when none does; tests use null to show an alarm was cancelled or never set
	 * again.
	 */
	static ScheduledAlarm alarmFor(Class<?> service) {
		AlarmManager am = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** Android fires the alarm set for the service and runs what it started. */
	static void fireAlarm(Class<?> service) throws Exception {
		ScheduledAlarm alarm = alarmFor(service);
		assertNotNull("no alarm for " + service.getSimpleName(), alarm);
		// A one-shot alarm (interval 0) is cancelled before it is sent, as Android drops a fired
		// one-shot alarm, while a repeating one stays. Afterwards alarmFor finds a one-shot alarm
		// only if the service set it again.
		if (alarm.getIntervalMs() == 0)
			((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		// Sending the PendingIntent starts the service; runServices runs it before returning.
		alarm.operation.send();
		Host.runServices();
	}

	static void mobile(boolean connected) {
		// Builds a mobile-type NetworkInfo, connected or disconnected, and sends it with
		// CONNECTIVITY_ACTION as the system would. The idle lets the receivers run before the
		// caller checks the flags.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		Host.idle();
	}

	/**
	 * Adds one promotion code with its time stamp to the app and saves it locally without sending
	 * it. The return value is how many codes the server holds for the user, so it counts only
	 * earlier uploads: 0 in a fresh account.
	 */
	int storeCodeAndCountServerCodes() throws Exception {
		app.codesPromotions.add("KUFEL1");
		app.codesPromotionsTimeStamps.add("1400000000000");
		app.saveCodes();
		return server.user(LOGIN).getJSONArray("Codes").length();
	}

	@Test
	public void prizePushesChangePrizeState() throws Exception {
		app.saveInvitedPerson(new BeerShakerPerson("marek77", "Marek", ""));
		// drawPrize queues the prize push and returns its token, which the app must store; deliver
		// and runServices act like push without a JSON body.
		String token = server.drawPrize(LOGIN);
		GCMRegistrar.deliver(app);
		Host.runServices();
		assertEquals("NotConfirmed", app.prizeStatus);
		assertEquals(token, app.token);
		// The prize push clears the invited person saved above.
		assertEquals("", app.invitedPerson.login);
		assertTrue(broadcasts.contains("PrizeUpdate") && broadcasts.contains("WidgetPrizeUpdate"));

		push(server, "{TAG:PrizeMissed}");
		assertEquals("Missed", app.prizeStatus);
		push(server, "{TAG:emptyPrize}");
		assertEquals("NoPrize", app.prizeStatus);

		// State that PrizeReset has to clear: a seen prize and one stored prize code.
		app.prizeStatus = "AlreadySeen";
		app.codesPrizes.add("pk101");
		app.codesPrizesTimeStamps.add("1");
		app.savePrefs();
		broadcasts.clear();
		push(server, "{TAG:PrizeReset}");
		assertEquals("NoPrize", app.prizeStatus);
		assertTrue(app.codesPrizes.isEmpty());
		// Exactly two of the watched actions are sent by the reset push.
		assertEquals(2, broadcasts.size());
	}

	@Test
	public void dataPushesRefreshClubsAdsAndNotify() throws Exception {
		// the app knows one club less than the server: its ad is fetched when it comes in
		app.saveClubList(new Club[] { new Club(1, "Pod Kuflem", 0.35), new Club(2, "Drink Bar", 0.2) });
		File ad3 = app.getFileStreamPath("ad3.png"), ad1 = app.getFileStreamPath("ad1.png");
		// Both ad files are deleted first, so their existence afterwards shows which ads the push
		// downloaded.
		ad3.delete();
		ad1.delete();
		push(server, "{TAG:dataUpdate}");
		// The server lists five clubs, so five ids are stored after the push.
		assertEquals(5, app.loadClubIdList().length);
		assertEquals("Smocza Jama", new ClubOfflineDatabaseHandler(app).getClubById(3).name);
		assertTrue(ad3.exists());
		assertFalse("known clubs keep their ad", ad1.exists());
		assertTrue(broadcasts.contains("ClubsPropabilityUpdate"));

		// The ad for club 1, skipped by dataUpdate because the club was already known, is fetched
		// by this push, which names the club.
		push(server, "{TAG:updateClubAd,ClubId:1}");
		assertTrue(ad1.exists());

		push(server, "{TAG:notificationFromBeerShaker,Title:'Nowe kluby',Content:'Sprawdz'}");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under id 0, and its tap must open the home screen.
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Nowe kluby", shadowOf(n).getContentTitle().toString());
		assertEquals(UserHomeActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		assertFalse(app.isDailyUpdated);
		push(server, "{TAG:dailyUpdate}");
		assertTrue(app.isDailyUpdated);

		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		Host.runServices();
		assertTrue(broadcasts.contains("GCM_registered"));
	}

	@Test
	public void unregisteredAppIgnoresPushes() throws Exception {
		// With registered false and saved, the prize and data pushes below must change nothing and
		// send no broadcast.
		app.registered = false;
		app.savePrefs();
		app.saveClubList(new Club[] { new Club(1, "Pod Kuflem", 0.35) });
		server.drawPrize(LOGIN);
		push(server, "{TAG:dataUpdate}");
		assertEquals("NoPrize", app.prizeStatus);
		assertEquals(1, app.clubList.length);
		assertTrue(broadcasts.isEmpty());
	}

	@Test
	public void dailyAlarmRunsDailyUpdate() throws Exception {
		Host.wifi(true); // the reconnect runs the day's update once
		Host.runServices();
		// The code is stored only after the reconnect's update, so the server still holds 0 codes;
		// the alarm below has to send it.
		assertEquals(0, storeCodeAndCountServerCodes());
		// State the daily update must reset: a clicked special offer, a seen prize, an invited
		// person and a one-club list.
		app.addSpecialOffertsId(1);
		app.prizeStatus = "AlreadySeen";
		app.savePrefs();
		app.saveInvitedPerson(new BeerShakerPerson("marek77", "Marek", ""));
		app.saveClubList(new Club[] { new Club(1, "Pod Kuflem", 0.35) });
		broadcasts.clear();
		// After the alarm's run the code has been uploaded, the five server clubs are loaded and
		// the per-day state is cleared.
		fireAlarm(DailyUpdateIntentService.class);
		assertEquals(1, server.user(LOGIN).getJSONArray("Codes").length());
		assertEquals(5, app.clubList.length);
		assertTrue(app.specialOffertClickedIds.isEmpty());
		assertEquals("NoPrize", app.prizeStatus);
		assertEquals("", app.invitedPerson.login);
		assertTrue(app.isDailyUpdated);
		assertTrue(broadcasts.contains("ClubsPropabilityUpdate"));
		app.loadCodes(); // the next start
		assertTrue("sent codes are not loaded again", app.codesPromotions.isEmpty());
	}

	@Test
	public void codesStayWhenTheirUploadFails() throws Exception {
		storeCodeAndCountServerCodes();
		// The server refuses the code upload, so the reconnect's update must keep the code and
		// leave isDailyUpdated false; refuse(null) below lifts the refusal.
		server.refuse("sendCodes");
		Host.wifi(true);
		Host.runServices();
		assertFalse(app.isDailyUpdated);
		app.loadCodes(); // the next start
		assertEquals(Arrays.asList("KUFEL1"), app.codesPromotions);
		server.refuse(null);
		// Wi-Fi goes down first, since a second wifi(true) without a drop is no transition (see
		// networkBroadcastsSetFlagsOnTransitions) and would start no update.
		Host.wifi(false);
		Host.wifi(true); // the next reconnect sends them
		Host.runServices();
		assertEquals(1, server.user(LOGIN).getJSONArray("Codes").length());
	}

	@Test
	public void reconnectStoresClubsWhenNoListIsLoaded() throws Exception {
		app.saveClubList(new Club[0]); // a start finds no stored club list
		// The in-memory list is also null, so the reconnect has nothing loaded and must store the
		// server's clubs.
		app.clubList = null;
		Host.wifi(true);
		Host.runServices();
		assertEquals(5, app.loadClubIdList().length);
		assertTrue(app.isDailyUpdated);
	}

	@Test
	public void dailyAlarmWithoutNetworkOnlyClearsFlag() throws Exception {
		// The flag is preset to true so that the test can see the alarm clear it; no Wi-Fi is
		// switched on, so there is no network.
		app.isDailyUpdated = true;
		app.savePrefs();
		storeCodeAndCountServerCodes();
		fireAlarm(DailyUpdateIntentService.class);
		assertFalse(app.isDailyUpdated);
		// The second call stores another code; a server count of 0 shows that neither code was
		// sent.
		assertEquals(0, storeCodeAndCountServerCodes());
	}

	@Test
	public void outdatedAppIsUnregisteredByDailyUpdate() throws Exception {
		Host.wifi(true);
		// The server's minimum version is raised, so the daily update finds the app outdated.
		server.setMinVersionCode(2);
		fireAlarm(DailyUpdateIntentService.class);
		assertFalse(app.registered || app.isAppVersionOK);
		// Besides dropping its registration, the app must kill its own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void bootReArmsDailyAlarm() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmFor(DailyUpdateIntentService.class).operation); // alarms don't survive a reboot
		assertNull(alarmFor(DailyUpdateIntentService.class));
		// The boot broadcast only starts BootAlarmService, which the peek checks before
		// runServices runs it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		assertEquals(BootAlarmService.class.getName(),
				shadowOf(app).peekNextStartedService().getComponent().getClassName());
		Host.runServices();
		ScheduledAlarm alarm = alarmFor(DailyUpdateIntentService.class);
		// The daily alarm repeats every INTERVAL_DAY.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY)); // the next 7:00 (plus the seconds it was set at)
		assertEquals(0, at.get(Calendar.MINUTE));
		// Rules out a 7:00 already past by more than a minute, so the alarm is set for the next
		// 7:00 rather than an earlier one.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() - 60000);
	}

	@Test
	public void keepAliveOnWifiReArmsItself() throws Exception {
		Host.wifi(true);
		Host.runServices(); // the day's update
		long before = System.currentTimeMillis();
		// No network: the proxy keeps the library's HTTPS send on this machine, where it is refused
		// at once; the interrupt makes its back-off sleeps between its 11 attempts return at once.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", "1");
		final List<Throwable> failures = new ArrayList<Throwable>();
		// Records logged with an exception at FINE or above are collected in failures; the filter
		// always returns false, so nothing is printed.
		Logger library = Logger.getLogger("com.google.android.gcm.server.Sender");
		library.setLevel(Level.FINE);
		library.setFilter(r -> r.getThrown() != null && failures.add(r.getThrown()) && false);
		// Interrupting the test thread is what makes the library's back-off sleeps return at once.
		Thread.currentThread().interrupt();
		try {
			fireAlarm(GCMWiFiIntentService.class); // the library's IOException is caught
		} finally {
			// The interrupt flag, proxy properties and logger settings are restored even if the
			// alarm run throws, so later tests run with the defaults.
			Thread.interrupted();
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			library.setFilter(null);
			library.setLevel(null);
		}
		// One failure per attempt, 11 in all, the first an IOException.
		assertEquals(11, failures.size());
		assertTrue(failures.get(0) instanceof IOException);
		// While on Wi-Fi, the service sets its alarm again at least 119000 ms after the time taken
		// before firing.
		assertTrue(alarmFor(GCMWiFiIntentService.class).getTriggerAtMs() >= before + 119000);

		Host.wifi(false);
		// With a one-shot alarm, which fireAlarm removes before sending it, null here means the
		// service set no new alarm.
		fireAlarm(GCMWiFiIntentService.class);
		assertNull("off Wi-Fi the keep-alive stops", alarmFor(GCMWiFiIntentService.class));
	}

	@Test
	public void networkBroadcastsSetFlagsOnTransitions() throws Exception {
		// Each change of a connection flag sends one NetworkConnection_Changed broadcast;
		// repeating a state sends none.
		assertFalse(app.networkConnected);
		Host.wifi(true);
		assertTrue(app.wifiConnected && app.networkConnected);
		assertFalse("the receiver leaves the update to its service", app.isDailyUpdated);
		Host.runServices();
		assertTrue(app.isDailyUpdated);
		assertEquals(1, Collections.frequency(broadcasts, "NetworkConnection_Changed"));
		// A second wifi(true) changes nothing and adds no broadcast; mobile(true) then brings the
		// count to 2.
		Host.wifi(true);
		mobile(true);
		assertTrue(app.mobileConnected);
		assertEquals(2, Collections.frequency(broadcasts, "NetworkConnection_Changed"));
		// Dropping Wi-Fi is a change (count 3), but networkConnected stays true while mobile is
		// up.
		Host.wifi(false);
		assertFalse(app.wifiConnected);
		assertTrue("mobile still up", app.networkConnected);
		mobile(false);
		// The second mobile(false) is a repeat, so the count stops at 4.
		mobile(false);
		assertFalse(app.networkConnected);
		assertEquals(4, Collections.frequency(broadcasts, "NetworkConnection_Changed"));
	}
}
