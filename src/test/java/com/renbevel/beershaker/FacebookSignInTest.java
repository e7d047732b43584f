package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.easy.facebook.android.apicall.GraphApi;
import com.easy.facebook.android.data.Place;
import com.easy.facebook.android.data.User;
import com.renbevel.beershaker.activities.LoginFacebookActivity;
import com.renbevel.beershaker.activities.RegisterFacebookActivity;
import com.renbevel.beershaker.activities.StartingLogoActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;

import java.util.concurrent.Callable;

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

	private final User seedProfile = GraphApi.signedIn;

	@Before
	public void setUp() throws Exception {
		SignInTest.isolate();
		shadowOf(AccountManager.get(Host.app())).addAccount(new Account("x@example.com", "com.google"));
	}

	@After
	public void restoreProfile() {
		GraphApi.signedIn = seedProfile;
	}

	@Test
	public void knownFacebookUserOpensHome() throws Exception {
		Activity connect = facebookLogin();
		assertEquals(UserHomeActivity.class, SignInTest.awaitNext(connect).getClass());
		BeerShakerApp app = Host.app();
		assertEquals("jan.kowalski", app.userName);
		assertEquals("key-jan", app.apiKey);
		assertEquals("Warszawa", app.city);
		JSONObject jan = StubServer.start().user("jan.kowalski");
		assertEquals(app.fbAccessToken, jan.getString("AccessToken"));
		assertEquals(app.regID, jan.getString("RegistrationID"));
	}

	@Test
	public void newFacebookUserRegisters() throws Exception {
		GraphApi.signedIn = profile("100000000000009", "ewa.lis", "female");
		Activity connect = facebookLogin();
		RegisterFacebookActivity register = (RegisterFacebookActivity) SignInTest.awaitNext(connect);
		assertEquals("Ewa", ((TextView) register.findViewById(R.id.firstNameText)).getText().toString());
		assertEquals("Lis", ((TextView) register.findViewById(R.id.lastNameText)).getText().toString());
		assertEquals("03/02/1995", ((TextView) register.findViewById(R.id.dateView)).getText().toString());
		assertTrue(((RadioButton) register.findViewById(R.id.genderFemaleRadio)).isChecked());
		assertEquals(1, new MessageDatabaseHandler(Host.app()).getAllConversations().size());
		final Spinner cities = (Spinner) register.findViewById(R.id.citySpinner);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cities.getAdapter() != null;
			}
		}));
		assertEquals(4, cities.getAdapter().getCount());
		cities.setSelection(2);

		SignInTest.click(register, R.string.button_register);
		assertEquals(UserHomeActivity.class, SignInTest.awaitNext(register).getClass());
		JSONObject ewa = StubServer.start().user("ewa.lis");
		assertEquals("100000000000009", ewa.getString("FacebookId"));
		assertEquals("Berlin", ewa.getString("City"));
		assertEquals("100000000000002,100000000000003,", ewa.getString("FacebookFriendIdList"));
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
		assertEquals(StartingLogoActivity.class, SignInTest.awaitNext(connect).getClass());
		assertNull(Host.app().userName);
		assertNull(Host.app().fbAccessToken);
	}

	private static Activity facebookLogin() {
		Activity first = SignInTest.start(LoginFacebookActivity.class, new Intent());
		SignInTest.click(first, R.string.button_fbLogin);
		return SignInTest.awaitNext(first);
	}

	private static User profile(String id, String userName, String gender) {
		User u = new User();
		u.id = id;
		u.first_name = "Ewa";
		u.last_name = "Lis";
		u.name = "Ewa Lis";
		u.birthday = "03/02/1995";
		u.gender = gender;
		u.link = "http://www.facebook.com/" + userName;
		u.hometown = new Place("Gdańsk");
		u.about = "";
		return u;
	}
}
