/*
 * Robolectric tests of messaging, where other users post messages through ServerTransfer to
 * StubServer and receive() hands this device the pushes queued in GCMRegistrar. The tests then
 * check the mailbox list, an open conversation, the message database, app.isNewMessage and the
 * posted notification. Each test starts from a reset StubServer and an emptied push queue, then
 * either signs in as piotrek1 or registers a new user. The helpers share the app and home fields,
 * so openMailbox() needs signIn() or register() to have set home first. Most checks poll with
 * Host.waitFor because adapters, photos and server replies arrive later.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.android.gcm.GCMRegistrar;
import com.renbevel.beershaker.activities.MessageBoxActivity;
import com.renbevel.beershaker.activities.RegisterActivity;
import com.renbevel.beershaker.activities.UserHomeActivity;
import com.renbevel.beershaker.fragments.PersonPageViewFragment;
import com.renbevel.beershaker.utils.BeerShakerMessage;
import com.renbevel.beershaker.utils.MessageDatabaseHandler;
import com.renbevel.beershaker.utils.ServerTransfer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Display name the server reports for login marek77, matched in mailbox rows, in the stored
	 * contactPersonName and in conversationIntent().
	 */
	private static final String MAREK = "Marek Zieliński";

	private BeerShakerApp app;
	/**
	 * Set only by signIn() and register(); openMailbox() reads its sliding menu.
	 */
	private UserHomeActivity home;

	@Before
	public void server() throws Exception {
		// Reset first so users, messages and drawn prizes from an earlier test do not leak into
		// this one.
		StubServer.start().reset();
		app = Host.app();
		// Pushes that earlier test classes left for other devices (an invitation for marek77).
		queued().clear();
	}

	@Test
	public void mailboxListsConversationsWithWelcomeMessage() throws Exception {
		register("ola1988");
		send("marek77", "key-marek77", "ola1988", "Cześć Ola!");
		send("jan.kowalski", "key-jan", "ola1988", "Hej, tu Jan");
		receive();

		MessageBoxActivity box = openMailbox();
		final ListView rows = list(box);
		// Two sent conversations plus the welcome message registration adds; rows come newest
		// first, so jan.kowalski's (sent last) leads and the welcome row ends the list.
		assertEquals(3, rows.getChildCount());
		assertEquals("[Jan Kowalski, Hej, tu Jan, " + MAREK + ", Cześć Ola!, BeerShaker Team, "
				+ app.getString(R.string.welcomeMessageFromTeam) + "]", Host.texts(rows).toString());
		// After receive() every row is unread, which shows as a non-null row background; a read
		// row has none, as openingConversationReadsItInTimeOrder checks.
		for (int i = 0; i < 3; i++)
			assertNotNull("unread mark", rows.getChildAt(i).getBackground());
		// Row 0's photo is downloaded later; a BitmapDrawable whose resource id is -1 was not
		// built from a resource, so the download has replaced the placeholder.
		assertTrue("Facebook photo", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return photo(rows, 0).getDrawable() instanceof BitmapDrawable
						&& shadowOf(photo(rows, 0).getDrawable()).getCreatedFromResId() == -1;
			}
		}));
		// Row 1 keeps the basic profile icon and the welcome row shows the launcher icon.
		assertEquals(R.drawable.ic_basic_profile_icon, shadowOf(photo(rows, 1).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_launcher, shadowOf(photo(rows, 2).getDrawable()).getCreatedFromResId());

		// Long-clicking row 1 and confirming deletes that conversation from the database at once;
		// the list only refreshes later, hence the wait for two rows.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
		positive(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, new MessageDatabaseHandler(app).getSingleConversation("marek77").size());
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 2 && !Host.texts(rows).contains(MAREK);
			}
		}));
	}

	@Test
	public void openingConversationReadsItInTimeOrder() throws Exception {
		signIn();
		send("marek77", "key-marek77", "piotrek1", "Pierwsza");
		send("marek77", "key-marek77", "piotrek1", "Druga");
		send("jan.kowalski", "key-jan", "piotrek1", "Hej");
		receive();
		// Set as soon as any unread message is stored.
		assertTrue(app.isNewMessage);

		MessageBoxActivity box = openMailbox();
		ListView conversation = openConversation(box, MAREK, 2);
		List<String> texts = Host.texts(conversation);
		// Both texts must be present and oldest first, so the conversation is ordered by time, not
		// by row order in the mailbox.
		assertTrue(texts.toString(), texts.indexOf("Pierwsza") >= 0 && texts.indexOf("Pierwsza") < texts.indexOf("Druga"));
		for (BeerShakerMessage m : new MessageDatabaseHandler(app).getSingleConversation("marek77"))
			assertEquals("read", m.status);
		// The flag stays true while another conversation still has unread messages.
		assertTrue("Jan's message is still unread", app.isNewMessage);

		// The options menu puts a person page into the conversation container; its texts show the
		// city the server holds for marek77.
		StampsTest.select(box, R.id.menu_showUserInfo);
		assertTrue(box.getSupportFragmentManager().findFragmentById(R.id.fragment_conversationView) instanceof PersonPageViewFragment);
		final View page = box.findViewById(R.id.fragment_conversationView);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Host.texts(page).toString().contains("Kraków");
			}
		}));

		// First Back leaves the person page for the conversation, the second returns to the list;
		// the wait checks the input box is gone and both rows are back.
		back(box);
		back(box);
		final MessageBoxActivity mailbox = box;
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mailbox.findViewById(R.id.singleConversationEditText) == null && list(mailbox).getChildCount() == 2;
			}
		}));
		// Row 1 is marek77's conversation, now read, so it has no background.
		assertNull("read row has no unread mark", list(box).getChildAt(1).getBackground());
		openConversation(box, "Jan Kowalski", 1);
		// Reading the last unread conversation clears the flag.
		assertFalse(app.isNewMessage);
	}

	@Test
	public void sentMessageIsStoredShownAndPushedToReceiver() throws Exception {
		signIn();
		MessageBoxActivity box = Host.start(MessageBoxActivity.class, conversationIntent());
		ListView conversation = conversationList(box);
		EditText text = (EditText) box.findViewById(R.id.singleConversationEditText);
		View sendButton = box.findViewById(R.id.singleConversationButton);

		// An empty text sends nothing and adds nothing to the adapter.
		sendButton.performClick();
		assertEquals(0, conversation.getAdapter().getCount());

		text.setText("Idziemy na piwo?");
		sendButton.performClick();
		// The message is added before the server answers, and the input is cleared.
		assertEquals("shown at once", 1, conversation.getAdapter().getCount());
		assertEquals("", text.getText().toString());
		BeerShakerMessage stored = new MessageDatabaseHandler(app).getLastMessageByUser("marek77");
		// Stored as a sent message already marked read; its time must equal the Time the server
		// stored, so one timestamp goes to both.
		assertEquals("sended", stored.type);
		assertEquals("read", stored.status);
		assertEquals("Idziemy na piwo?", stored.content);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.start().messages("marek77").size() == 1;
			}
		}));
		JSONObject onServer = StubServer.start().messages("marek77").get(0);
		assertEquals("piotrek1", onServer.getString("From"));
		assertEquals(stored.time, onServer.getString("Time"));
		// The server pushes once to marek77's registration id; the push JSON carries the message
		// tag, sender login and content.
		List<String> pushes = queued().get("reg-marek77");
		assertEquals(1, pushes.size());
		JSONObject push = new JSONObject(pushes.get(0));
		assertEquals(app.getString(R.string.TAG_messageFromUser), push.getString("TAG"));
		assertEquals("piotrek1", push.getString("UserLogin"));
		assertEquals("Idziemy na piwo?", push.getString("MessageContent"));

		// With wifi off the send shows the network alert, keeps the typed text and stores nothing
		// new locally or on the server.
		Host.wifi(false);
		text.setText("Halo?");
		sendButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.networkConn_sendMessage), shadowOf(dialog).getMessage().toString());
		assertEquals("Halo?", text.getText().toString());
		assertEquals(1, new MessageDatabaseHandler(app).getSingleConversation("marek77").size());
		assertEquals(1, StubServer.start().messages("marek77").size());
	}

	@Test
	public void pushedMessageIsStoredNotifiedAndShownInOpenConversation() throws Exception {
		signIn();
		send("marek77", "key-marek77", "piotrek1", "Jesteś w klubie?");
		receive();
		// A pushed message is stored as received and unread, with the sender's display name.
		BeerShakerMessage received = new MessageDatabaseHandler(app).getLastMessageByUser("marek77");
		assertEquals("received", received.type);
		assertEquals("unread", received.status);
		assertEquals(MAREK, received.contactPersonName);
		assertTrue(app.isNewMessage);
		Notification note = notification();
		assertEquals(app.getString(R.string.notification_newMessage_title), shadowOf(note).getContentTitle());
		// The notification's intent opens MessageBoxActivity straight on the sender's
		// conversation, so it is passed to Host.start unchanged.
		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MessageBoxActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("OpenSingleConversation", open.getAction());
		assertEquals("marek77", open.getStringExtra("UserLogin"));

		// Opening the conversation reads its one message and clears isNewMessage.
		MessageBoxActivity box = Host.start(MessageBoxActivity.class, open);
		ListView conversation = conversationList(box);
		assertEquals(1, conversation.getAdapter().getCount());
		assertFalse(app.isNewMessage);

		// An invitation from marek77 lands in the open conversation: it is shown at once, stored
		// read and leaves the flag false, while its own notification still appears.
		JSONObject invite = new JSONObject().put("TAG", "invitePersonForPrize").put("InvitedPersonLogin", "piotrek1");
		ServerTransfer.SendHttpPostWithHeader(app, "marek77", "key-marek77",
				app.getString(R.string.URL_invitePersonForPrize), invite);
		receive();
		assertEquals("shown at once", 2, conversation.getAdapter().getCount());
		assertEquals("read", new MessageDatabaseHandler(app).getLastMessageByUser("marek77").status);
		assertFalse(app.isNewMessage);
		assertEquals(app.getString(R.string.notification_invitation_title), shadowOf(notification()).getContentTitle());

		// A message from someone else is not added to this conversation and stays unread.
		send("jan.kowalski", "key-jan", "piotrek1", "Hej");
		receive();
		assertEquals(2, conversation.getAdapter().getCount());
		assertEquals("unread", new MessageDatabaseHandler(app).getLastMessageByUser("jan.kowalski").status);
		assertTrue(app.isNewMessage);
		// Its notification opens Jan's conversation, not the one the earlier notification opened.
		assertEquals("jan.kowalski", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("UserLogin"));
	}

	/** The screen turns on a person page opened from a conversation: Back still steps back one page at a time. */
	@Test
	public void turnedPersonPageStepsBackThroughConversationToList() throws Exception {
		signIn();
		// Frame callbacks stay paused for the rest of this test.
		ShadowChoreographer.setPaused(true);
		ActivityController<MessageBoxActivity> c = Robolectric.buildActivity(MessageBoxActivity.class, conversationIntent()).setup();
		conversationList(c.get());
		StampsTest.select(c.get(), R.id.menu_showUserInfo);
		Bundle state = new Bundle();
		// Saving state and destroying the first instance reproduces the turn; setup(state)
		// rebuilds the activity from that bundle with the person page restored.
		c.saveInstanceState(state).pause().stop().destroy();
		c = Robolectric.buildActivity(MessageBoxActivity.class, conversationIntent()).setup(state);
		MessageBoxActivity box = c.get();
		Host.idle();
		assertTrue(box.getSupportFragmentManager().findFragmentById(R.id.fragment_conversationView) instanceof PersonPageViewFragment);
		// Back order is person page, conversation, list, and only the third Back finishes the
		// activity.
		back(box);
		conversationList(box);
		back(box);
		assertTrue(Host.waitFor(() -> box.findViewById(R.id.singleConversationEditText) == null && list(box) != null));
		assertFalse(box.isFinishing());
		back(box);
		assertTrue(box.isFinishing());
		c.pause().stop().destroy();
	}

	// ---------------------------------------------------------------- helpers

	private void signIn() {
		// Sign in before reading home, then bring wifi up so later sends and server calls have a
		// connection.
		Host.signIn("piotrek1", "haslo123");
		home = Host.home();
		Host.wifi(true);
	}

	/** A new user registers as RegisterActivity asks (names, birth date, city) and reaches home. */
	private void register(String login) {
		// RegisterActivity needs a GCM id: register queues it, runServices lets the registration
		// finish, and the id is copied into the app before the activity starts.
		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		Host.runServices();
		app.regID = GCMRegistrar.getRegistrationId(app);
		app.userName = login;
		app.userPassword = "haslo456";
		final RegisterActivity reg = Host.start(RegisterActivity.class, new Intent());
		// The city spinner fills from a server reply; registering before that would have no city
		// to send.
		assertTrue("cities", Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) reg.findViewById(R.id.citySpinner)).getAdapter().getCount() > 0;
			}
		}));
		((EditText) reg.findViewById(R.id.firstNameEditText)).setText("Ola");
		((EditText) reg.findViewById(R.id.lastNameEditText)).setText("Lis");
		// The birth date goes straight into the app, not through a view.
		app.userDateOfBirth = "1995-5-5";
		reg.registerClicked(null);
		// Registration moves to home first; app.registered turns true only after that, so it is
		// waited for.
		home = (UserHomeActivity) Host.awaitNext(reg);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.registered;
			}
		}));
		Host.wifi(true);
	}

	/** The other user's app sends through the server's HTTP API. */
	private void send(String from, String apiKey, String to, String content) throws Exception {
		// Time is the current epoch milliseconds as a string; a reply Status of 1 means the server
		// accepted the message.
		JSONObject json = new JSONObject().put("TAG", app.getString(R.string.TAG_sendMessageToUser))
				.put("ReceiverLogin", to).put("Content", content).put("Time", Long.toString(System.currentTimeMillis()));
		JSONObject reply = ServerTransfer.SendHttpPostWithHeader(app, from, apiKey,
				app.getString(R.string.URL_sendMessageToUser), json);
		assertEquals(1, reply.getInt("Status"));
	}

	/** This device receives the pushes the server queued for it. */
	private static void receive() {
		// deliver hands the app this device's queued pushes, runServices runs the service that
		// stores them and posts notifications, and idle runs the UI work they posted; assertions
		// before all three would see nothing.
		GCMRegistrar.deliver(Host.app());
		Host.runServices();
		Host.idle();
	}

	/** Pushes waiting in the GCM stand-in, by device (registration id). */
	@SuppressWarnings("unchecked")
	private static Map<String, List<String>> queued() throws Exception {
		// QUEUE is a private static field, so it is read by reflection; get(null) returns the
		// static map itself, and clearing it empties the real queue.
		Field f = GCMRegistrar.class.getDeclaredField("QUEUE");
		f.setAccessible(true);
		return (Map<String, List<String>>) f.get(null);
	}

	/**
	 * Item 0 of the sliding menu opens the mailbox; waiting for at least one laid-out row lets
	 * callers read the list at once.
	 */
	private MessageBoxActivity openMailbox() {
		ListView menu = (ListView) home.getSlidingMenu().findViewById(R.id.menuUserHomeList);
		menu.performItemClick(null, 0, 0);
		final MessageBoxActivity box = (MessageBoxActivity) Host.follow(home);
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(box).getChildCount() > 0;
			}
		}));
		return box;
	}

	/**
	 * Clicks the last visible row whose texts contain name, then checks the conversation holds
	 * count messages.
	 */
	private static ListView openConversation(MessageBoxActivity box, String name, int count) {
		ListView rows = list(box);
		int position = -1;
		for (int i = 0; i < rows.getChildCount(); i++)
			if (Host.texts(rows.getChildAt(i)).contains(name)) position = i;
		rows.performItemClick(rows.getChildAt(position), position, position);
		ListView conversation = conversationList(box);
		assertEquals(count, conversation.getAdapter().getCount());
		return conversation;
	}

	/**
	 * The conversation reuses the conversationListView id, so it counts as shown once its edit
	 * text exists and every adapter item has a laid-out child.
	 */
	private static ListView conversationList(final MessageBoxActivity box) {
		assertTrue(Host.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return box.findViewById(R.id.singleConversationEditText) != null
						&& list(box).getChildCount() == list(box).getAdapter().getCount();
			}
		}));
		return list(box);
	}

	private static void back(MessageBoxActivity box) {
		// Back goes through onKeyDown so the activity's own page stepping handles it; idle lets
		// the fragment change run.
		box.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.conversationListView);
	}

	private static ImageView photo(ListView rows, int i) {
		return (ImageView) rows.getChildAt(i).findViewById(R.id.messageBoxProfilePhoto);
	}

	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * Same shape as the intent the new-message notification builds: the open-conversation action
	 * plus the contact's name, login and an empty Facebook id.
	 */
	private static Intent conversationIntent() {
		return new Intent(Host.app(), MessageBoxActivity.class).setAction("OpenSingleConversation")
				.putExtra("UserName", MAREK).putExtra("UserLogin", "marek77").putExtra("UserFbId", "");
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// New-message and invitation notifications share id 0, so this returns the latest one
		// posted.
		return shadowOf(nm).getNotification(0);
	}
}
