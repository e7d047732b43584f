/*
 * Robolectric tests of club browsing for a signed-in user who opens the browser from the home
 * screen's side menu. They go through the all, favourites and random tabs, club pages shown in a
 * pager, the favourite star, the special-offer button and the promotion voucher. They also check
 * how favourites and the offline club cache keep up with the server's club list. The helpers find
 * list rows by their text, read the star items from private fields by reflection and wait for the
 * pager's page before reading its views.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renbevel.beershaker.activities.BrowseClubsActivity;
import com.renbevel.beershaker.activities.RealizePromotionActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.Club;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Runs under Robolectric, so activities, services and views run in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseClubsTest {

	@Before
	public void signIn() {
		// The server is reset before each sign-in, so each test starts from the same club data.
		StubServer.start().reset();
		Host.signIn("piotrek1", "haslo123");
	}

	/**
	 * Each row is built fresh with getView(i, null, list), as list rows are not laid out in the
	 * test. The first row whose texts contain the given text is clicked with the adapter's id, and
	 * idling then runs what the click started. When no row matches, an AssertionError names the
	 * text.
	 */
	static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (Host.texts(row).toString().contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Takes each row's first text, which for these lists is the club name.
	 */
	static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(Host.texts(list.getAdapter().getView(i, null, list)).get(0));
		return out;
	}

	/** Opens the club browser from the home screen's side menu. */
	static BrowseClubsActivity browse(UserHomeActivity home) {
		// The menu row is matched by its string resource, so the test follows the app's language.
		clickRow((ListView) home.findViewById(R.id.menuUserHomeList), home.getString(R.string.menu_browseClubs));
		// follow returns the activity the home screen started; idle lets its setup finish before
		// tests read its views.
		BrowseClubsActivity b = (BrowseClubsActivity) Host.follow(home);
		Host.idle();
		return b;
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		Host.idle();
	}

	/** The favourite star the activity built into its action bar (favoriteAdded / favoriteNotAdded). */
	static MenuItem star(Activity a, String field) {
		// The star items are private fields of the activity; reflection failures are rethrown
		// unchecked, so tests need no throws clause.
		try {
			java.lang.reflect.Field f = a.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return (MenuItem) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String title(SherlockFragmentActivity a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	/** The club page the pager shows. */
	static View page(Activity a) {
		final ViewPager pager = (ViewPager) a.findViewById(R.id.clubPager);
		// Waits until the pager has a child. instantiateItem then returns the fragment for the
		// current position, whose view holds the page.
		Host.waitFor(() -> pager.getChildCount() > 0);
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsListFavouritesAndRandomClubs() {
		BeerShakerApp app = Host.app();
		BrowseClubsActivity b = browse(Host.home());
		ListView list = (ListView) b.findViewById(R.id.clubListView);
		// Rows are sorted by name.
		assertEquals(Arrays.asList("Augustiner Keller", "Bierhaus", "Drink Bar", "Pod Kuflem", "Smocza Jama"), names(list));
		SectionIndexer index = (SectionIndexer) list.getAdapter();
		assertArrayEquals(new Object[] {"A", "B", "D", "P", "S"}, index.getSections());
		// The sections are the first letters, and section 3 ("P") starts at row 3, since A, B, D,
		// P and S take rows 0 to 4.
		assertEquals(3, index.getPositionForSection(3));

		// A row click opens the club page in the same activity, titled with the club's name, with
		// the not-added star shown; selecting it swaps in the added star.
		clickRow(list, "Smocza Jama");
		assertEquals("Smocza Jama", title(b));
		assertEquals("Smocza Jama", text(page(b), R.id.ClubView_ClubName));
		assertTrue(star(b, "favoriteNotAdded").isVisible());
		b.onOptionsItemSelected(star(b, "favoriteNotAdded"));
		assertTrue(star(b, "favoriteAdded").isVisible());
		b.onBackPressed();
		Host.idle();

		tap(b, R.id.tab2);
		assertEquals(Arrays.asList("Smocza Jama"), names((ListView) b.findViewById(R.id.clubListView)));
		// The in-memory favourites are dropped so that the reload proves the starred club was
		// saved.
		app.favoriteIds = null;
		app.favoriteClubList = null;
		app.loadFavoriteClubList();
		assertEquals("Smocza Jama", app.favoriteClubList[0].name);

		clickRow((ListView) b.findViewById(R.id.clubListView), "Smocza Jama");
		assertEquals("Smocza Jama", text(page(b), R.id.ClubView_ClubName));
		b.onOptionsItemSelected(star(b, "favoriteAdded"));
		assertTrue(star(b, "favoriteNotAdded").isVisible());
		b.onBackPressed();
		Host.idle();
		// After unstarring and going back, the favourites tab is empty at once, and the saved list
		// is empty too.
		assertEquals(0, ((ListView) b.findViewById(R.id.clubListView)).getAdapter().getCount());
		app.loadFavoriteClubList();
		assertEquals(0, app.favoriteClubList.length);

		tap(b, R.id.tab3);
		// The random tab opens a page straight away, showing the first club of randomClubList;
		// back leads to a list of all five clubs.
		String shown = app.randomClubList[0].name;
		assertEquals(shown, title(b));
		assertEquals(shown, text(page(b), R.id.ClubView_ClubName));
		b.onBackPressed();
		Host.idle();
		assertEquals(5, ((ListView) b.findViewById(R.id.clubListView)).getAdapter().getCount());
	}

	@Test
	public void clubPageShowsServerInfoAndOfflineData() {
		UserHomeActivity home = Host.home();
		// Wi-Fi is switched on before browsing, so the page fetches the club's details from the
		// server.
		Host.wifi(true);
		BrowseClubsActivity b = browse(home);
		clickRow((ListView) b.findViewById(R.id.clubListView), "Pod Kuflem");
		final View p = page(b);
		assertTrue(Host.waitFor(() -> text(p, R.id.ClubView_ClubDetails_TextView).equals("Pub z piwem rzemieślniczym, 20 kranów.")));
		assertEquals("Piątek: wieczór quizowy", text(p, R.id.ClubView_Party));
		assertEquals("Nowy Świat 12, Warszawa", text(p, R.id.ClubView_ClubAdress));
		assertEquals("Drugie piwo za pół ceny", text(p, R.id.ClubView_Promotion));
		assertEquals("x3", text(p, R.id.ClubView_NumberOfPrizes));
		assertEquals("x5", text(p, R.id.ClubView_NumberOfPrizes2));
		// Each prize type is shown as a background drawable, checked by its resource id.
		assertEquals(R.drawable.podwojne_piwo, shadowOf(p.findViewById(R.id.ClubView_Prizes_ImageView).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.znizka, shadowOf(p.findViewById(R.id.ClubView_Prizes_ImageView2).getBackground()).getCreatedFromResId());
		final ImageView banner = (ImageView) p.findViewById(R.id.ClubView_banner);
		assertTrue(Host.waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap() != null));

		p.findViewById(R.id.ClubView_MapButton).performClick();
		Intent map = shadowOf(b).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map intent is a geo URI that searches for the club's address, percent-encoded.
		assertEquals("geo:0,0?q=Nowy%20%C5%9Awiat%2012%2C%20Warszawa", map.getData().toString());
		p.findViewById(R.id.ClubView_Promotion_Button).performClick();
		// The promotion button opens a voucher screen listing the offer, the club, the expiry and
		// the token.
		List<String> promotion = Host.texts(Host.follow(b).getWindow().getDecorView());
		assertTrue(promotion.toString(), promotion.containsAll(Arrays.asList("Voucher: Drugie piwo za pół ceny",
				"Club: Pod Kuflem", "Expiry: do 30.06", "Token: kufel")));

		b.onBackPressed();
		Host.idle();
		clickRow((ListView) b.findViewById(R.id.clubListView), "Drink Bar");
		final View one = page(b);
		// A club with a single prize type shows its count and hides the second prize image.
		assertTrue(Host.waitFor(() -> text(one, R.id.ClubView_NumberOfPrizes).equals("x2")));
		assertEquals(View.GONE, one.findViewById(R.id.ClubView_Prizes_ImageView2).getVisibility());

		// Once offline, the page is filled from the offline database and shows the no-promotion
		// view.
		Host.wifi(false);
		b.onBackPressed();
		Host.idle();
		clickRow((ListView) b.findViewById(R.id.clubListView), "Bierhaus");
		View offline = page(b);
		assertEquals("German beer hall.", text(offline, R.id.ClubView_ClubDetails_TextView));
		assertEquals("Alexanderplatz 1, Berlin", text(offline, R.id.ClubView_ClubAdress));
		assertEquals(View.VISIBLE, offline.findViewById(R.id.ClubView_LackOfPromotion).getVisibility());
	}

	/** The favourites pager's page 0 is another club than clubList[0]: the click must name the club shown. */
	@Test
	public void specialOfferMarksTheClubShownInFavourites() {
		BeerShakerApp app = Host.app();
		UserHomeActivity home = Host.home();
		// Club 3 is starred and saved before browsing, so it heads the favourites pager.
		app.addFavoriteClub(3);
		app.saveFavoriteClubList();
		Host.wifi(true);
		BrowseClubsActivity b = browse(home);
		tap(b, R.id.tab2);
		clickRow((ListView) b.findViewById(R.id.clubListView), "Smocza Jama");
		final View p = page(b);
		assertTrue(Host.waitFor(() -> text(p, R.id.ClubView_ClubDetails_TextView).equals("Piwnica pod Rynkiem.")));
		final View offer = p.findViewById(R.id.ClubView_SpecialOffertsButton);
		assertTrue(offer.isEnabled());
		offer.performClick();
		// The button is disabled once the accepted click's request ends.
		assertTrue(Host.waitFor(() -> !offer.isEnabled()));
		// The server records the click under the shown club's id, 3, not under the first club in
		// the list.
		assertEquals(Arrays.asList(3), StubServer.start().clicks("piotrek1"));
		// The clicked id is also saved locally, so reopening the page below keeps the button
		// disabled.
		app.loadSpecialOffertsList();
		assertEquals(Arrays.asList(3), app.specialOffertClickedIds);

		b.onBackPressed();
		Host.idle();
		clickRow((ListView) b.findViewById(R.id.clubListView), "Smocza Jama");
		assertFalse(page(b).findViewById(R.id.ClubView_SpecialOffertsButton).isEnabled());
	}

	/** Bierhaus has no prize left, so the server refuses the click (Status 0): the dialog must close. */
	@Test
	public void refusedSpecialOfferClosesTheDialog() {
		UserHomeActivity home = Host.home();
		Host.wifi(true);
		BrowseClubsActivity b = browse(home);
		clickRow((ListView) b.findViewById(R.id.clubListView), "Bierhaus");
		final View p = page(b);
		assertTrue(Host.waitFor(() -> text(p, R.id.ClubView_ClubDetails_TextView).equals("German beer hall.")));
		View offer = p.findViewById(R.id.ClubView_SpecialOffertsButton);
		offer.performClick();
		// The latest dialog is the one opened by the click; waitFor gives the refused request time
		// to close it.
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(Host.waitFor(() -> !dialog.isShowing()));
		// After a refusal the button stays enabled.
		assertTrue(offer.isEnabled());
	}

	/** The random tab must not leave back on the random path, which skips saving favourites. */
	@Test
	public void favouriteRemovedAfterTheRandomTabIsSaved() {
		BeerShakerApp app = Host.app();
		UserHomeActivity home = Host.home();
		app.addFavoriteClub(3);
		app.saveFavoriteClubList();
		BrowseClubsActivity b = browse(home);
		// The random tab is visited before favourites, so the back below must return to the
		// favourites path.
		tap(b, R.id.tab3);
		tap(b, R.id.tab2);
		clickRow((ListView) b.findViewById(R.id.clubListView), "Smocza Jama");
		b.onOptionsItemSelected(star(b, "favoriteAdded"));
		b.onBackPressed();
		Host.idle();
		// Back lands on the favourites tab, and the removal was saved.
		assertTrue(b.findViewById(R.id.tab2).isSelected());
		app.loadFavoriteClubList();
		assertEquals(0, app.favoriteClubList.length);
	}

	/** Club 9 was a favourite; the day's update stores the server's clubs, which no longer list it. */
	static BeerShakerApp favouriteDroppedByServer() {
		BeerShakerApp app = Host.app();
		Host.home();
		// Club 9 is added only on the device, so the server's club list lacks it.
		app.addClub(new Club(9, "Stary Browar", 0.1));
		app.addFavoriteClub(9);
		app.addFavoriteClub(3);
		app.saveFavoriteClubList();
		Host.wifi(true);
		// The reconnect's daily update runs here and stores the server's five clubs.
		Host.runServices();
		return app;
	}

	@Test
	public void favouriteTheServerDroppedIsLeftOutAtTheNextStart() {
		BeerShakerApp app = favouriteDroppedByServer();
		app.loadFavoriteClubList(); // as the next start does
		// Only club 3 is left of the two favourites.
		assertEquals("[Smocza Jama]", Arrays.toString(app.favoriteClubList));
	}

	@Test
	public void favouriteTheServerDroppedIsLeftOutWhenFavouritesAreSaved() {
		BeerShakerApp app = favouriteDroppedByServer();
		app.addFavoriteClub(1); // starred on its page
		app.saveFavoriteClubList();
		// Saving after starring club 1 gives those two clubs, without club 9.
		assertEquals("[Pod Kuflem, Smocza Jama]", Arrays.toString(app.favoriteClubList));
	}

	@Test
	public void clubPageOpensWhileItsOfflineRowIsMissing() {
		BrowseClubsActivity b = browse(Host.home());
		// With club 4's offline row gone, the page must still open with the name from the club
		// list.
		new ClubOfflineDatabaseHandler(Host.app()).deleteClub(4); // as while the day's update refills the cache
		clickRow((ListView) b.findViewById(R.id.clubListView), "Bierhaus");
		assertEquals("Bierhaus", text(page(b), R.id.ClubView_ClubName));
	}

	@Test
	public void singleClubOpensFromHomeAndLeadsToBrowser() {
		final UserHomeActivity home = Host.home();
		// The home screen's club list may appear later, so the test waits for it before clicking.
		Host.waitFor(() -> home.findViewById(R.id.clubListView) != null);
		clickRow((ListView) home.findViewById(R.id.clubListView), "Smocza Jama");
		SingleClubViewActivity s = (SingleClubViewActivity) Host.follow(home);
		// The started activity receives the club's index 4 under the package-prefixed clubIndex
		// key.
		assertEquals(4, s.getIntent().getIntExtra(s.getPackageName() + ".clubIndex", -1));
		assertEquals("Smocza Jama", title(s));
		Host.idle();
		List<String> texts = Host.texts(s.findViewById(R.id.fragment_singleClubView));
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Smocza Jama", "Piwnica pod Rynkiem.")));

		// Up is sent as an options-panel item with the home id. It must start the browser with
		// FLAG_ACTIVITY_CLEAR_TASK and finish the single-club screen.
		s.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(BrowseClubsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(s.isFinishing());
	}
}
