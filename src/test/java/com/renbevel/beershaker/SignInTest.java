/*
 * Drives the login, new-account, registration and version-check screens with Robolectric against
 * the stub server, which `isolate` resets before each test, with one Google account set on the
 * device. Screens are built by `start`, which keeps each `ActivityController` in `screens`.
 * `awaitNext` polls until a screen has started another, builds the new one, and only then stops
 * the old one, destroying it if it is finishing. `tearDown` finishes whatever is still open.
 * `click` finds a view by the exact text it shows, so tests address buttons by their string
 * resources.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.ServerTransfer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The sign-in screens against the stub server: plain login, new account, registration, app version. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Before
	public void setUp() throws Exception {
		isolate();
		// Each test starts with exactly one account of type `com.google` on the device.
		device("x@example.com");
	}

	@After
	public void tearDown() {
		leaveAll();
	}

	@Test
	public void plainLoginOpensHomeAndStoresActivePrize() throws Exception {
		// piotrek1 has won a prize (drawn by the server, accepted from another device)
		StubServer.start().drawPrize("piotrek1");
		// The token is read from the stub server's stored user record, and the request is sent
		// directly, before any screen is opened.
		JSONObject confirm = new JSONObject().put("TAG", "confirmPrize").put("PrizeId", 101)
				.put("Token", StubServer.start().user("piotrek1").getString("Token"));
		ServerTransfer.SendHttpPostWithHeader(Host.app(), "piotrek1", "key-piotrek1",
				Host.app().getString(R.string.URL_confirmPrize), confirm);

		LoginActivity login = login("piotrek1", "haslo123", R.string.button_login);
		assertEquals(UserHomeActivity.class, awaitNext(login).getClass());
		BeerShakerApp app = Host.app();
		// Joining three fields into one string lets a single failure show all three values
		// together.
		assertEquals("key-piotrek1|Piotr|Active", app.apiKey + "|" + app.userFirstName + "|" + app.prizeStatus);
		app.loadUserPrize();
		assertEquals("Dwa piwa w cenie jednego", app.userPrize.prizeString);
		JSONObject user = StubServer.start().user("piotrek1"); // the device: first Google account, GCM id
		assertEquals("x@example.com|" + app.regID, user.getString("Email") + "|" + user.getString("RegistrationID"));
	}

	@Test
	public void shortFieldsShowAlertAndSendNothing() {
		// Both values are short enough to trigger the too-short alert.
		LoginActivity login = login("piotr", "abcd", R.string.button_login);
		assertAlert(R.string.activity_login_dataToShort);
		// after the time the chain would take, no reply has brought another alert or screen
		long end = System.currentTimeMillis() + 2500;
		while (System.currentTimeMillis() < end) Host.idle();
		// Checked again after the wait: the same alert must still be the latest one.
		assertAlert(R.string.activity_login_dataToShort);
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsBadLoginAlert() {
		awaitAlert(login("piotrek1", "zlehaslo", R.string.button_login), R.string.activity_login_BadLoginInfo);
		// A failed login leaves the API key unset.
		assertNull(Host.app().apiKey);
	}

	@Test
	public void unknownUserGoesToRegistration() {
		assertEquals(RegisterActivity.class, awaitNext(login("nowyuser", "haslo123", R.string.button_login)).getClass());
	}

	@Test
	public void newAccountRegistersAndLaterLogsIn() {
		LoginActivity login = login("nowyuser", "haslo123", R.string.button_newAccount);
		// Confirms the new-account question, which leads on to registration.
		pressOk();
		RegisterActivity register = (RegisterActivity) awaitNext(login);
		assertEquals(Host.app().getString(R.string.welcomeMessageFromTeam),
				new MessageDatabaseHandler(Host.app()).getAllConversations().get(0).content);
		Spinner cities = filled(register, R.id.citySpinner);
		// Two countries, while `filled` has already required four cities.
		assertEquals(2, ((Spinner) register.findViewById(R.id.countrySpinner)).getAdapter().getCount());
		// Index 1 is the city that the later check of the server record expects.
		cities.setSelection(1);

		click(register, R.string.button_register);
		// With both names empty, the name alert comes first, so names are validated before the
		// date of birth.
		assertAlert(R.string.activity_register_NameToShort);
		((EditText) register.findViewById(R.id.firstNameEditText)).setText("Adam");
		((EditText) register.findViewById(R.id.lastNameEditText)).setText("Nowy");
		click(register, R.string.button_register);
		assertAlert(R.string.activity_register_dateOfBirthAlertInfo);

		click(register, R.string.button_dateOfBirth);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) register.getSupportFragmentManager()
				.findFragmentByTag("")).getDialog();
		// The month of `updateDate` is zero-based: 4 is May, which is why the view below reads
		// 1991-5-20.
		date.updateDate(1991, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(register, R.string.button_invitingFriend);
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(invite).getView()).setText("piotrek1");
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("1991-5-20", ((TextView) register.findViewById(R.id.dateView)).getText().toString());

		click(register, R.string.button_register);
		assertEquals(UserHomeActivity.class, awaitNext(register).getClass());
		JSONObject user = StubServer.start().user("nowyuser");
		// The key and token the app holds must equal those the stub server issued for the new
		// user.
		assertEquals(user.optString("ApiKey") + user.optString("Token"), Host.app().apiKey + Host.app().token);
		assertEquals("Kraków|1991-5-20|piotrek1", user.optString("City") + "|" + user.optString("BirthDay")
				+ "|" + user.optString("InvitingFriend"));

		// Cleared so that the key asserted below must come from this second login.
		Host.app().apiKey = null;
		assertEquals(UserHomeActivity.class, awaitNext(login("nowyuser", "haslo123", R.string.button_login)).getClass());
		assertEquals(user.optString("ApiKey"), Host.app().apiKey);
		assertEquals("Adam", Host.app().userFirstName);
	}

	/** The date picker, open while the screen turns, sets the date of the new screen. */
	@Test
	public void datePickerSurvivesRotation() {
		LoginActivity login = login("nowyuser", "haslo123", R.string.button_newAccount);
		pressOk();
		RegisterActivity register = (RegisterActivity) awaitNext(login);
		click(register, R.string.button_dateOfBirth);
		Bundle state = new Bundle();
		// Simulates a rotation: state is saved and the old controller torn down, then a new
		// activity with the same intent is set up from that state. The map is updated so
		// `tearDown` destroys the new screen.
		screens.remove(register).saveInstanceState(state).pause().stop().destroy();
		ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, register.getIntent()).setup(state);
		register = c.get();
		screens.put(register, c);
		// The picker obtained here belongs to the fragment restored into the new activity, so
		// setting it must update the new screen.
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) register.getSupportFragmentManager()
				.findFragmentByTag("")).getDialog();
		date.updateDate(1991, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("1991-5-20", ((TextView) register.findViewById(R.id.dateView)).getText().toString());
		assertEquals("1991-5-20", Host.app().userDateOfBirth);
	}

	/** Back on the new-account question frees the screen, as Cancel does. */
	@Test
	public void newAccountQuestionClosedWithBackFreesTheScreen() {
		login("nowyuser", "haslo123", R.string.button_newAccount);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Host.idle();
		// Every dialog shown during the test must have been dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	@Test
	public void takenNameShowsAlert() {
		newAccount("piotrek1", R.string.activity_login_userNameAlreadyUsed);
	}

	@Test
	public void existingAccountOfThisDeviceShowsAlert() {
		device("piotrek1@example.com");
		// With this device account, the same name gives a different alert from the one in
		// `takenNameShowsAlert`.
		newAccount("piotrek1", R.string.activity_login_ExistingAccountInfo);
	}

	@Test
	public void outdatedAppGoesToVersionScreenUntilUpdated() {
		// A minimum high enough that login ends on `CheckAppVersionActivity`, as the next
		// assertion requires.
		StubServer.start().setMinVersionCode(1000);
		Activity check = awaitNext(login("piotrek1", "haslo123", R.string.button_login));
		assertEquals(CheckAppVersionActivity.class, check.getClass());
		assertFalse(Host.app().isAppVersionOK);
		final View text = check.findViewById(R.id.appVersionText);
		// The version text appears asynchronously, so it is polled rather than read once.
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.getVisibility() == View.VISIBLE;
			}
		}));
		click(check, R.string.button_update);
		// The update button opens the store page for this package.
		assertEquals("market://details?id=com.renbevel.beershaker", shadowOf(check).getNextStartedActivity().getDataString());

		// the updated app is accepted: its data is cleared and it starts again at the logo
		StubServer.start().setMinVersionCode(1);
		Activity logo = start(StartingLogoActivity.class, new Intent(Intent.ACTION_MAIN));
		// Ends the logo animation so the logo screen moves on without real waiting.
		Host.endAnimation(logo.findViewById(R.id.startingLogoView));
		Activity again = awaitNext(logo);
		assertEquals(CheckAppVersionActivity.class, again.getClass());
		// The version screen now passes and returns to the logo; the null user name below confirms
		// the stored data was cleared.
		assertEquals(StartingLogoActivity.class, awaitNext(again).getClass());
		assertTrue(Host.app().isAppVersionOK);
		assertNull(Host.app().userName);
	}

	// ---------------------------------------------------------------- helpers

	private static void device(String account) {
		AccountManager am = AccountManager.get(Host.app());
		// Removes every existing account before adding the single one.
		for (Account a : am.getAccounts()) am.removeAccountExplicitly(a);
		shadowOf(am).addAccount(new Account(account, "com.google"));
	}

	/** The login screen (reached by the "no Facebook" button) with the fields typed and a button clicked. */
	private static LoginActivity login(String name, String pass, int button) {
		// Starts at the first screen and takes the button that skips the external sign-in,
		// reaching the plain login form.
		Activity first = start(LoginFacebookActivity.class, new Intent());
		click(first, R.string.button_noFacebook);
		LoginActivity login = (LoginActivity) awaitNext(first);
		((EditText) login.findViewById(R.id.userNameLoginEditText)).setText(name);
		((EditText) login.findViewById(R.id.passLoginEditText)).setText(pass);
		click(login, button);
		return login;
	}

	private static void newAccount(String name, int alert) {
		LoginActivity login = login(name, "haslo123", R.string.button_newAccount);
		pressOk();
		awaitAlert(login, alert);
	}

	/** Clicks the view of the screen that shows the text. */
	static void click(Activity a, int text) {
		// Fails, using the text as the message, when no view shows that text or when
		// `performClick` returns false because no click listener ran.
		View v = find(a.getWindow().getDecorView(), a.getString(text));
		assertTrue(a.getString(text), v != null && v.performClick());
		Host.idle();
	}

	private static View find(View v, String text) {
		// Depth-first search returning the first matching `TextView` in tree order; buttons are
		// `TextView`s, so their labels match too. Only the full text matches, not part of it.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** The spinner once the server's list has filled it. */
	static Spinner filled(Activity a, int id) {
		final Spinner s = (Spinner) a.findViewById(id);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.getAdapter() != null;
			}
		}));
		// The city spinner must hold four entries.
		assertEquals(4, s.getAdapter().getCount());
		return s;
	}

	static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static void assertAlert(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// `String.valueOf` turns a null message into text, so a missing message fails the
		// comparison instead of throwing.
		assertEquals(Host.app().getString(message), String.valueOf(shadowOf(d).getMessage()));
	}

	/** Waits for the alert with that message (running started services meanwhile); no screen follows. */
	static void awaitAlert(Activity on, final int message) {
		assertTrue(Host.app().getString(message), Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Host.runServices();
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return Host.app().getString(message).equals(String.valueOf(shadowOf(d).getMessage())) && d.isShowing();
			}
		}));
		// Once the alert is up, the screen must not have started another.
		assertNull(shadowOf(on).getNextStartedActivity());
	}

	/**
	 * Maps each live screen to its controller so later lifecycle steps can be driven. It is
	 * static, so `isolate` and `leaveAll` clear it between tests.
	 */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

	/** Seed state, and no screens of earlier tests. */
	static void isolate() throws Exception {
		StubServer.start().reset();
		screens.clear();
	}

	/** Leaves the screens still open. */
	static void leaveAll() {
		// Each screen is taken through pause, stop and destroy, in that order.
		for (ActivityController<?> c : screens.values()) c.pause().stop().destroy();
		screens.clear();
	}

	/** Host.start, keeping the controller. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ShadowChoreographer.setPaused(true);
		// `setup()` takes the new activity through create, start and resume until it is visible.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		screens.put(c.get(), c);
		return c.get();
	}

	/** Waits (running started services, e.g. GCM) for from to start a screen; moves there as Android does. */
	@SuppressWarnings("unchecked")
	static Activity awaitNext(final Activity from) {
		// A one-element array, because the anonymous `Callable` can only capture final locals yet
		// must hand the intent back.
		final Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Host.runServices();
				next[0] = shadowOf(from).getNextStartedActivity();
				// An intent with no component, such as an implicit one, keeps the wait going.
				return next[0] != null && next[0].getComponent() != null;
			}
		}));
		// Pause the old screen, start the new one, then stop the old one and destroy it only if it
		// finished itself.
		ActivityController<?> left = screens.remove(from);
		if (left != null) left.pause();
		Activity started;
		try {
			// The class to build is taken from the intent's component name.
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
