/*
 * Covers the inbox, chats, contacting, photos, archiving, paging, push handling and blocking, all
 * against the messaging server. Most tests sign in one user through the UI helpers, act, then call
 * signIn for a second user and reopen Messages from the menu so that the inbox reloads as that
 * user. listed and showRow locate a conversation row by scrolling the RecyclerView; openChat
 * builds on them and waits for the chat to finish loading. Message texts carry System.nanoTime()
 * so that a wait can't match a message left on the server by an earlier run.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.commons.AppUtils;

@RunWith(AppTestRunner.class)
public class MessagingTest {

	static void signIn(String username, String password) {
		// performLogin runs off the main thread through AppDriver.inBackground and must return
		// "ok". It only switches the signed-in account; screens already open keep what they loaded
		// until they are reopened.
		assertEquals("ok", AppDriver.inBackground(() -> AppUtils.performLogin(RuntimeEnvironment.getApplication(), username, password)));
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

	/**
	 * Whether a conversation row shows the text: the inbox is scrolled through, as a user would, and
	 * stays where the row shows.
	 */
	static boolean listed(AppDriver app, String text) {
		RecyclerView list = (RecyclerView) app.current().findViewById(R.id.conversation_list);
		// Rows are scrolled into place one position at a time, because only the laid-out rows
		// appear in the screen text.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			// Idling the main looper for 50 ms lets the RecyclerView lay out the newly scrolled
			// rows before the text is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (app.screenText().contains(text)) return true;
		}
		// An empty or not-yet-loaded list yields false at once, so a check that a row is absent
		// should follow a showRow for a row that is present.
		return false;
	}

	static void showRow(AppDriver app, String text) {
		// Both conditions are polled for up to 20 s, since the inbox loads from the server after
		// it opens.
		app.waitUntil(() -> app.current() instanceof Messaging && listed(app, text), 20000);
	}

	static void openChat(AppDriver app, String name) {
		showRow(app, name);
		app.click(name);
		app.waitFor(MessagingInterface.class);
		// The chat counts as loaded once it shows some text and its progress bar is no longer
		// visible.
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

		// From here on the same device acts as bob. Closing the chat and reopening Messages from
		// the menu reloads the inbox, where the conversation is listed under Alice's name.
		signIn("bob", "bob123");
		alice.click("Close");
		alice.click("Menu");
		alice.click("Messages");
		alice.waitFor(Messaging.class);
		openChat(alice, "Alice Walker");
		alice.waitForText(text);
	}

	@Test
	public void contactingAUserFromTheirPageStartsAConversationThatTheyRead() {
		String text = "Could you hold it until Friday? " + System.nanoTime();
		AppDriver app = openInbox("carol", "carol123");
		openChat(app, "Road bike, 54 cm frame");
		app.click("@layout_top_bar_profile_container");
		app.waitFor(UsersStoriesAndListings.class);
		app.click("Contact");
		app.waitFor(ContactUser.class);
		app.type("@messageEditText", text);
		app.click("Send");
		app.waitForText("Your message to Bob has been sent");
		app.click("Ok");
		app.waitFor(UsersStoriesAndListings.class);

		signIn("bob", "bob123");
		app.click("Close");
		app.click("Back");
		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		openChat(app, "Carol King");
		app.waitForText(text);
	}

	@Test
	public void aMessageTheServerRefusesKeepsTheContactScreenAndItsText() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		// ivan has blocked carol, so the messaging server refuses her message
		signIn("carol", "carol123");
		Activity top = app.current();
		// ContactUser is started with the extras it reads for the recipient, without going through
		// a user page.
		top.startActivity(new Intent(top, ContactUser.class).putExtra("user_id", 1009).putExtra("first_name", "Ivan"));
		app.settle();
		app.waitFor(ContactUser.class);
		app.type("@messageEditText", "Is the lamp still there?");
		app.click("Send");
		app.waitForText("Unable to reach the server. Please try again in a few minutes.");
		assertFalse(app.screenText().contains("has been sent"));
		app.click("Ok");
		app.waitFor(ContactUser.class);
		// Screen text prefixes a view's text with its id in brackets, so this checks that the
		// unsent text is still in the input field.
		assertTrue(app.screenText(), app.screenText().contains("[messageEditText] Is the lamp still there?"));
	}

	@Test
	public void aPhotoFromTheGalleryReachesTheOtherSide() throws Exception {
		// The storage permission is granted up front so the gallery flow doesn't stop at a
		// permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppDriver app = openInbox("alice", "alice123");
		openChat(app, "Bob Stone");
		int before = photos(app);
		app.click("@sendButton");
		app.click("Gallery");
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The last intent the app sent outside itself is the gallery pick; receiveResult answers
		// it with the file's Uri as the picked photo.
		Intent gallery = app.outside.get(app.outside.size() - 1);
		shadowOf(app.current()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Sending is done once the chat shows one more photo than before and the send button is
		// enabled again.
		app.waitUntil(() -> photos(app) == before + 1 && app.current().findViewById(R.id.sendButton).isEnabled(), 20000);

		// bob reads it on his own phone, which has no copy of it: it comes from the photo server
		for (File f : AppUtils.getImageDir(app.current()).listFiles()) f.delete();
		signIn("bob", "bob123");
		app.click("Back");
		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		openChat(app, "Alice Walker");
		// Exactly one file in the image directory means the photo was fetched once from the photo
		// server.
		app.waitUntil(() -> AppUtils.getImageDir(app.current()).listFiles().length == 1, 20000);
		assertTrue(photos(app) >= 1);
	}

	/** The photos that the chat shows. */
	static int photos(AppDriver app) {
		// Counts the ImageViews with a drawable anywhere under the chat's message container.
		return count(app.current().findViewById(R.id.newMessagesContainer));
	}

	private static int count(android.view.View view) {
		// An ImageView counts 1 only once its picture is set. For example, a container holding a
		// loaded photo bubble and a text bubble gives 1 + 0 = 1.
		if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null ? 1 : 0;
		int n = 0;
		if (view instanceof ViewGroup) {
			// Children of a ViewGroup are summed recursively; leaves that are neither an ImageView
			// nor a ViewGroup add 0.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i));
		}
		return n;
	}

	@Test
	public void aSwipeArchivesAConversationAndAnotherRestoresIt() {
		String bike = "Road bike, 54 cm frame";
		AppDriver app = openInbox("bob", "bob123");
		showRow(app, bike);
		// A swipe of -0.9 of the row's width archives the conversation, and +0.9 restores it. Each
		// action is confirmed by a toast.
		app.swipe(bike, -0.9f);
		assertEquals("archived", ShadowToast.getTextOfLatestToast());
		assertFalse(listed(app, bike));

		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		// Waiting for another row first ensures the reloaded list is filled before the bike row is
		// checked as missing.
		showRow(app, "Alice Walker");
		assertFalse(listed(app, bike));
		app.click("Show archived");
		showRow(app, bike);
		app.swipe(bike, 0.9f);
		assertEquals("restored", ShadowToast.getTextOfLatestToast());

		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		showRow(app, bike);
	}

	@Test
	public void aLongChatShowsItsNewestPageAndScrollingUpLoadsTheOlder() {
		AppDriver app = openInbox("bob", "bob123");
		openChat(app, "Free moving boxes");
		// The first page ends with message 25 and reaches back to message 6, so message 5 is
		// absent until an older page loads.
		app.waitForText("Moving boxes, message 25 of 25");
		assertTrue(app.screenText().contains("Moving boxes, message 6 of 25"));
		assertFalse(app.screenText().contains("Moving boxes, message 5 of 25"));
		((android.widget.ScrollView) app.find("@scrollView")).scrollTo(0, 0);
		// Scrolling the chat to its top triggers the load of the older page.
		app.waitForText("Moving boxes, message 1 of 25");
	}

	@Test
	public void aPushReachesTheOpenChatAndOthersBecomeNotificationsOrAlerts() {
		AppDriver app = openInbox("alice", "alice123");
		openChat(app, "Bob Stone");
		String text = "On my way " + System.nanoTime();
		// The service is created directly and fed RemoteMessages, as if pushes had arrived.
		FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
		String conversation = ((MessagingInterface) app.current()).conversationId;
		// Params are fields joined by "::": the first is the URL-encoded text and the second is
		// the id of the chat that is currently open, so the push is shown in that chat.
		service.onMessageReceived(push("Bob", text, URLEncoder.encode(text, StandardCharsets.UTF_8) + "::" + conversation + "::1002::99::1001::0"));
		app.waitForText(text);

		// a chat push for another conversation stays out of this chat
		service.onMessageReceived(push("Carol", "Elsewhere", "Elsewhere::100000000103::1003::99::1001::0"));
		app.settle();
		assertFalse(app.screenText().contains("Elsewhere"));

		// Empty params turn the push into a notification on messages_channel whose tap intent
		// opens the main screen.
		service.onMessageReceived(push("Offer accepted", "Bob accepted your offer.", ""));
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Offer accepted", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("messages_channel", notification.getChannelId());
		assertEquals(MainScreen_Integrated.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// These params make the push show as a toast of title and body joined by a newline, not as
		// a notification.
		service.onMessageReceived(push("Level up", "You reached level 2.", "message_type:15"));
		app.settle();
		assertEquals("Level up\nYou reached level 2.", ShadowToast.getTextOfLatestToast());
	}

	static RemoteMessage push(String title, String body, String params) {
		// The push carries title, body and params as data entries, which is where the tests above
		// put each value.
		Map<String, String> data = new HashMap<>();
		data.put("title", title);
		data.put("body", body);
		data.put("params", params);
		return new RemoteMessage.Builder("cpro@fcm.googleapis.com").setData(data).build();
	}

	@Test
	public void aNewPushTokenIsPassedOnAsTheDeviceId() {
		// A one-slot array holds the received intent, since the anonymous receiver can only
		// capture effectively final locals.
		final Intent[] passedOn = new Intent[1];
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
				new android.content.BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						passedOn[0] = intent;
					}
				}, new android.content.IntentFilter("cProServiceResponse"));
		Robolectric.buildService(DeviceIdListenerService.class).create().get().onNewToken("token-42");
		// Idling the main looper delivers the local broadcast before the extras are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("device_id", passedOn[0].getStringExtra("localNotificationType"));
		assertEquals("token-42", passedOn[0].getStringExtra("notificationParamStr"));
	}

	@Test
	public void anEmptyMessageIsNotSent() {
		AppDriver app = openInbox("alice", "alice123");
		openChat(app, "Bob Stone");
		String before = app.screenText();
		send(app, "");
		// Unchanged screen text after submitting an empty input shows that nothing was added to
		// the chat.
		assertEquals(before, app.screenText());
	}

	@Test
	public void aBlockedUserLeavesTheInboxAndCannotSend() {
		AppDriver app = openInbox("alice", "alice123");
		// The unblock in finally runs even when an assertion fails, so later tests find carol able
		// to reach alice again.
		try {
			app.click("Show archived");
			openChat(app, "Carol King");
			app.click("Block");
			app.waitForText("Would you like to block this user from contacting you?");
			// button1 is the positive button of the confirmation dialog.
			app.click("@button1");
			showRow(app, "Bob Stone");
			// The blocked conversation is gone from both the normal and the archived inbox.
			assertFalse(listed(app, "Carol King"));
			app.click("Close");
			app.click("Menu");
			app.click("Messages");
			app.click("Show archived");
			showRow(app, "Bob Stone");
			assertFalse(listed(app, "Carol King"));

			signIn("carol", "carol123");
			app.click("Close");
			app.click("Menu");
			app.click("Messages");
			app.waitFor(Messaging.class);
			openChat(app, "Alice Walker");
			send(app, "Are you there?");
			// After signing in as carol, the refusal reaches her as this message when she sends in
			// the old chat.
			app.waitForText("This user can't be contacted.");
		} finally {
			unblock("alice", "alice123", "1003");
		}
	}

	/** Lifts a block as the blocked-users screen does (a=u). */
	static void unblock(String username, String password, String userId) {
		// Signing in first fills AppUtils.account, whose id and key go into the request.
		signIn(username, password);
		HashMap<String, String> post = new HashMap<>();
		post.put("u", AppUtils.account.userId);
		post.put("k", AppUtils.account.key);
		post.put("a", "u");
		post.put("o", userId);
		// The request runs in the background and passes only if the reply begins with "result:ok".
		assertTrue(AppDriver.inBackground(() -> HttpHelper.sendRequest("POST", "https://" + AppUtils.accountServerHost + "/a/b.x", post, false)).startsWith("result:ok"));
	}

	@Test
	public void aRefusedSendIsReportedAndNotDelivered() {
		String text = "Still for sale? " + System.nanoTime();
		AppDriver app = openInbox("carol", "carol123");
		openChat(app, "Road bike, 54 cm frame");
		// Replacing the key makes the server refuse the send, which the app reports as a request
		// to log in again.
		AppUtils.account.key = "a key from an older sign-in";
		send(app, text);
		app.waitForText("Please log in again.");

		signIn("bob", "bob123");
		app.click("Back");
		app.waitFor(Messaging.class);
		app.click("Close");
		app.click("Menu");
		app.click("Messages");
		openChat(app, "Road bike, 54 cm frame");
		// Seen from bob's side, the conversation does not contain the refused text.
		assertFalse(app.screenText().contains(text));
	}
}
