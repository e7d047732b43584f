package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.renbevel.beershaker.activities.CheckAppVersionActivity;
import com.renbevel.beershaker.activities.LoginFacebookActivity;
import com.renbevel.beershaker.activities.StartingLogoActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.Club;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Class<?> screenAfterLogo() {
		StubServer.start();
		Activity logo = Host.start(StartingLogoActivity.class, new Intent(Intent.ACTION_MAIN));
		Host.endAnimation(logo.findViewById(R.id.startingLogoView));
		return Host.follow(logo).getClass();
	}

	@Test
	public void freshAppGoesToLogin() {
		assertEquals(LoginFacebookActivity.class, screenAfterLogo());
	}

	@Test
	public void registeredAppGoesHome() {
		Host.app().registered = true;
		Host.app().city = "Warszawa";
		Host.app().saveClubList(new Club[] { new Club(1, "Pod Kuflem", 1.0) });
		assertEquals(UserHomeActivity.class, screenAfterLogo());
	}

	/** The device reports a network, but nothing answers the probe fetch: the no-connection dialog shows. */
	@Test
	public void versionCheckWithoutInternetShowsNoConnectionDialog() {
		StubServer.start();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			Host.start(CheckAppVersionActivity.class, new Intent());
			assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& Host.app().getString(R.string.networkConn_registerInfo).equals(
							String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void outdatedAppGoesToVersionCheck() {
		Host.app().isAppVersionOK = false;
		assertEquals(CheckAppVersionActivity.class, screenAfterLogo());
	}
}
