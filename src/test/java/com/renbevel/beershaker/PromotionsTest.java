/*
 * Signs in against a freshly reset stub server, opens the promotions list from the home options
 * menu, and checks three things: the listed clubs and their category icons, realizing one
 * promotion by typing a code, and the club button on another row. The helpers `row` and `category`
 * find a row by the text it shows rather than by its position. After the code is entered, the
 * app's in-memory code lists are cleared and `loadCodes` is called, so the assertions read back
 * what the entry stored.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.renbevel.beershaker.activities.BrowsePromotionsActivity;
import com.renbevel.beershaker.activities.RealizePromotionActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	/**
	 * Builds every row fresh with `getView(i, null, list)` instead of reading laid-out children,
	 * so rows off screen are found too; the first row whose texts contain the name wins, and no
	 * match fails the test.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).contains(name)) return row;
		}
		throw new AssertionError("no row " + name);
	}

	private static int category(ListView list, String name) {
		// The shadow of the drawable reports the resource id it was inflated from, which is what
		// gets compared with the `R.drawable` constants.
		return shadowOf(((ImageView) row(list, name).findViewById(R.id.promotionCategory)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void promotionsListRealizeCodeAndClubLink() {
		StubServer.start().reset();
		BeerShakerApp app = Host.signIn("piotrek1", "haslo123");
		UserHomeActivity home = Host.home();
		home.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_promotionList));
		BrowsePromotionsActivity p = (BrowsePromotionsActivity) Host.follow(home);
		Host.idle();
		ListView list = (ListView) p.findViewById(R.id.promotionListView);
		assertEquals(new HashSet<String>(Arrays.asList("Pod Kuflem", "Drink Bar", "Smocza Jama", "Augustiner Keller")),
				new HashSet<String>(BrowseClubsTest.names(list)));
		assertEquals(R.drawable.promocja_piwo, category(list, "Pod Kuflem"));
		assertEquals(R.drawable.promocja_drink, category(list, "Drink Bar"));

		BrowseClubsTest.clickRow(list, "Pod Kuflem");
		RealizePromotionActivity r = (RealizePromotionActivity) Host.follow(p);
		List<String> texts = Host.texts(r.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Voucher: Drugie piwo za pół ceny", "Club: Pod Kuflem",
				"Expiry: do 30.06")));
		assertEquals(View.GONE, r.findViewById(R.id.prizePassword).getVisibility());
		r.enterCodeClicked(null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("KUFEL1");
		// Taken in seconds, just before the click, so the stored time stamp can be checked to
		// within 2 seconds of it.
		long now = System.currentTimeMillis() / 1000;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(r.isFinishing());
		// Nulling both lists first means the values asserted below can only come from what
		// `loadCodes` reads back.
		app.codesPromotions = null;
		app.codesPromotionsTimeStamps = null;
		app.loadCodes();
		assertEquals(Arrays.asList("KUFEL1"), app.codesPromotions);
		assertTrue(Math.abs(Long.parseLong(app.codesPromotionsTimeStamps.get(0)) - now) <= 2);

		row(list, "Drink Bar").findViewById(R.id.clubButton).performClick();
		Intent club = shadowOf(p).getNextStartedActivity();
		// Falls back to the application's shadow when the screen's shadow recorded no started
		// activity.
		if (club == null) club = shadowOf(app).getNextStartedActivity();
		assertEquals(SingleClubViewActivity.class.getName(), club.getComponent().getClassName());
		// The default of true makes the assertion fail when the extra is missing; it passes only
		// when the extra is explicitly false.
		assertFalse(club.getBooleanExtra(p.getPackageName() + ".fromPrize", true));
		SingleClubViewActivity s = Host.start(SingleClubViewActivity.class, club);
		assertEquals("Drink Bar", s.getSupportActionBar().getTitle().toString());
	}
}
