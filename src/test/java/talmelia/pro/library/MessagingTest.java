package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import talmelia.pro.library.account.Messaging;
import talmelia.pro.library.commons.AppUtils;

@RunWith(AppTestRunner.class)
public class MessagingTest {

	/** Signs in as the app does, on a background thread (the app's requests refuse the main one). */
	static void signIn(String username, String password) {
		try {
			String result = Executors.newSingleThreadExecutor()
					.submit(() -> AppUtils.performLogin(RuntimeEnvironment.getApplication(), username, password)).get();
			assertEquals("ok", result);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static AppDriver openInbox(String username, String password) {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		signIn(username, password);
		app.click("Menu");
		app.click("Messages");
		app.waitFor(Messaging.class);
		return app;
	}

	@Test
	public void inboxListsConversations() {
		AppDriver app = openInbox("alice", "alice123");
		app.waitForText("Bob Stone");
		app.click("Show archived");
		app.waitForText("Carol King");
		System.out.println(app.screenText());
		app.swipe("Bob Stone", -0.9f);
		System.out.println(app.screenText());
		System.out.println("toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " arch=" + standin.Messages.class);
		android.view.View row = app.find("Bob Stone");
		int[] at = new int[2]; row.getLocationInWindow(at);
		System.out.println("row at " + at[0] + "," + at[1] + " size " + row.getWidth() + "x" + row.getHeight());
	}
}
