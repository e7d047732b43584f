/*
 * Drives Facebook sign-in under Robolectric. Each test starts LoginFacebookActivity, taps the
 * Facebook login button and follows the screen the app starts next. It then checks the app's
 * fields and the user record the StubServer holds. GraphApi.signedIn is a static that sets which
 * profile the Graph call returns, and it is shared by every test. Tests replace it, and tearDown
 * puts back the value taken when the test instance was built. The four outcomes are: a known user
 * reaches home, a new user registers, a name held by an account without a Facebook id restarts at
 * the logo screen, and an outdated app goes to the version screen.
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
import android.content.Intent;
import android.widget.RadioButton;

import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.Place;
import com.easy.facebook.android.data.User;
import com.renbevel.beershaker.activities.CheckAppVersionActivity;
import com.renbevel.beershaker.activities.LoginFacebookActivity;
import com.renbevel.beershaker.activities.RegisterFacebookActivity;
import com.renbevel.beershaker.activities.StartingLogoActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Facebook login and registration: LoginFacebookActivity, FacebookConnect, RegisterFacebookActivity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	/**
	 * JUnit builds one instance per test, so this captures the profile before the test body swaps
	 * it.
	 */
	private final User seedProfile = GraphApi.signedIn;

	@Before
	public void setUp() throws Exception {
		SignInTest.isolate();
		// The shadowed AccountManager holds one account of type com.google before any screen
		// starts.
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account("x@example.com", "com.google"));
	}

	@After
	public void tearDown() {
		SignInTest.leaveAll();
		GraphApi.signedIn = seedProfile;
	}

	@Test
	public void knownFacebookUserOpensHome() throws Exception {
		// awaitNext polls for up to Host.WAIT_MS (15 s), idling the main looper. If no screen
		// follows it returns null, and getClass then fails the test.
		assertEquals(UserHomeActivity.class, SignInTest.awaitNext(facebookLogin()).getClass());
		BeerShakerApp app = Host.app();
		// Joining the three fields into one string shows all of them when the assertion fails.
		assertEquals("jan.kowalski|key-jan|Warszawa", app.userName + "|" + app.apiKey + "|" + app.city);
		JSONObject jan = StubServer.start().user("jan.kowalski");
		// The token and registration id the app holds must equal what the server stored for that
		// user at login.
		assertEquals(app.fbAccessToken, jan.getString("AccessToken"));
		assertEquals(app.regID, jan.getString("RegistrationID"));
	}

	@Test
	public void newFacebookUserRegisters() throws Exception {
		GraphApi.signedIn = profile("100000000000009", "ewa.lis", "female");
		Activity register = SignInTest.awaitNext(facebookLogin());
		assertEquals(RegisterFacebookActivity.class, register.getClass());
		// Host.texts gathers only visible, non-empty TextView texts, so the name and birthday must
		// be shown prefilled from profile().
		assertTrue(Host.texts(register.findViewById(android.R.id.content)).containsAll(Arrays.asList("Ewa", "Lis", "03/02/1995")));
		assertTrue(((RadioButton) register.findViewById(R.id.genderFemaleRadio)).isChecked());
		assertEquals(1, new MessageDatabaseHandler(Host.app()).getAllConversations().size());
		// Spinner position 2 is what later arrives at the server as City "Berlin", not the
		// profile's hometown.
		SignInTest.filled(register, R.id.citySpinner).setSelection(2);

		SignInTest.click(register, R.string.button_register);
		assertEquals(UserHomeActivity.class, SignInTest.awaitNext(register).getClass());
		JSONObject ewa = StubServer.start().user("ewa.lis");
		// Each friend id is followed by a comma, so two friends give a trailing comma.
		assertEquals("100000000000009|Berlin|100000000000002,100000000000003,", ewa.getString("FacebookId") + "|"
				+ ewa.getString("City") + "|" + ewa.getString("FacebookFriendIdList"));
		assertEquals(ewa.getString("ApiKey"), Host.app().apiKey);
		assertEquals(ewa.getString("Token"), Host.app().token);
	}

	@Test
	public void rejectedFacebookLoginClearsDataAndRestarts() {
		// a plain account of that name exists, with no Facebook id
		GraphApi.signedIn = profile("100000000000008", "piotrek1", "male");
		Activity connect = facebookLogin();
		SignInTest.awaitAlert(connect, R.string.activity_login_BadFacebookLoginInfo);
		SignInTest.pressOk();
		// Confirming the alert leads to StartingLogoActivity, and the login fields are null again.
		assertEquals(StartingLogoActivity.class, SignInTest.awaitNext(connect).getClass());
		assertNull(Host.app().userName);
		assertNull(Host.app().fbAccessToken);
	}

	@Test
	public void outdatedAppOnFacebookLoginGoesToVersionScreen() {
		// With the server's minimum version code at 1000, the app counts as outdated.
		StubServer.start().setMinVersionCode(1000);
		// Here the screen right after the login tap is the version screen itself, so no further
		// screen is awaited.
		assertEquals(CheckAppVersionActivity.class, facebookLogin().getClass());
		assertFalse(Host.app().isAppVersionOK);
	}

	/**
	 * Returns the screen started after the tap, or null if none starts within the wait.
	 */
	private static Activity facebookLogin() {
		Activity first = SignInTest.start(LoginFacebookActivity.class, new Intent());
		SignInTest.click(first, R.string.button_fbLogin);
		return SignInTest.awaitNext(first);
	}

	/** Ewa Lis, born 03/02/1995, as the Facebook stand-in gives her profile. */
	private static User profile(String id, String userName, String gender) {
		User u = new User();
		u.id = id;
		u.first_name = "Ewa";
		u.last_name = "Lis";
		u.birthday = "03/02/1995";
		u.gender = gender;
		// The user name reaches the profile only through this link, yet the server record is later
		// looked up under that name.
		u.link = "http://www.facebook.com/" + userName;
		u.hometown = new Place("Gdańsk");
		return u;
	}
}
