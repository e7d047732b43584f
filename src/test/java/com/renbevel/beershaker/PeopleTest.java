/*
 * Robolectric tests of the person screens reached from a prize and from the home menu: the list of
 * other winners, a random person drawn for chatting, and a random person invited for a prize. Each
 * test resets StubServer and signs in as piotrek1, then reuses PrizesTest helpers to reach the
 * home screen or an active prize. page() waits for a shown person page and returns all its texts,
 * and shown() idles and reads a container's fragment, which the tests use to check that a
 * conversation opened for the right login.
 */
package com.renbevel.beershaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renbevel.beershaker.activities.PrizesActivity;
import com.renbevel.beershaker.activities.RandomPersonActivity;
import com.renbevel.beershaker.activities.SinglePersonActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.activities.WhoElseWonActivity;
import com.renbevel.beershaker.fragments.SingleConversationFragment;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

	@Before
	public void signIn() {
		StubServer.start().reset();
		Host.signIn("piotrek1", "haslo123");
	}

	/** The texts of the activity once its person page shows. */
	private static String page(final Activity a) {
		// The page counts as loaded once the window's texts contain "urodzon", which every person
		// line these tests expect carries.
		assertTrue(Host.waitFor(() -> PrizesTest.text(a).contains("urodzon")));
		return PrizesTest.text(a);
	}

	private static Fragment shown(FragmentActivity a, int container) {
		Host.idle();
		return a.getSupportFragmentManager().findFragmentById(container);
	}

	@Test
	public void whoElseWonListsWinnersShowsPageAndLeadsToConversation() {
		// Confirms the offer in row 1, so the prize screen offers the who-else and draw buttons.
		PrizesActivity prize = PrizesTest.activePrize(1);
		PrizesTest.click(prize.getWindow().getDecorView(), R.id.Prize_WhoElse);
		final WhoElseWonActivity who = (WhoElseWonActivity) Host.follow(prize);
		assertTrue(Host.waitFor(() -> ((ListView) who.findViewById(R.id.whoElseListView)).getChildCount() == 1));
		ListView list = (ListView) who.findViewById(R.id.whoElseListView);
		assertEquals("[Marek Zieliński]", Host.texts(list.getChildAt(0)).toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Back before the page's reply comes: the late reply must not crash the list shown again.
		who.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first click's page request is answered only after Back, so the late reply reaches
		// the list shown again, which must still have its one row.
		PrizesTest.replies();
		assertTrue(Host.waitFor(() -> ((ListView) who.findViewById(R.id.whoElseListView)).getChildCount() == 1));
		list = (ListView) who.findViewById(R.id.whoElseListView);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(page(who).contains("Marek Zieliński, urodzony: 1988-11-2, skąd: Kraków"));
		// Create-message from the options menu replaces the page with a conversation for the
		// person shown.
		PrizesTest.select(who, R.id.menu_createMessage);
		Fragment chat = shown(who, R.id.fragment_whoElseView);
		assertTrue(chat instanceof SingleConversationFragment);
		assertEquals("marek77", chat.getArguments().getString("UserLogin"));
	}

	@Test
	public void randomPersonFromMenuShowsPageDrawsAgainAndInvites() {
		UserHomeActivity home = PrizesTest.home();
		ListView menu = (ListView) home.findViewById(R.id.menuUserHomeList);
		String invite = home.getString(R.string.menu_invite);
		// Clicks every menu row whose texts contain the invite label; one row is expected.
		for (int i = 0; i < menu.getChildCount(); i++)
			if (Host.texts(menu.getChildAt(i)).contains(invite)) menu.performItemClick(menu.getChildAt(i), i, i);
		RandomPersonActivity first = (RandomPersonActivity) Host.follow(home);
		String text = page(first);
		// The draw picks between the two other users, so either person line passes.
		assertTrue(text, text.contains("Marek Zieliński, urodzony: 1988-11-2, skąd: Kraków")
				|| text.contains("Jan Kowalski, urodzony: 05/17/1990, skąd: Warszawa"));
		ViewGroup buttons = (ViewGroup) first.findViewById(R.id.PersonPage_RandomButtons);
		assertTrue(Host.waitFor(() -> buttons.isShown()));

		// Button 1 draws again: a new RandomPersonActivity starts and the first one finishes.
		buttons.getChildAt(1).performClick();
		RandomPersonActivity again = (RandomPersonActivity) Host.follow(first);
		assertTrue(first.isFinishing());
		// The login expected in the conversation is derived from which person the second draw
		// showed.
		String name = page(again).contains("Marek") ? "marek77" : "jan.kowalski";
		final ViewGroup buttons2 = (ViewGroup) again.findViewById(R.id.PersonPage_RandomButtons);
		assertTrue(Host.waitFor(() -> buttons2.isShown()));
		// Button 0 here opens a conversation with the drawn person.
		buttons2.getChildAt(0).performClick();
		Fragment chat = shown(again, R.id.fragment_randomPersonView);
		assertTrue(chat instanceof SingleConversationFragment);
		assertEquals(name, chat.getArguments().getString("UserLogin"));
	}

	@Test
	public void invitingTheDrawnPersonForThePrizeShowsTheirPage() {
		PrizesActivity prize = PrizesTest.activePrize(1);
		PrizesTest.click(prize.getWindow().getDecorView(), R.id.Prize_DrawRandomPerson);
		RandomPersonActivity random = (RandomPersonActivity) Host.follow(prize);
		String name = page(random).contains("Marek") ? "Marek Zieliński" : "Jan Kowalski";
		ViewGroup buttons = (ViewGroup) random.findViewById(R.id.PersonPage_RandomButtons);
		assertTrue(Host.waitFor(() -> buttons.isShown()));
		// With wifi off the invite only shows the network alert; with wifi on the same button
		// invites and returns to the prize screen naming the invited person.
		Host.wifi(false);
		buttons.getChildAt(0).performClick();
		assertEquals(random.getString(R.string.networkConn_invitePerson),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Host.wifi(true);
		buttons.getChildAt(0).performClick();
		PrizesActivity invitedFor = PrizesTest.prizeScreen(Host.awaitNext(random));
		View invited = invitedFor.findViewById(R.id.invitedPersonName_TextView);
		assertEquals("zaproszono: " + name, ((android.widget.TextView) invited).getText().toString());
		// The invited name is clickable and opens that person's page.
		invited.performClick();
		SinglePersonActivity person = (SinglePersonActivity) Host.follow(invitedFor);
		assertTrue(page(person).contains(name + ", urodzon"));
	}
}
