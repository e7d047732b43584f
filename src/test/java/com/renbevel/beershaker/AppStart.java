package com.renbevel.beershaker;

import android.app.Activity;
import android.content.Intent;

import com.renbevel.beershaker.activities.StartingLogoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The start command (see README): launches the app as a launcher would, against the stub server,
 * does the host's part and prints the screen it reaches. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		StubServer.start();
		Host.wifi(true);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Host.start(StartingLogoActivity.class, launch);
		// Ending the logo animation lets the start screen move on without waiting in real time.
		Host.endAnimation(screen.findViewById(R.id.startingLogoView));
		Activity next;
		// Follows each started screen until one starts no other. Between steps it runs started
		// services, then due alarms, then the services those alarms started.
		while ((next = Host.follow(screen)) != null) {
			screen = next;
			Host.runServices();
			Host.fireDueAlarms();
			Host.runServices();
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		for (String text : Host.texts(screen.getWindow().getDecorView()))
			System.out.println("  " + text);
	}
}
