package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.renbevel.beershaker.activities.CheckAppVersionActivity;
import com.renbevel.beershaker.activities.LoginActivity;
import com.renbevel.beershaker.activities.LoginFacebookActivity;
import com.renbevel.beershaker.activities.RegisterActivity;
import com.renbevel.beershaker.activities.StartingLogoActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.BeerShakerMessage;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import stubserver.StubServer;

/** The sign-in screens against the stub server: plain login, new account, registration, app version. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		isolate();
		device("x@example.com");
	}

	@Test
	public void plainLoginOpensHomeAndStoresActivePrize() throws Exception {
		// piotrek1 has won a prize on the server (drawn, then accepted from another device)
		StubServer.start().drawPrize("piotrek1");
		JSONObject confirm = new JSONObject().put("TAG", "confirmPrize").put("PrizeId", 101)
				.put("Token", StubServer.start().user("piotrek1").getString("Token"));
		assertEquals(1, ServerTransfer.SendHttpPostWithHeader(Host.app(), "piotrek1", "key-piotrek1",
				Host.app().getString(R.string.URL_confirmPrize), confirm).getInt("Status"));

		LoginActivity login = loginScreen();
		type(login, "piotrek1", "haslo123");
		click(login, R.string.button_login);
		assertEquals(UserHomeActivity.class, awaitNext(login).getClass());
		BeerShakerApp app = Host.app();
		assertEquals("key-piotrek1", app.apiKey);
		assertEquals("Piotr", app.userFirstName);
		assertEquals("Active", app.prizeStatus);
		app.loadUserPrize();
		assertEquals("Dwa piwa w cenie jednego", app.userPrize.prizeString);
		assertEquals(1, app.userPrize.clubId);
		// the server knows the device the user logged in from
		assertEquals("x@example.com", StubServer.start().user("piotrek1").getString("Email"));
		assertEquals(app.regID, StubServer.start().user("piotrek1").getString("RegistrationID"));
	}

	@Test
	public void shortFieldsShowAlertAndSendNothing() {
		LoginActivity login = loginScreen();
		type(login, "piotr", "abcd");
		click(login, R.string.button_login);
		assertAlert(R.string.activity_login_dataToShort);
		// nothing goes out: after the time the chain would take, the same alert is the last one
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) Host.idle();
		assertAlert(R.string.activity_login_dataToShort);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsBadLoginAlert() {
		LoginActivity login = loginScreen();
		type(login, "piotrek1", "zlehaslo");
		click(login, R.string.button_login);
		awaitAlert(login, R.string.activity_login_BadLoginInfo);
		assertNull(Host.app().apiKey);
	}

	@Test
	public void unknownUserGoesToRegistration() {
		LoginActivity login = loginScreen();
		type(login, "nowyuser", "haslo123");
		click(login, R.string.button_login);
		assertEquals(RegisterActivity.class, awaitNext(login).getClass());
	}

	@Test
	public void newAccountRegistersAndLaterLogsIn() {
		LoginActivity login = loginScreen();
		type(login, "nowyuser", "haslo123");
		click(login, R.string.button_newAccount);
		pressOk();
		RegisterActivity register = (RegisterActivity) awaitNext(login);
		// the welcome message from the team is in the store
		List<BeerShakerMessage> messages = new MessageDatabaseHandler(Host.app()).getAllConversations();
		assertEquals(1, messages.size());
		assertEquals(Host.app().getString(R.string.welcomeMessageFromTeam), messages.get(0).content);
		// the spinners fill from the server
		final Spinner cities = (Spinner) register.findViewById(R.id.citySpinner);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter() != null;
			}
		}));
		assertEquals(4, cities.getAdapter().getCount());
		assertEquals(2, ((Spinner) register.findViewById(R.id.countrySpinner)).getAdapter().getCount());
		cities.setSelection(1);

		click(register, R.string.button_register);
		assertAlert(R.string.activity_register_NameToShort);
		((EditText) register.findViewById(R.id.firstNameEditText)).setText("Adam");
		((EditText) register.findViewById(R.id.lastNameEditText)).setText("Nowy");
		click(register, R.string.button_register);
		assertAlert(R.string.activity_register_dateOfBirthAlertInfo);

		click(register, R.string.button_dateOfBirth);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) ((FragmentActivity) register)
				.getSupportFragmentManager().findFragmentByTag("")).getDialog();
		date.updateDate(1991, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("1991-5-20", ((TextView) register.findViewById(R.id.dateView)).getText().toString());

		click(register, R.string.button_invitingFriend);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(invite).getView()).setText("piotrek1");
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("piotrek1", ((TextView) register.findViewById(R.id.invitingFriendView)).getText().toString());

		click(register, R.string.button_register);
		assertEquals(UserHomeActivity.class, awaitNext(register).getClass());
		JSONObject user = StubServer.start().user("nowyuser");
		assertEquals(user.optString("ApiKey"), Host.app().apiKey);
		assertEquals(user.optString("Token"), Host.app().token);
		assertEquals("Kraków", user.optString("City"));
		assertEquals("1991-5-20", user.optString("BirthDay"));
		assertEquals("piotrek1", user.optString("InvitingFriend"));

		// a later login with the same name and password
		Host.app().apiKey = null;
		LoginActivity again = loginScreen();
		type(again, "nowyuser", "haslo123");
		click(again, R.string.button_login);
		assertEquals(UserHomeActivity.class, awaitNext(again).getClass());
		assertEquals(user.optString("ApiKey"), Host.app().apiKey);
		assertEquals("Adam", Host.app().userFirstName);
	}

	@Test
	public void takenNameShowsAlert() {
		newAccount("piotrek1", R.string.activity_login_userNameAlreadyUsed);
	}

	@Test
	public void existingAccountOfThisDeviceShowsAlert() {
		device("piotrek1@example.com");
		newAccount("piotrek1", R.string.activity_login_ExistingAccountInfo);
	}

	@Test
	public void outdatedAppGoesToVersionScreenUntilUpdated() {
		StubServer.start().setMinVersionCode(1000);
		LoginActivity login = loginScreen();
		type(login, "piotrek1", "haslo123");
		click(login, R.string.button_login);
		Activity check = awaitNext(login);
		assertEquals(CheckAppVersionActivity.class, check.getClass());
		assertFalse(Host.app().isAppVersionOK);
		final View text = check.findViewById(R.id.appVersionText);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.getVisibility() == View.VISIBLE;
			}
		}));
		click(check, R.string.button_update);
		Intent store = shadowOf(check).getNextStartedActivity();
		assertEquals("market://details?id=com.renbevel.beershaker", store.getDataString());

		// the updated app is accepted: data cleared, start again at the logo
		StubServer.start().setMinVersionCode(1);
		Activity logo = start(StartingLogoActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.endAnimation(logo.findViewById(R.id.startingLogoView));
		Activity again = awaitNext(logo);
		assertEquals(CheckAppVersionActivity.class, again.getClass());
		assertEquals(StartingLogoActivity.class, awaitNext(again).getClass());
		assertTrue(Host.app().isAppVersionOK);
		assertNull(Host.app().userName);
	}

	// ---------------------------------------------------------------- helpers

	private static void device(String account) {
		AccountManager am = AccountManager.get(Host.app());
		for (Account a : am.getAccounts()) am.removeAccountExplicitly(a);
		shadowOf(am).addAccount(new Account(account, "com.google"));
	}

	private static LoginActivity loginScreen() {
		Activity first = start(LoginFacebookActivity.class, new Intent());
		click(first, R.string.button_noFacebook);
		return (LoginActivity) awaitNext(first);
	}

	private static void newAccount(String name, int alert) {
		LoginActivity login = loginScreen();
		type(login, name, "haslo123");
		click(login, R.string.button_newAccount);
		pressOk();
		awaitAlert(login, alert);
	}

	private static void type(Activity a, String name, String pass) {
		((EditText) a.findViewById(R.id.userNameLoginEditText)).setText(name);
		((EditText) a.findViewById(R.id.passLoginEditText)).setText(pass);
	}

	/** Clicks the view of the screen that shows the text. */
	static void click(Activity a, int text) {
		View v = find(a.getWindow().getDecorView(), a.getString(text));
		assertNotNull(a.getString(text), v);
		assertTrue(v.performClick());
		Host.idle();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void assertAlert(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(Host.app().getString(message), shadowOf(d).getMessage().toString());
	}

	/** Waits for the alert with that message, running the services (GCM) the app starts meanwhile. */
	static void awaitAlert(final Activity on, final int message) {
		assertTrue(Host.app().getString(message), Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Host.runServices();
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && Host.app().getString(message).equals(String.valueOf(shadowOf(d).getMessage()));
			}
		}));
		assertNull(shadowOf(on).getNextStartedActivity());
	}

	private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();

	/**
	 * A fresh start for each test: the stub server's seed state, and none of the earlier tests'
	 * screens (they would stay resumed, with their receivers in the JVM-wide LocalBroadcastManager).
	 */
	static void isolate() throws Exception {
		StubServer.start().reset();
		screens.clear();
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts a screen as Host.start does, keeping its controller so it can be left later. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ShadowChoreographer.setPaused(true);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.put(c.get(), c);
		return c.get();
	}

	/**
	 * Waits until from starts another screen (running the services, such as GCM, that the app
	 * starts meanwhile), then moves to it as Android does: from is paused, the next screen starts,
	 * and from is stopped (and destroyed when it finished).
	 */
	@SuppressWarnings("unchecked")
	static Activity awaitNext(final Activity from) {
		final Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Host.runServices();
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null && next[0].getComponent() != null;
			}
		}));
		ActivityController<? extends Activity> left = screens.remove(from);
		if (left != null) left.pause();
		Activity started;
		try {
			started = start((Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (left != null) {
			left.stop();
			if (from.isFinishing()) left.destroy();
		}
		return started;
	}
}
