package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;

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

	@Test
	public void outdatedAppGoesToVersionCheck() {
		Host.app().isAppVersionOK = false;
		assertEquals(CheckAppVersionActivity.class, screenAfterLogo());
	}
}
