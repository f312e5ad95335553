package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.commons.AppUtils;

@RunWith(AppTestRunner.class)
public class MessagingTest {

	/** The seeded conversation of alice (1001) and bob (1002). */
	static final String ALICE_AND_BOB = "100000000101";

	/** Runs work off the main thread, where the app's requests run. */
	static <T> T inBackground(Callable<T> work) {
		try {
			return Executors.newSingleThreadExecutor().submit(work).get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void signIn(String username, String password) {
		assertEquals("ok", inBackground(() -> AppUtils.performLogin(RuntimeEnvironment.getApplication(), username, password)));
	}

	/** Starts the app, signs in and opens the inbox from the main screen's menu. */
	static AppDriver openInbox(String username, String password) {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		signIn(username, password);
		app.click("Menu");
		app.click("Messages");
		app.waitFor(Messaging.class);
		return app;
	}

	static void openChat(AppDriver app, String name) {
		app.waitForText(name);
		app.click(name);
		app.waitFor(MessagingInterface.class);
		app.waitUntil(() -> !app.screenText().isEmpty() && app.current().findViewById(R.id.messages_progress_bar).getVisibility() != android.view.View.VISIBLE, 20000);
	}

	static void send(AppDriver app, String text) {
		app.type("@messageInput", text);
		app.pressImeAction("@messageInput");
	}

	@Test
	public void aMessageSentByOneUserShowsInTheOthersInboxAndChat() {
		String text = "Can you bring the lamp? " + System.nanoTime();
		AppDriver alice = openInbox("alice", "alice123");
		openChat(alice, "Bob Stone");
		send(alice, text);
		alice.waitForText(text);
		alice.click("Back");
		alice.waitFor(Messaging.class);

		signIn("bob", "bob123");
		alice.click("Close");
		alice.click("Menu");
		alice.click("Messages");
		alice.waitFor(Messaging.class);
		openChat(alice, "Alice Walker");
		alice.waitForText(text);
	}

	@Test
	public void aSwipeArchivesAConversationAndAnotherRestoresIt() {
		AppDriver app = openInbox("bob", "bob123");
		app.waitForText("Carol King");
		app.swipe("Carol King", -0.9f);
		assertEquals("archived", ShadowToast.getTextOfLatestToast());
		assertFalse(app.screenText().contains("Carol King"));

		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		app.waitForText("Alice Walker");
		assertFalse(app.screenText().contains("Carol King"));
		app.click("Show archived");
		app.waitForText("Carol King");
		app.swipe("Carol King", 0.9f);
		assertEquals("restored", ShadowToast.getTextOfLatestToast());

		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		app.waitForText("Alice Walker");
		assertTrue(app.screenText().contains("Carol King"));
	}

	@Test
	public void aPushReachesTheOpenChatAndOthersBecomeNotificationsOrAlerts() {
		AppDriver app = openInbox("alice", "alice123");
		openChat(app, "Bob Stone");
		String text = "On my way " + System.nanoTime();
		FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
		service.onMessageReceived(push("Bob", text, URLEncoder.encode(text, StandardCharsets.UTF_8) + "::" + ALICE_AND_BOB + "::1002::99::1001::0"));
		app.waitForText(text);

		// a chat push for another conversation stays out of this chat
		service.onMessageReceived(push("Carol", "Elsewhere", "Elsewhere::100000000103::1003::99::1001::0"));
		app.settle();
		assertFalse(app.screenText().contains("Elsewhere"));

		service.onMessageReceived(push("Offer accepted", "Bob accepted your offer.", ""));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Offer accepted", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("messages_channel", notification.getChannelId());
		assertEquals(MainScreen_Integrated.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		service.onMessageReceived(push("Level up", "You reached level 2.", "message_type:15"));
		app.settle();
		assertEquals("Level up\nYou reached level 2.", ShadowToast.getTextOfLatestToast());
	}

	static RemoteMessage push(String title, String body, String params) {
		Map<String, String> data = new HashMap<>();
		data.put("title", title);
		data.put("body", body);
		data.put("params", params);
		return new RemoteMessage.Builder("cpro@fcm.googleapis.com").setData(data).build();
	}

	@Test
	public void anEmptyMessageIsNotSent() {
		AppDriver app = openInbox("alice", "alice123");
		openChat(app, "Bob Stone");
		String before = app.screenText();
		send(app, "");
		assertEquals(before, app.screenText());
	}

	@Test
	public void aBlockedUserLeavesTheInboxAndCannotSend() {
		AppDriver app = openInbox("alice", "alice123");
		try {
			app.click("Show archived");
			openChat(app, "Carol King");
			app.click("Block");
			app.waitForText("Would you like to block this user from contacting you?");
			app.click("@button1");
			app.waitFor(Messaging.class);
			app.waitForText("Bob Stone");
			assertFalse(app.screenText().contains("Carol King"));

			signIn("carol", "carol123");
			app.click("Close");
			app.click("Menu");
			app.click("Messages");
			app.waitFor(Messaging.class);
			openChat(app, "Alice Walker");
			send(app, "Are you there?");
			app.waitForText("This user can't be contacted.");
		} finally {
			unblock("alice", "alice123", "1003");
		}
	}

	/** Lifts a block as the blocked-users screen does (a=u). */
	static void unblock(String username, String password, String userId) {
		signIn(username, password);
		HashMap<String, String> post = new HashMap<>();
		post.put("u", AppUtils.account.userId);
		post.put("k", AppUtils.account.key);
		post.put("a", "u");
		post.put("o", userId);
		assertTrue(inBackground(() -> HttpHelper.sendRequest("POST", "https://" + AppUtils.accountServerHost + "/a/b.x", post, false)).startsWith("result:ok"));
	}

	@Test
	public void aRefusedSendIsReportedAndNotDelivered() {
		String text = "Still for sale? " + System.nanoTime();
		AppDriver app = openInbox("carol", "carol123");
		openChat(app, "Bob Stone");
		AppUtils.account.key = "a key from an older sign-in";
		send(app, text);
		app.waitForText("Please log in again.");

		signIn("bob", "bob123");
		app.click("Back");
		app.waitFor(Messaging.class);
		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		openChat(app, "Carol King");
		assertFalse(app.screenText().contains(text));
	}
}
