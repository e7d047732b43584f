package com.renbevel.beershaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.ServerTransfer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * The host's part that Android does for the app under Robolectric: it ends view animations,
 * starts the activities and services the app asks for, fires due alarms and sends the
 * connectivity broadcasts. Server replies come through AsyncTask, so waits idle the main looper.
 */
public final class Host {

	/**
	 * Upper bound, in wall-clock milliseconds, for every waitFor.
	 */
	public static final long WAIT_MS = 15000;

	private Host() {
	}

	/**
	 * Compared by identity only, to notice that Robolectric made a new Application for a new test.
	 */
	private static Object testApp;
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** The app of this test. A new test's app first closes the screens earlier tests left open,
	 *  so their receivers in the JVM-wide LocalBroadcastManager don't answer this test's broadcasts. */
	public static BeerShakerApp app() {
		BeerShakerApp app = (BeerShakerApp) RuntimeEnvironment.getApplication();
		if (testApp != app) {
			testApp = app;
			for (ActivityController<?> screen : screens) {
				try {
					// Destroying the screen unregisters its receivers from the shared
					// LocalBroadcastManager.
					screen.pause().stop().destroy();
				} catch (RuntimeException e) {
					// a screen of a finished test may fail to close; it is gone all the same
				}
			}
			screens.clear();
		}
		return app;
	}

	/** Runs what is due on the main looper and one frame (16 ms) of the clock. */
	public static void idle() {
		// idleFor moves the looper clock as well, so posted delays of up to 16 ms run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Idles the main looper until the condition holds or the wait runs out. */
	public static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			idle();
			try {
				// A condition that throws counts as not yet true.
				if (Boolean.TRUE.equals(condition.call())) return true;
			} catch (Exception e) {
				// not there yet
			}
			// The condition is always tried at least once, even if the deadline has passed.
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts an activity. Frames are drawn only as the clock moves (idle), as the app's ad
	 *  rotation would otherwise run for ever within one idle. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		app();
		ShadowChoreographer.setPaused(true);
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		// Kept so that the next test's app() closes this screen.
		screens.add(screen);
		return screen.get();
	}

	/** Starts the activity that from asked for last, or returns null when it asked for none. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Starts made through the application context are recorded on the app's shadow, not the
		// activity's.
		if (next == null) next = shadowOf((Application) app()).getNextStartedActivity();
		// Implicit intents such as a browser link are not started here.
		if (next == null || next.getComponent() == null) return null;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return start(cls, next);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until from starts another activity of the app and starts it. */
	public static Activity awaitNext(final Activity from) {
		final Activity[] next = new Activity[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = follow(from);
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Runs every service the app started, the way Android runs them. */
	@SuppressWarnings("unchecked")
	public static int runServices() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf((Application) app()).getNextStartedService()) != null) {
			try {
				Class<?> cls = Class.forName(intent.getComponent().getClassName());
				// An IntentService runs its handler at once on this thread; other services get
				// onStartCommand with flags 0 and start id 1.
				if (IntentService.class.isAssignableFrom(cls))
					Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
				else
					Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			count++;
			idle();
		}
		return count;
	}

	/** Fires the alarms whose time has come (one-shot alarms are taken off first). */
	public static int fireDueAlarms() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(am);
		int fired = 0;
		// Iterates over a copy, since cancelling a one-shot alarm changes the scheduled list.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(shadow.getScheduledAlarms())) {
			if (alarm.getTriggerAtMs() > System.currentTimeMillis()) continue;
			// An interval of 0 means one-shot; it is cancelled before sending, as Android drops it
			// once fired.
			if (alarm.getIntervalMs() == 0) am.cancel(alarm.operation);
			try {
				alarm.operation.send();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			fired++;
		}
		idle();
		return fired;
	}

	/** Sends the broadcast Android sends when Wi-Fi connects (connected) or drops. */
	public static void wifi(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// A connection is announced with the Wi-Fi state action, a drop with the connectivity
		// action; both carry the same NetworkInfo extra.
		Intent intent = new Intent(connected ? WifiManager.NETWORK_STATE_CHANGED_ACTION : ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		app().sendBroadcast(intent);
		idle();
	}

	/** Runs a view's animation to its end, as the renderer's frames would. */
	public static void endAnimation(View view) {
		Animation animation = view.getAnimation();
		if (animation == null) return;
		Transformation t = new Transformation();
		long now = AnimationUtils.currentAnimationTimeMillis();
		animation.getTransformation(now, t);
		// A time past the duration plus 1 ms takes the animation to its end, so its end listener
		// runs.
		animation.getTransformation(now + animation.computeDurationHint() + 1, t);
		idle();
	}

	/** Signs a user of the stub server in as LoginActivity does (GCM id, login call, stored profile). */
	public static BeerShakerApp signIn(String login, String password) {
		BeerShakerApp app = app();
		StubServer.start();
		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		// Registration runs in a service; it has to run before the registration id can be read.
		runServices();
		app.regID = GCMRegistrar.getRegistrationId(app);
		app.userName = login;
		app.userPassword = password;
		try {
			JSONObject reply = ServerTransfer.SendHttpPost(app, app.getString(R.string.URL_login), new JSONObject()
					.put("TAG", app.getString(R.string.TAG_login)).put("RegistrationID", app.regID)
					.put("UserName", login).put("Password", password));
			app.city = reply.getString("City");
			app.userFirstName = reply.getString("FirstName");
			app.userLastName = reply.getString("LastName");
			app.userGender = reply.getString("Gender");
			app.apiKey = reply.getString("ApiKey");
			app.token = reply.getString("Token");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		// Saved so activities started later read the signed-in profile from preferences.
		app.savePrefs();
		return app;
	}

	/** The home screen after sign-in: its first club download makes the app registered. */
	public static UserHomeActivity home() {
		final BeerShakerApp app = app();
		UserHomeActivity home = start(UserHomeActivity.class, new Intent());
		if (!waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.registered;
			}
		})) throw new IllegalStateException("first club download did not finish");
		return home;
	}

	/** The texts the screen shows, in view order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// Hidden views are skipped with all their children, and empty texts are left out.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
