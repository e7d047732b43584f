/*
 * Signs in with Wi-Fi on before each test, opens the stamps screen from the home side menu, then
 * enters promotion codes through a menu dialog and refreshes. It checks the cards in the list, the
 * local stamp database, the stored code lists and the stub server's record. Menu items are the
 * activity's own ActionBarSherlock items, reached by reflection. A refresh counts as done when the
 * item's progress view clears. Results arrive asynchronously, so checks poll through
 * `Host.waitFor`.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renbevel.beershaker.activities.RealizePrizeActivity;
import com.renbevel.beershaker.activities.StampsActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.Stamp;
import com.renbevel.beershaker.utils.StampDatabaseHandler;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StampsTest {

	private BeerShakerApp app;
	private UserHomeActivity home;

	@Before
	public void signIn() {
		StubServer.start().reset();
		app = Host.signIn("piotrek1", "haslo123");
		home = Host.home();
		Host.wifi(true);
	}

	@Test
	public void enteredCodesBecomeStampCardsOnRefresh() {
		StampsActivity stamps = open();
		enterCode(stamps, "KUFEL1");
		// The same code entered twice is kept twice, and both entries count toward the club's
		// card.
		enterCode(stamps, "KUFEL1");
		enterCode(stamps, "DRINK2");
		assertEquals(Arrays.asList("KUFEL1", "KUFEL1", "DRINK2"), app.codesPromotions);
		assertEquals(3, app.codesPromotionsTimeStamps.size());
		// The codes are stored in preferences, comma-separated in the order they were entered.
		assertTrue(app.getSharedPreferences("BeerShaker", 0).getString("CodesPromotions", "").startsWith("KUFEL1,KUFEL1,DRINK2"));

		refresh(stamps);
		// Two entries of the first code give 2/5, and the single other code gives 1/3.
		waitForText(stamps, "2/5");
		List<String> rows = Host.texts(list(stamps));
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Pod Kuflem", "Piwo gratis", "2/5", "Drink Bar", "1/3")));
		assertEquals(2, new StampDatabaseHandler(app).getStampsCount());
		// No card has reached its limit, so the first row's realize button is disabled.
		assertFalse(list(stamps).getChildAt(0).findViewById(R.id.realizePrizeButton).isEnabled());
	}

	@Test
	public void fullCardIsRealizedInStampMode() {
		StampsActivity stamps = open();
		enterCode(stamps, "AUG5");
		enterCode(stamps, "AUG5");
		enterCode(stamps, "AUG5");
		refresh(stamps);
		// Three entries against a limit of 2 show 3/2, which enables the realize button.
		waitForText(stamps, "3/2");

		View realize = list(stamps).getChildAt(0).findViewById(R.id.realizePrizeButton);
		assertTrue(realize.isEnabled());
		realize.performClick();
		positive(ShadowAlertDialog.getLatestAlertDialog());
		Stamp card = new StampDatabaseHandler(app).getStampByClubId(5);
		// Realizing lowers the counter by the limit: 3 - 2 = 1.
		assertEquals("counter lowered by the limit", 1, card.userCounter);
		waitForText(stamps, "1/2");

		Activity realizePrize = Host.follow(stamps);
		assertTrue(realizePrize instanceof RealizePrizeActivity);
		assertTrue(Host.texts(realizePrize.getWindow().getDecorView()).toString().contains("stampaug"));
		((RealizePrizeActivity) realizePrize).enterCodeClicked(null);
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		editText(code).setText("AUG5");
		positive(code);
		// The prize code is stored in the prefixed form asserted here, with one time stamp.
		assertEquals(Arrays.asList("stAUG5"), app.codesPrizes);
		assertEquals(1, app.codesPrizesTimeStamps.size());
		assertEquals(UserHomeActivity.class.getName(), shadowOf(realizePrize).getNextStartedActivity().getComponent().getClassName());

		// The server counts the redeemed card too: the limit less, as the local counter already shows.
		refresh(stamps);
		assertEquals(1, new StampDatabaseHandler(app).getStampByClubId(5).userCounter);
		waitForText(stamps, "1/2");
	}

	@Test
	public void offlineShowsStoredCardsAndNoConnectionDialog() {
		StampsActivity stamps = open();
		enterCode(stamps, "DRINK2");
		refresh(stamps);
		waitForText(stamps, "1/3");
		// Closed before going offline, so the next screen is built fresh without a connection.
		stamps.finish();

		Host.wifi(false);
		assertFalse(app.networkConnected);
		stamps = Host.start(StampsActivity.class, new Intent());
		waitForText(stamps, "1/3");
		assertTrue(Host.texts(list(stamps)).contains("Drink Bar"));
		select(stamps, R.id.stamps_refresh);
		// Offline, refresh sets no progress view and shows the no-connection dialog instead.
		assertNull(item(stamps, R.id.stamps_refresh).getActionView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.networkConn_getStamps), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void codeMatchingNoClubGivesNoCard() throws Exception {
		StampsActivity stamps = open();
		enterCode(stamps, "NIEMA99");
		refresh(stamps);
		// A code that matches no club produces no card and no row, yet the server still records
		// the code.
		assertEquals(0, new StampDatabaseHandler(app).getStampsCount());
		assertEquals(0, list(stamps).getAdapter().getCount());
		JSONArray codes = StubServer.start().user("piotrek1").getJSONArray("Codes");
		assertEquals(1, codes.length());
		assertEquals("NIEMA99", codes.getJSONObject(0).getString("Code"));
	}

	/** The refresh of a newly opened stamps screen ends while the user is away; back, the card shows. */
	@Test
	public void refreshEndingWhileStoppedShowsOnReturn() {
		// Adds a code straight to the app's lists, without going through the dialog.
		app.codesPromotions.add("DRINK2");
		app.codesPromotionsTimeStamps.add("1700000000");
		ActivityController<StampsActivity> c;
		synchronized (StubServer.start()) { // the server answers once the screen is stopped
			c = Robolectric.buildActivity(StampsActivity.class, new Intent()).setup();
			Host.idle();
			c.pause().stop();
		}
		// Polled outside the synchronized block, once the server can answer. The screen is then
		// restarted and must show the card stored while it was stopped.
		assertTrue(Host.waitFor(() -> new StampDatabaseHandler(app).getStampsCount() == 1));
		c.restart().resume();
		waitForText(c.get(), "1/3");
		c.pause().stop().destroy();
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the stamps screen from the home side menu and waits for its first getStamps reply. */
	private StampsActivity open() {
		ListView menu = (ListView) home.getSlidingMenu().findViewById(R.id.menuUserHomeList);
		// Position 1 of the side menu opens the stamps screen, as the cast on the next line
		// requires.
		menu.performItemClick(null, 1, 1);
		final StampsActivity stamps = (StampsActivity) Host.follow(home);
		// Records the list fragment present at first; the wait then lasts until a different
		// fragment replaces it.
		final Fragment first = list(stamps) == null ? null : stamps.getSupportFragmentManager().findFragmentById(R.id.fragment_stampsList);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment now = stamps.getSupportFragmentManager().findFragmentById(R.id.fragment_stampsList);
				return now != null && now != first;
			}
		}));
		return stamps;
	}

	private void enterCode(StampsActivity stamps, String code) {
		// A user takes a while to type a code, so two codes never share a time stamp (in seconds),
		// which is how the server tells a new code from one sent again.
		try {
			// Just over one second, so time stamps kept in seconds always differ.
			Thread.sleep(1001);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		select(stamps, R.id.menu_enterCode);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		editText(dialog).setText(code);
		positive(dialog);
	}

	/** Refresh: the item shows the progress view until the getStamps reply is handled. */
	private static void refresh(final StampsActivity stamps) {
		stamps.onOptionsItemSelected(item(stamps, R.id.stamps_refresh));
		// The progress view must be set at once; the wait below then lasts until the reply
		// handling clears it.
		assertNotNull(item(stamps, R.id.stamps_refresh).getActionView());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return item(stamps, R.id.stamps_refresh).getActionView() == null;
			}
		}));
	}

	private static void waitForText(final FragmentActivity activity, final String text) {
		assertTrue(text, Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.texts(list(activity)).contains(text);
			}
		}));
	}

	private static ListView list(FragmentActivity activity) {
		return (ListView) activity.findViewById(R.id.stampListView);
	}

	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static EditText editText(AlertDialog dialog) {
		// Breadth-first search of the dialog's views for the first `EditText`; none fails the
		// test.
		List<View> views = new ArrayList<View>();
		views.add(dialog.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v instanceof EditText) return (EditText) v;
			if (v instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views.add(((ViewGroup) v).getChildAt(j));
		}
		throw new AssertionError("no text field in the dialog");
	}

	/** The activity's real ActionBarSherlock menu item. */
	static MenuItem item(SherlockFragmentActivity activity, int id) {
		try {
			// `getSherlock` is not public, so the method and then its `mMenu` field are read by
			// reflection.
			Method m = SherlockFragmentActivity.class.getDeclaredMethod("getSherlock");
			m.setAccessible(true);
			Object sherlock = m.invoke(activity);
			Field f = sherlock.getClass().getDeclaredField("mMenu");
			f.setAccessible(true);
			return ((Menu) f.get(sherlock)).findItem(id);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void select(SherlockFragmentActivity activity, int id) {
		// Calls the activity's handler with the real item, then `Host.idle`.
		activity.onOptionsItemSelected(item(activity, id));
		Host.idle();
	}
}
