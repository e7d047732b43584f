/*
 * Tests the home screen for a user signed in on the StubServer. setUp resets the server, then
 * Host.signIn stores the profile and keys in the app. Most tests open UserHomeActivity through
 * Host.home, which waits until the first club download sets app.registered. They then drive the
 * club list, the sliding menu, the action bar menu and push deliveries, and check which screens
 * the app asked to start through Robolectric's recorded intents. The main looper advances only
 * through Host.idle, so nearly every action is followed by an idle. Helpers lay lists out at a
 * fixed size, read the options menu from the window by reflection and require exactly one visible
 * prize icon.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ListView;

import com.renbevel.beershaker.activities.HelpActivity;
import com.renbevel.beershaker.activities.RandomPersonActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.fragments.AdViewFragment;
import com.renbevel.beershaker.utils.ClubOfflineDatabaseHandler;
import com.renbevel.beershaker.utils.ScalableImageView;
import com.renbevel.beershaker.utils.TypefaceSpan;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The signed-in application from setUp; helpers read clubList and the package name from it.
	 */
	private BeerShakerApp app;

	@Before
	public void setUp() {
		// Reset comes before signIn because the login call reads the server's user data.
		StubServer.start().reset();
		app = Host.signIn("piotrek1", "haslo123");
	}

	/** The club a SingleClubViewActivity start intent asks for, by its index into clubList. */
	private String startedClub(Activity from) {
		// getNextStartedActivity consumes the recorded intent, so successive calls see successive
		// starts.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(SingleClubViewActivity.class.getName(), next.getComponent().getClassName());
		// A missing clubIndex extra gives -1 and fails with an index error rather than a wrong
		// name.
		return app.clubList[next.getIntExtra(app.getPackageName() + ".clubIndex", -1)].name;
	}

	/** The screen from asked for last: its activity's simple name, or action and data. */
	private static String started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) return null;
		// Implicit intents have no component, so they are reported as action and data, for example
		// the fan page row's VIEW intent.
		if (next.getComponent() == null) return next.getAction() + " " + next.getData();
		String c = next.getComponent().getClassName();
		// For example, "com.renbevel.beershaker.activities.MessageBoxActivity" becomes
		// "MessageBoxActivity".
		return c.substring(c.lastIndexOf('.') + 1);
	}

	private static ListView list(Activity a, int id) {
		ListView l = (ListView) a.findViewById(id);
		// The list only creates row views once measured and laid out. A 480x2000 area holds every
		// row these tests use, so getChildAt(position) matches the adapter position with no
		// scrolling.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 2000);
		return l;
	}

	private static void tapRow(ListView l, int position) {
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
		// Idling lets the click's handlers and any dialog or start they post run before the test
		// checks.
		Host.idle();
	}

	/** The options menu the window holds (ActionBarSherlock fills it, so ShadowActivity never sees it). */
	private static Menu menu(Activity a) {
		try {
			Window w = a.getWindow();
			// getPanelState(FEATURE_OPTIONS_PANEL, false) is private in the window class; its
			// panel state keeps the menu in a private field. Any failure, including a missing
			// panel, surfaces as IllegalStateException.
			java.lang.reflect.Method panel = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
			panel.setAccessible(true);
			Object st = panel.invoke(w, Window.FEATURE_OPTIONS_PANEL, false);
			Field menu = st.getClass().getDeclaredField("menu");
			menu.setAccessible(true);
			return (Menu) menu.get(st);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The one prize icon the action bar shows. */
	private static int prizeIcon(Activity a) {
		// The idle lets a rebuild posted by invalidateOptionsMenu finish before the items are
		// read.
		Host.idle();
		Menu m = menu(a);
		int shown = 0, count = 0;
		for (int id : new int[] { R.id.menu_prizes, R.id.menu_confirmedPrize, R.id.menu_emptyPrizes,
				R.id.menu_missedPrize, R.id.menu_noConn, R.id.menu_new_prize })
			if (m.findItem(id).isVisible()) {
				shown = id;
				count++;
			}
		// Exactly one of the six prize items may be visible; the visible one's id is returned.
		assertEquals(1, count);
		return shown;
	}

	private static void select(Activity a, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
		Host.idle();
	}

	@Test
	public void firstStartDownloadsClubsAndAdsThenLaterStartsShowBothAtOnce() {
		UserHomeActivity home = Host.home();
		Host.idle();
		assertEquals(5, app.clubList.length);
		assertEquals("Augustiner Keller", app.clubList[0].name);
		// The stored id list starts with club id 5.
		assertEquals("5,", app.getSharedPreferences("BeerShaker", 0).getString("ClubIdList", "").substring(0, 2));
		assertEquals("Marszałkowska 5, Warszawa", new ClubOfflineDatabaseHandler(app).getClubById(2).clubAdress);
		for (int id = 1; id <= 5; id++) {
			File f = app.getFileStreamPath("ad" + id + ".png");
			// Each of the five ad files ad1.png to ad5.png must decode to a 320 px wide bitmap.
			assertEquals(320, BitmapFactory.decodeFile(f.getPath()).getWidth());
		}
		assertNotNull(home.findViewById(R.id.fragment_adview_imageButton));
		assertNotNull(home.findViewById(R.id.clubListView));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only the first start opens the sliding menu; the second start below leaves it closed.
		assertTrue(home.getSlidingMenu().isMenuShowing());

		// A later start needs no wait: the clubs and ads stored by the first download are shown at
		// once.
		UserHomeActivity again = Host.start(UserHomeActivity.class, new Intent());
		assertNotNull(again.findViewById(R.id.fragment_adview_imageButton));
		assertNotNull(again.findViewById(R.id.clubListView));
		assertFalse(again.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void badApiKeyLeavesFirstDownloadUnregistered() {
		// The wrong key is saved to prefs before home starts, so the first download sends it.
		app.apiKey = "wrong-key";
		app.savePrefs();
		UserHomeActivity home = Host.start(UserHomeActivity.class, new Intent());
		// With no condition to wait for, it idles 60 frames (about 960 ms of clock). The download
		// stays unregistered, clubList stays null and the dialog stays up.
		for (int i = 0; i < 60; i++) Host.idle();
		assertFalse(app.registered);
		assertNull(app.clubList);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(home.findViewById(R.id.clubListView));
	}

	@Test
	public void adRotatesWhenItsAnimationEndsAndOpensItsClub() throws Exception {
		UserHomeActivity home = Host.home();
		Host.idle();
		ScalableImageView ad = (ScalableImageView) home.findViewById(R.id.fragment_adview_imageButton);
		Animation first = ad.getAnimation();
		Object firstImage = ad.getDrawable();
		// At an exact width of 640, the 320x100 ad is scaled by 2. Its height becomes 100 × 2 =
		// 200, well under the 1000 px limit.
		ad.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(200, ad.getMeasuredHeight()); // 320x100 ad scaled to the width
		// Ending the animation makes the ad rotate, bringing a new animation and a new image.
		Host.endAnimation(ad);
		assertNotSame(first, ad.getAnimation());
		assertNotSame(firstImage, ad.getDrawable());

		// adId is private, so reflection reads which ad is on screen before the click.
		Field adId = AdViewFragment.class.getDeclaredField("adId");
		adId.setAccessible(true);
		Object fragment = home.getSupportFragmentManager().findFragmentById(R.id.fragment_AdContent);
		int shown = adId.getInt(fragment);
		ad.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		int index = next.getIntExtra(home.getPackageName() + ".clubIndex", -1);
		assertEquals(shown, app.clubList[index].id);
		SingleClubViewActivity club = Host.start(SingleClubViewActivity.class, next);
		assertEquals(app.clubList[index].name, club.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void mostProbableListShowsOrderAndPartyAndOpensClub() {
		UserHomeActivity home = Host.home();
		Host.idle();
		ListView l = list(home, R.id.clubListView);
		// Each club row shows its rank and name, plus a party line when it has one. Bierhaus has
		// none, so five clubs give nine texts.
		assertEquals(Arrays.asList("1. Smocza Jama", "Czwartek: jam session", "2. Pod Kuflem", "Piątek: wieczór quizowy",
				"3. Augustiner Keller", "Niedziela: Oktoberfest party", "4. Drink Bar", "Sobota: DJ Mike",
				"5. Bierhaus"), Host.texts(l));
		// Positions count rows, not texts: row 2 is the text "3. Augustiner Keller".
		tapRow(l, 2);
		assertEquals("Augustiner Keller", startedClub(home));
		tapRow(l, 0);
		assertEquals("Smocza Jama", startedClub(home));
	}

	@Test
	public void sideMenuTogglesAndItsRowsOpenTheirScreens() {
		UserHomeActivity home = Host.home();
		Host.idle();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		// The action bar's home item closes the open menu, and the menu key opens it again.
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertFalse(home.getSlidingMenu().isMenuShowing());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(home.getSlidingMenu().isMenuShowing());

		ListView rows = list(home, R.id.menuUserHomeList);
		assertEquals(Arrays.asList("Messages", "Stamps", "Invite friends", "Browse clubs", "Facebook fan page", "Help",
				"Log out"), Host.texts(rows));
		// Only rows 0 to 4 are checked. Row 2, invite, starts nothing while offline and shows a
		// dialog instead; row 4 opens the fan page through an implicit VIEW intent.
		String[] screens = { "MessageBoxActivity", "StampsActivity", null, "BrowseClubsActivity",
				"android.intent.action.VIEW https://fanpage.example/page" };
		for (int i = 0; i < screens.length; i++) {
			tapRow(list(home, R.id.menuUserHomeList), i);
			assertEquals("row " + i, screens[i], started(home));
		}
		// invite without a connection: the short no-connection dialog
		AlertDialog noConn = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(noConn.getWindow().getDecorView()).contains(app.getString(R.string.networkConn_randomPersonInfo)));

		// Once Wi-Fi is connected, the invite row starts RandomPersonActivity in "menu" mode.
		Host.wifi(true);
		tapRow(list(home, R.id.menuUserHomeList), 2);
		Intent invite = shadowOf(home).getNextStartedActivity();
		assertEquals(RandomPersonActivity.class.getName(), invite.getComponent().getClassName());
		assertEquals("menu", invite.getStringExtra(home.getPackageName() + ".mode"));
	}

	@Test
	public void logoutAsksThenClearsDataAndReturnsToLogo() {
		UserHomeActivity home = Host.home();
		Host.idle();
		// Row 6 is "Log out". Declining keeps the user registered and the screen open; confirming
		// clears the user, the clubs, the stored id list and the ad files.
		tapRow(list(home, R.id.menuUserHomeList), 6);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(app.registered);
		assertFalse(home.isFinishing());
		tapRow(list(home, R.id.menuUserHomeList), 6);
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(app.registered);
		assertNull(app.userName);
		assertNull(app.clubList);
		assertFalse(app.getSharedPreferences("BeerShaker", 0).contains("ClubIdList"));
		assertFalse(app.getFileStreamPath("ad1.png").exists());
		assertTrue(home.isFinishing());
		assertEquals("StartingLogoActivity", started(home));
	}

	@Test
	public void prizeIconFollowsStatusAndConnectionAndOpensScreens() {
		UserHomeActivity home = Host.home();
		Host.idle();
		CharSequence title = home.getSupportActionBar().getTitle();
		assertEquals("Warszawa", title.toString());
		// The title carries exactly one TypefaceSpan.
		assertEquals(1, ((Spanned) title).getSpans(0, title.length(), TypefaceSpan.class).length);

		String[] status = { "NoPrize", "Active", "Missed", "NotConfirmed", "AlreadySeen" };
		// The status and icon arrays line up by index. For example, "NotConfirmed" shows the
		// no-connection icon offline but the new-prize icon online.
		int[] offline = { R.id.menu_noConn, R.id.menu_confirmedPrize, R.id.menu_missedPrize, R.id.menu_noConn, R.id.menu_noConn };
		int[] online = { R.id.menu_emptyPrizes, R.id.menu_confirmedPrize, R.id.menu_missedPrize, R.id.menu_new_prize,
				R.id.menu_prizes };
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < status.length; i++) {
				app.prizeStatus = status[i];
				home.invalidateOptionsMenu();
				assertEquals(status[i], (pass == 0 ? offline : online)[i], prizeIcon(home));
			}
			// The first pass runs offline and then connects Wi-Fi; the second pass sends the same
			// broadcast again.
			Host.wifi(true);
		}
		// The loop ends on "AlreadySeen" while online, so the visible icon is the prizes item,
		// which opens PrizesActivity.
		select(home, prizeIcon(home));
		assertEquals("PrizesActivity", started(home));
		select(home, R.id.menu_promotionList);
		assertEquals("BrowsePromotionsActivity", started(home));
	}

	@Test
	public void broadcastsRefreshMenuAndListWhileResumed() throws Exception {
		UserHomeActivity home = Host.home();
		Host.idle();
		// The first start left the sliding menu open. Closing it here lets the later message push
		// be seen reopening it.
		home.toggle();
		assertEquals(R.id.menu_noConn, prizeIcon(home));
		Host.wifi(true); // NetworkConnection_Changed
		assertEquals(R.id.menu_emptyPrizes, prizeIcon(home));

		StubServer.start().drawPrize("piotrek1"); // PrizeUpdate
		GCMRegistrar.deliver(app);
		// The pushed message reaches the app only after deliver and runServices run the services
		// it started; idle then handles the broadcasts.
		Host.runServices();
		Host.idle();
		assertEquals(R.id.menu_new_prize, prizeIcon(home));

		Object listBefore = home.getSupportFragmentManager().findFragmentById(R.id.fragment_mostProbabilityClubList);
		StubServer.start().pushTo("piotrek1", new JSONObject().put("TAG", "dataUpdate")); // ClubsPropabilityUpdate
		GCMRegistrar.deliver(app);
		Host.runServices();
		Host.idle();
		// A club data push replaces the list fragment rather than updating it in place.
		assertNotSame(listBefore, home.getSupportFragmentManager().findFragmentById(R.id.fragment_mostProbabilityClubList));

		assertFalse(home.getSlidingMenu().isMenuShowing());
		StubServer.start().pushTo("piotrek1", new JSONObject().put("TAG", "messageFromUser").put("UserName", "Marek")
				.put("UserLogin", "marek77").put("UserFbId", "").put("MessageContent", "Cześć")
				.put("Time", Long.toString(System.currentTimeMillis()))); // MessageFromUser
		GCMRegistrar.deliver(app);
		Host.runServices();
		Host.idle();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		View mailbox = list(home, R.id.menuUserHomeList).getChildAt(0);
		// The message push marks the first menu row as new and gives it the new-mail icon.
		assertEquals("[Messages (new)]", Host.texts(mailbox).toString());
		assertEquals(R.drawable.ic_action_mail_box_new,
				shadowOf(((ImageView) mailbox.findViewById(R.id.menuRowIcon)).getDrawable()).getCreatedFromResId());
	}

	/** The first club download ends after the user left home: Home (stopped), then Back (gone). */
	@Test
	public void firstDownloadEndingAfterHomeIsLeftKeepsTheApp() {
		ShadowChoreographer.setPaused(true);
		ActivityController<UserHomeActivity> c;
		// Holding the server's monitor keeps the first download from finishing while the screen is
		// created, paused and stopped.
		synchronized (StubServer.start()) { // the server answers once the screen is stopped
			// Built directly rather than through Host.start, so Host never closes this screen; the
			// test destroys it itself.
			c = Robolectric.buildActivity(UserHomeActivity.class, new Intent()).setup();
			Host.idle();
			c.pause().stop();
		}
		assertTrue(Host.waitFor(() -> app.registered));
		c.restart().resume();
		Host.idle();
		assertNotNull(c.get().findViewById(R.id.fragment_adview_imageButton));
		assertNotNull(c.get().findViewById(R.id.clubListView));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		c.pause().stop().destroy();

		// The second round repeats the download, but the screen is finished and destroyed before
		// the server can answer. The app must still end up registered.
		app.registered = false;
		synchronized (StubServer.start()) {
			c = Robolectric.buildActivity(UserHomeActivity.class, new Intent()).setup();
			Host.idle();
			c.get().finish();
			c.pause().stop().destroy();
		}
		assertTrue(Host.waitFor(() -> app.registered));
	}
}
