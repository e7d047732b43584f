/*
 * Robolectric tests of the prize flow, plus static helpers that PeopleTest reuses. Each test
 * resets StubServer and signs in; home() brings wifi up and runs the services the reconnect
 * starts, drawPrize() has the server draw offers and delivers the push, and activePrize() chains
 * home, draw, the offer list and a confirm. Tests then check app.prizeStatus and app.userPrize,
 * the screens PrizesActivity starts, the post recorded in GraphApi.posts, and that a reply
 * arriving after its screen closed does not crash.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.easy.facebook.android.apicall.GraphApi;
import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.activities.PrizesActivity;
import com.renbevel.beershaker.activities.RandomPersonActivity;
import com.renbevel.beershaker.activities.RealizePrizeActivity;
import com.renbevel.beershaker.activities.SingleClubViewActivity;
import com.renbevel.beershaker.activities.WhoElseWonActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.utils.ServerTransfer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrizesTest {

	@Before
	public void signIn() {
		StubServer.start().reset();
		Host.signIn("piotrek1", "haslo123");
	}

	/** Selects an item of the activity's real options menu (it must be visible). */
	static void select(Activity a, int id) {
		// A fresh menu is inflated and prepared by the activity as the framework would, so an item
		// hidden in onPreparePanel fails the visibility check instead of being clicked.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertTrue("menu item shown", item.isVisible());
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		Host.idle();
	}

	static UserHomeActivity home() {
		UserHomeActivity home = Host.home();
		Host.wifi(true);
		Host.runServices(); // the day's update the reconnect starts
		return home;
	}

	static String drawPrize() {
		// The returned token is the one a confirm request must send back.
		String token = StubServer.start().drawPrize("piotrek1");
		GCMRegistrar.deliver(Host.app());
		Host.runServices();
		return token;
	}

	static PrizesActivity open(UserHomeActivity home, int menuId) {
		select(home, menuId);
		return (PrizesActivity) Host.follow(home);
	}

	/**
	 * Waits for exactly count laid-out rows, not at least count.
	 */
	static ListView rows(final Activity a, final int count) {
		assertTrue(Host.waitFor(() -> ((ListView) a.findViewById(R.id.prizeListView)).getChildCount() == count));
		return (ListView) a.findViewById(R.id.prizeListView);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		Host.idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks the positive button of the latest dialog shown anywhere, so call it right after the
	 * dialog opens.
	 */
	static void yes() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * The realize button exists only on the active-prize screen, not on the offer list, so its
	 * presence tells which screen the activity shows.
	 */
	static PrizesActivity prizeScreen(final Activity a) {
		assertTrue(Host.waitFor(() -> a.findViewById(R.id.Prize_RealizePrize) != null));
		return (PrizesActivity) a;
	}

	/** Home, a drawn prize confirmed at the given row (0 Smocza Jama, 1 Pod Kuflem, 2 Augustiner). */
	static PrizesActivity activePrize(int row) {
		return activePrize(home(), row);
	}

	/**
	 * row picks among the three offers drawPrize lists; confirming starts a new PrizesActivity,
	 * awaited from the list.
	 */
	static PrizesActivity activePrize(UserHomeActivity home, int row) {
		drawPrize();
		PrizesActivity list = open(home, R.id.menu_new_prize);
		click(rows(list, 3).getChildAt(row), R.id.Prize_ConfirmPrize);
		yes();
		return prizeScreen(Host.awaitNext(list));
	}

	/** Waits until the server requests sent so far (run one at a time) have delivered their replies. */
	static void replies() {
		// SERIAL_EXECUTOR runs its tasks one at a time in order, so the marker runs only after the
		// tasks submitted before it; idle then runs the callbacks they posted.
		final boolean[] done = {false};
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
		assertTrue(Host.waitFor(() -> done[0]));
		Host.idle();
	}

	static String text(Activity a) {
		return Host.texts(a.getWindow().getDecorView()).toString();
	}

	@Test
	public void activeTabShowsEmptyImageThenOfferThenServersActivePrize() throws Exception {
		BeerShakerApp app = Host.app();
		UserHomeActivity home = home();
		final PrizesActivity empty = open(home, R.id.menu_emptyPrizes);
		final View info = empty.findViewById(R.id.Prize_infoView);
		assertTrue(Host.waitFor(() -> info.isShown()));
		// With no prize the info view shows the empty-prizes image.
		assertEquals(R.drawable.brak_nagrod, shadowOf(info.getBackground()).getCreatedFromResId());

		String token = drawPrize();
		// Drawing sets NotConfirmed, and opening the offer list turns it into AlreadySeen.
		assertEquals("NotConfirmed", app.prizeStatus);
		PrizesActivity offer = open(home, R.id.menu_new_prize);
		assertEquals("AlreadySeen", app.prizeStatus);
		rows(offer, 3);
		assertTrue(text(offer).contains("Nagroda: Dwa piwa w cenie jednego, Klub: Pod Kuflem"));

		// The prize is confirmed from the user's other device: the list call answers Mode Active.
		ServerTransfer.SendHttpPostWithHeader(app, app.userName, app.apiKey, app.getString(R.string.URL_confirmPrize),
				new JSONObject().put("TAG", "confirmPrize").put("PrizeId", 101).put("Token", token));
		// After the confirm sent outside the app, the list request answers Active, so
		// PrizesActivity starts the prize screen and fills app.userPrize.
		PrizesActivity again = open(home, R.id.menu_prizes);
		prizeScreen(Host.awaitNext(again));
		assertEquals("Active", app.prizeStatus);
		assertEquals(1, app.userPrize.clubId);
		assertEquals("pk101", app.userPrize.pass);
		assertEquals("Dwa piwa w cenie jednego", app.userPrize.prizeString);
	}

	@Test
	public void confirmStoresActivePrizeAndSharesOnFacebook() {
		BeerShakerApp app = Host.app();
		// With a Facebook id set and saved, confirming asks through the Facebook message and then
		// runs FacebookShare.
		app.fbId = "100000000000001";
		app.savePrefs();
		// GraphApi.posts records each post; clearing it makes index 0 this test's post.
		GraphApi.posts.clear();
		UserHomeActivity home = home();
		drawPrize();
		PrizesActivity list = open(home, R.id.menu_new_prize);
		click(rows(list, 3).getChildAt(1), R.id.Prize_ConfirmPrize);
		assertEquals(app.getString(R.string.Prize_ConfirmingFB), shadowOf(dialog()).getMessage());
		yes();
		final Activity share = Host.awaitNext(list);
		assertTrue(share instanceof FacebookShare);
		assertTrue(Host.waitFor(() -> share.isFinishing()));
		assertEquals("Piotr Nowak wygrał dziś DoubleBeer w klubie Pod Kuflem dzięki aplikacji BeerShaker",
				GraphApi.posts.get(0).message);
		assertEquals("Active", app.prizeStatus);
		assertEquals("pk101", app.userPrize.pass);
		// Back from sharing, the screen rebuilds on the active prize.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
		assertTrue(text(prizeScreen(Host.awaitNext(list))).contains("Club:Pod Kuflem"));
	}

	@Test
	public void confirmTooLateShowsAlertAndReloads() {
		UserHomeActivity home = home();
		drawPrize();
		PrizesActivity list = open(home, R.id.menu_new_prize);
		View row = rows(list, 3).getChildAt(0);
		// The offer expires on the server after its rows are shown, so the confirm arrives too
		// late.
		StubServer.start().expireOffer("piotrek1");
		click(row, R.id.Prize_ConfirmPrize);
		yes();
		final View info = list.findViewById(R.id.Prize_infoView);
		assertTrue(Host.waitFor(() -> info.isShown()));
		assertEquals(R.drawable.brak_nagrod, shadowOf(info.getBackground()).getCreatedFromResId());
		// The alert stays up over the screen reloaded in place.
		assertEquals("Too late", String.valueOf(shadowOf(dialog()).getTitle()));
		assertTrue(dialog().isShowing() && !list.isDestroyed());
	}

	@Test
	public void rejectReloadsWithoutThePrize() {
		UserHomeActivity home = home();
		drawPrize();
		PrizesActivity list = open(home, R.id.menu_new_prize);
		click(rows(list, 3).getChildAt(0), R.id.Prize_RejectPrize);
		// Rejecting starts a new PrizesActivity listing the two remaining offers.
		PrizesActivity again = (PrizesActivity) Host.awaitNext(list);
		rows(again, 2);
		assertFalse(text(again).contains("Podwójne piwo"));
		assertTrue(text(again).contains("Dwa piwa w cenie jednego"));
	}

	@Test
	public void prizeFragmentShowsPrizeSharesAndOpensItsScreens() {
		GraphApi.posts.clear();
		PrizesActivity prize = activePrize(1);
		assertTrue(text(prize).contains("Voucher:Dwa piwa w cenie jednego, Club:Pod Kuflem"));
		click(prize.getWindow().getDecorView(), R.id.Prize_ClubButton);
		Intent info = shadowOf(prize).getNextStartedActivity();
		assertEquals(SingleClubViewActivity.class.getName(), info.getComponent().getClassName());
		// The club view receives the club's index in the app's club list, not its id, under a
		// package-prefixed extra.
		assertEquals(Host.app().getClubIndexById(1), info.getIntExtra(prize.getPackageName() + ".clubIndex", -1));

		click(prize.getWindow().getDecorView(), R.id.Prize_SharePrize);
		final Activity share = Host.follow(prize);
		assertTrue(share instanceof FacebookShare && Host.waitFor(() -> share.isFinishing()));
		assertTrue(GraphApi.posts.get(0).message.contains("wygrał dziś DoubleBeer w klubie Pod Kuflem"));

		// A double beer prize offers drawing a person to invite.
		click(prize.getWindow().getDecorView(), R.id.Prize_DrawRandomPerson);
		Intent draw = shadowOf(prize).getNextStartedActivity();
		assertEquals(RandomPersonActivity.class.getName(), draw.getComponent().getClassName());
		// The draw screen gets mode "prize" under a package-prefixed extra.
		assertEquals("prize", draw.getStringExtra(prize.getPackageName() + ".mode"));
		click(prize.getWindow().getDecorView(), R.id.Prize_WhoElse);
		assertEquals(WhoElseWonActivity.class.getName(), shadowOf(prize).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void realizeStoresCodeResetsPrizeAndGoesHome() {
		BeerShakerApp app = Host.app();
		PrizesActivity prize = activePrize(1);
		click(prize.getWindow().getDecorView(), R.id.Prize_RealizePrize);
		RealizePrizeActivity realize = (RealizePrizeActivity) Host.follow(prize);
		assertTrue(text(realize).contains("Voucher: Dwa piwa w cenie jednego, Club: Pod Kuflem, Expiry: "
				+ app.userPrize.date + ", Token: pk101"));
		// The code dialog's view is an EditText; confirming stores the code and ends the prize in
		// the app.
		realize.enterCodeClicked(null);
		((EditText) shadowOf(dialog()).getView()).setText("B4R");
		yes();
		// Codes are reloaded before checking that B4R is among them.
		app.loadCodes();
		assertTrue(app.codesPrizes.contains("B4R"));
		assertEquals("NoPrize", app.prizeStatus);
		assertEquals("NoPrize", app.userPrize.status);
		assertTrue(realize.isFinishing());
		UserHomeActivity home = (UserHomeActivity) Host.follow(realize);

		// The code reaches the server with the stamps screen's getStamps; then the prize is over there too.
		((ListView) home.getSlidingMenu().findViewById(R.id.menuUserHomeList)).performItemClick(null, 1, 1);
		Host.follow(home);
		assertTrue(Host.waitFor(() -> !StubServer.start().user("piotrek1").has("ActivePrize")));
		final View info = open(home, R.id.menu_emptyPrizes).findViewById(R.id.Prize_infoView);
		assertTrue(Host.waitFor(() -> info.isShown()));
	}

	@Test
	public void historyTabListsEventsWithDateTimeAndCount() {
		PrizesActivity prizes = open(home(), R.id.menu_emptyPrizes);
		final View info = prizes.findViewById(R.id.Prize_infoView);
		assertTrue(Host.waitFor(() -> info.isShown()));
		prizes.findViewById(R.id.tabHistory).performClick();
		// The server's history holds two events, listed in time order with date, time and text;
		// the first row shows the new-prizes icon.
		assertTrue(Host.waitFor(() -> ((ListView) prizes.findViewById(R.id.historyListView)).getChildCount() == 2));
		ListView history = (ListView) prizes.findViewById(R.id.historyListView);
		assertEquals("[2014-06-01 18:00, Dodano nowe nagrody (2)]", Host.texts(history.getChildAt(0)).toString());
		assertEquals("[2014-06-01 18:05, Zdobyłeś nagrodę]", Host.texts(history.getChildAt(1)).toString());
		View photo = history.getChildAt(0).findViewById(R.id.typePhoto);
		assertEquals(R.drawable.widget_nowa, shadowOf(photo.getBackground()).getCreatedFromResId());
	}

	/** The history's reply comes after its screen is gone: it must not crash. */
	@Test
	public void historyReplyAfterTheScreenClosed() {
		home();
		// Built directly so the test owns its lifecycle; the history request starts when the tab's
		// fragment commits, hence executePendingTransactions before the screen is destroyed.
		ActivityController<PrizesActivity> screen = Robolectric.buildActivity(PrizesActivity.class).setup();
		final View info = screen.get().findViewById(R.id.Prize_infoView);
		assertTrue(Host.waitFor(() -> info.isShown()));
		screen.get().findViewById(R.id.tabHistory).performClick();
		screen.get().getSupportFragmentManager().executePendingTransactions();
		screen.pause().stop().destroy();
		// Lets that request finish and run its callback after destruction; the test passes if
		// nothing throws.
		replies();
	}
}
