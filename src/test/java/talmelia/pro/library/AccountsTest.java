/*
 * Drives the sign-in screen through AppDriver as a user would, then checks what the screen shows
 * and what is left in AppUtils.account and in Accounts, whose outbox and records the tests read
 * and change. Most tests begin at openSignIn, which reaches the screen from the main screen's
 * menu. Mail flows pick the last mail sent to an address and fetch its link off the main thread.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.HttpFetcher;

import standin.Accounts;

/**
 * Signing up, logging in, password reset, username reminder, the e-mail validation gate and the
 * device id, through the sign-in screen as the main screen opens it.
 */
@RunWith(AppTestRunner.class)
public class AccountsTest {

	/**
	 * Each call launches a new driver; the menu is only clickable once the main screen is up, so
	 * the wait comes first.
	 */
	static AppDriver openSignIn() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("Sign in");
		app.waitFor(SignUpLogin.class);
		return app;
	}

	/**
	 * Returns without waiting: callers wait for the main screen on success or for a login message
	 * on failure.
	 */
	static void logIn(AppDriver app, String username, String password) {
		app.type("@loginUsername", username);
		app.type("@loginPassword", password);
		app.click("Log in");
	}

	/** The last mail the account server sent to the address. */
	static Accounts.Mail lastMail(String to) {
		// Walks an array copy of the outbox, so the last match in outbox order wins; null when no
		// mail went to the address.
		Accounts.Mail last = null;
		for (Accounts.Mail mail : Accounts.outbox.toArray(new Accounts.Mail[0])) {
			if (mail.to.equals(to)) last = mail;
		}
		return last;
	}

	/** Follows the link of a mail, as its reader would. */
	static String follow(Accounts.Mail mail) throws Exception {
		String link = mail.body.substring(mail.body.indexOf("https://")).trim();
		String[] page = new String[1];
		// The fetch runs on its own thread and is joined at once, keeping the network call off the
		// main thread, where the app's requests do not run.
		Thread reader = new Thread(() -> page[0] = HttpFetcher.downloadFlat(link));
		reader.start();
		reader.join();
		return page[0];
	}

	@Test
	public void signUpIsRefusedBecauseItsPayloadCantBeEncrypted() {
		AppDriver app = openSignIn();
		app.type("@signUpUsername", "newuser1");
		app.type("@signUpPassword", "secret123");
		app.type("@signUpEmail", "new@mail.example");
		app.type("@signUpFullName", "New User");
		app.click("I accept the Terms of Use");
		app.click("I am at least 18 years old");
		app.click("Sign up");
		// The refusal shows only as this message, and no session is stored.
		app.waitForText("[signUpMessage] Your registration could not be read. Please try again.");
		assertEquals("", AppUtils.account.sessionId);
	}

	@Test
	public void signUpChecksItsFieldsBeforeSending() {
		AppDriver app = openSignIn();
		// With every field empty the username check answers first; "short" then fails the
		// 7-character minimum, and "newuser1" passes on to the terms check because neither box is
		// ticked.
		app.click("Sign up");
		app.waitForText("[signUpMessage] Please enter a username you would like to use.");
		app.type("@signUpUsername", "short");
		app.type("@signUpPassword", "secret123");
		app.type("@signUpEmail", "new@mail.example");
		app.type("@signUpFullName", "New User");
		app.click("Sign up");
		app.waitForText("[signUpMessage] Your username should be at least 7 characters long.");
		app.type("@signUpUsername", "newuser1");
		app.click("Sign up");
		app.waitForText("[signUpMessage] Please read and accept our Terms of Use");
	}

	@Test
	public void logInFromTheMenu() {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		logIn(app, "alice", "alice123");
		app.waitFor(MainScreen_Integrated.class);
		// Reaching the main screen alone doesn't prove the login, so the stored id, name and
		// session are checked.
		assertEquals("1001", AppUtils.account.userId);
		assertEquals("Alice Walker", AppUtils.account.fullName);
		assertTrue(AppUtils.account.sessionId.length() > 0);
	}

	@Test
	public void logInErrorsStayOnTheForm() {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		app.click("Log in");
		app.waitForText("[loginMessage] Please enter your cPro username.");
		logIn(app, "alice", "wrong-password");
		app.waitForText("[loginMessage] Wrong username or password.");
		assertTrue(app.current() instanceof SignUpLogin);
		assertEquals("", AppUtils.account.sessionId);
	}

	@Test
	public void passwordResetMailsALinkToANewPassword() throws Exception {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		app.click("Forgot your password?");
		app.type("@passwordResetEmail", "dave@mail.example");
		app.click("Reset password");
		app.waitForText("Please check your email for password reset instructions.");
		String page = follow(lastMail("dave@mail.example"));
		// The regex keeps only the password's word characters; if the page doesn't match,
		// replaceAll returns it whole and the login below fails.
		String password = page.replaceAll(".*The new password of dave is (\\w+).*", "$1");
		// Dismissing the message returns to the main screen, so sign-in is opened again from the
		// menu.
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("Sign in");
		app.click("I have an account: log in");
		logIn(app, "dave", password);
		app.waitFor(MainScreen_Integrated.class);
		assertEquals("1004", AppUtils.account.userId);
	}

	@Test
	public void anUnknownEmailLeadsToSignUp() {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		app.click("Forgot your password?");
		app.type("@passwordResetEmail", "nobody@mail.example");
		app.click("Reset password");
		app.waitForText("There is no account using nobody@mail.example. You will be able to sign up with it.");
		app.click("Ok");
		app.waitForText("Create your account");
	}

	@Test
	public void usernameReminderMailsTheUsername() {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		app.click("Forgot your password?");
		app.click("Forgot your username?");
		app.type("@usernameReminderEmail", "bob@mail.example");
		app.click("Email my username");
		app.waitForText("Your username has been emailed to your email address.");
		assertTrue(lastMail("bob@mail.example").body.contains("your username is bob."));
	}

	@Test
	public void validationGateOpensOnceTheMailedLinkIsFollowed() throws Exception {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		logIn(app, "erin", "erin1234");
		app.waitFor(MainScreen_Integrated.class);
		// Called directly with the main screen; erin's address is not yet validated, so the gate
		// shows.
		AppUtils.promptAccountSetup(app.current(), "Poster Reviewing", 1703);
		app.waitForText("[validationEmailText] erin@mail.example not validated");
		app.waitForText("enable Poster Reviewing.");
		app.click("Account settings");
		app.waitForText("[emailField] erin@mail.example");
		app.click("Resend validation email");
		app.waitForText("Email validation instructions have been sent to your email address.");
		assertTrue(follow(lastMail("erin@mail.example")).contains("Your email address erin@mail.example is validated."));
		app.click("Ok");
		app.click("Back");
		app.waitFor(MainScreen_Integrated.class);
		Activity main = app.current();
		// The second prompt must leave the main screen on top, and emailValidated must reach 1
		// within 20 s.
		AppUtils.promptAccountSetup(main, "Poster Reviewing", 1703);
		app.waitUntil(() -> app.current() == main && AppUtils.account.emailValidated == 1, 20000);
	}

	@Test
	public void anExpiredSessionIsRenewedSilently() {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		logIn(app, "alice", "alice123");
		app.waitFor(MainScreen_Integrated.class);
		// An unknown session: opening the profile must log in again unseen, giving a new session
		// that Accounts maps to alice's user id.
		AppUtils.account.sessionId = "expired";
		app.click("Menu");
		app.click("My profile");
		app.waitForText("[emailField] alice@mail.example");
		assertNotEquals("expired", AppUtils.account.sessionId);
		assertEquals(Accounts.byUsername("alice").userId, Accounts.bySession(AppUtils.account.sessionId).userId);
	}

	@Test
	public void theDeviceIdReachesTheServerWhenTheAppStartsSignedIn() {
		AppDriver app = openSignIn();
		app.click("I have an account: log in");
		logIn(app, "alice", "alice123");
		app.waitFor(MainScreen_Integrated.class);
		// Clearing the stored id, then launching a second driver while signed in, must send
		// AppUtils.deviceId again and stamp lastDeviceAppIdUpdate.
		Accounts.byUsername("alice").deviceId = "";
		AppDriver.launch(null).waitFor(MainScreen_Integrated.class);
		app.waitUntil(() -> AppUtils.deviceId.equals(Accounts.byUsername("alice").deviceId), 20000);
		assertTrue(AppUtils.lastDeviceAppIdUpdate > 0);
	}

	@Test
	public void signInIsAskedForWhileSignedOut() {
		AppDriver app = openSignIn();
		// Closing the form leaves the app signed out, so requireSignIn returns false and queues
		// the sign-in screen; settle starts it, showing the passed text as its top message.
		app.click("@signUpCloseButton");
		app.waitFor(MainScreen_Integrated.class);
		assertFalse(AppUtils.requireSignIn(app.current(), 1, 2, "Sign in to go on."));
		app.settle();
		app.waitForText("[signUpTopMessage] Sign in to go on.");
	}
}
