package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.activities.PrizesActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowProcess;

import stubserver.StubServer;

/** The home-screen widget, placed on a launcher and updated as Android updates it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	StubServer server;
	BeerShakerApp app;
	ShadowAppWidgetManager widgets;
	int widgetId;

	@Before
	public void placeWidget() {
		server = StubServer.start();
		server.reset();
		app = Host.signIn(BackgroundTest.LOGIN, "haslo123");
		Host.home();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgetId = widgets.createWidget(WidgetProvider.class, R.layout.widget);
		// the launcher asks the provider for its first update
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId }));
		Host.idle();
		assertEquals(UpdateWidgetService.class.getName(),
				shadowOf(app).peekNextStartedService().getComponent().getClassName());
	}

	View view(int id) {
		return widgets.getViewFor(widgetId).findViewById(id);
	}

	/** The name of the widget_* drawable shown, "ad" for a club ad, or the colour shown. */
	String shown(int id) {
		Drawable d = ((ImageView) view(id)).getDrawable();
		if (d instanceof ColorDrawable) return "colour " + Integer.toHexString(((ColorDrawable) d).getColor());
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		for (String name : new String[] { "widget_brak", "widget_brak_polaczenia", "widget_nowa", "widget_przegapiona" })
			if (bitmap.sameAs(BitmapFactory.decodeResource(app.getResources(),
					app.getResources().getIdentifier(name, "drawable", app.getPackageName()))))
				return name;
		return bitmap.getWidth() == 320 && bitmap.getHeight() == 100 ? "ad" : "other";
	}

	String clickOpens(int id) {
		shadowOf(app).clearNextStartedActivities();
		view(id).performClick();
		Host.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void updateDrawsPrizeStatusAdAndClickTargets() throws Exception {
		Host.wifi(true);
		Host.runServices();
		assertEquals("widget_brak", shown(R.id.widgetPrizeStatusButton));
		assertEquals("ad", shown(R.id.widgetAdView));
		assertEquals(PrizesActivity.class.getName(), clickOpens(R.id.widgetPrizeStatusButton));
		assertEquals(UserHomeActivity.class.getName(), clickOpens(R.id.widgetLogoButton));
		assertEquals(SingleClubViewActivity.class.getName(), clickOpens(R.id.widgetAdView));

		long before = System.currentTimeMillis();
		BackgroundTest.fireAlarm(UpdateWidgetService.class); // the update reschedules itself
		assertTrue(BackgroundTest.alarmFor(UpdateWidgetService.class).getTriggerAtMs() >= before + 4000);
	}

	@Test
	public void widgetFollowsPrizeAndNetwork() throws Exception {
		Host.runServices();
		Host.wifi(true);
		assertEquals("widget_brak", shown(R.id.widgetPrizeStatusButton));
		server.drawPrize(BackgroundTest.LOGIN);
		GCMRegistrar.deliver(app);
		Host.runServices();
		assertEquals("widget_nowa", shown(R.id.widgetPrizeStatusButton));
		Host.wifi(false);
		assertEquals("widget_brak_polaczenia", shown(R.id.widgetPrizeStatusButton));
		BackgroundTest.push(server, "{TAG:PrizeMissed}");
		assertEquals("widget_przegapiona", shown(R.id.widgetPrizeStatusButton));
	}

	@Test
	public void screenOffStopsUpdatesAndScreenOnRestartsThem() throws Exception {
		Host.runServices();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertFalse(app.isScreenOn);
		BackgroundTest.fireAlarm(UpdateWidgetService.class);
		assertNull(BackgroundTest.alarmFor(UpdateWidgetService.class));
		Host.wifi(true);
		assertFalse("network tracking stops with the screen", app.wifiConnected);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.idle();
		assertTrue(app.isScreenOn);
		assertNotNull(BackgroundTest.alarmFor(GCMWiFiIntentService.class));
		BackgroundTest.fireAlarm(UpdateWidgetService.class);
		assertNotNull(BackgroundTest.alarmFor(UpdateWidgetService.class));
		Host.wifi(true);
		assertTrue(app.wifiConnected);
	}

	@Test
	public void outdatedAppIsUnregisteredByDataUpdateAndBlanksWidget() throws Exception {
		Host.runServices();
		assertEquals("ad", shown(R.id.widgetAdView));
		server.setMinVersionCode(2);
		BackgroundTest.push(server, "{TAG:dataUpdate}");
		assertFalse(app.isAppVersionOK || app.registered);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		BackgroundTest.fireAlarm(UpdateWidgetService.class);
		assertEquals("colour 0", shown(R.id.widgetAdView));
		assertNull(clickOpens(R.id.widgetLogoButton));
		assertNull(clickOpens(R.id.widgetPrizeStatusButton));
		assertNull("a blank widget is not rescheduled", BackgroundTest.alarmFor(UpdateWidgetService.class));
	}
}
