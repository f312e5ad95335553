/*
 * Opens the questions and reviews screens directly with the extras the listing screen passes, then
 * checks what they show and what reaches the Questions and Reviews stores. start launches the app
 * and signs in when given a username. logIn fills the login form, switching to it first if needed.
 * questionsOf counts the stored questions on listing 102 from one asker, so tests can compare
 * counts before and after an action.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Locale;

import standin.Questions;
import standin.Reviews;

/**
 * Questions about a listing and reviews of its poster, opened as the listing screen opens them for
 * the stand-in's listing 102 (bob's road bike, listing centre 1).
 */
@RunWith(AppTestRunner.class)
public class QuestionsReviewsTest {

	/**
	 * A null username leaves the app signed out on the main screen. Otherwise it goes through Menu
	 * and Sign in and waits until the main screen is back after login.
	 */
	static AppDriver start(String username, String password) {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		if (username != null) {
			app.click("Menu");
			app.click("Sign in");
			app.waitFor(SignUpLogin.class);
			logIn(app, username, password);
			app.waitFor(MainScreen_Integrated.class);
		}
		return app;
	}

	static void logIn(AppDriver app, String username, String password) {
		// The sign-up/login screen may open without its login fields. When the username field is
		// not in the screen text, the link switches to the login form first.
		if (!app.screenText().contains("[loginUsername]")) app.click("@signUpLoginLink");
		app.type("@loginUsername", username);
		app.type("@loginPassword", password);
		app.click("Log in");
	}

	/** The extras with which the listing screen opens the questions or the reviews of listing 102. */
	static void open(AppDriver app, Class<? extends Activity> screen) {
		Activity top = app.current();
		// Started from the activity now on top, so the new screen sits above it on the back stack;
		// center_id goes as an int extra and the rest as strings.
		top.startActivity(new Intent(top, screen)
				.putExtra("posters_first_name", "Bob")
				.putExtra("poster_id", "1002")
				.putExtra("posting_id", "102")
				.putExtra("listing_title", "Road bike, 54 cm frame")
				.putExtra("listing_url", "https://localhost/l/102/")
				.putExtra("center_id", 1));
		// settle lets the start request be processed before the wait for the new screen begins.
		app.settle();
		app.waitFor(screen);
	}

	static int questionsOf(String askerId) {
		int n = 0;
		// Loops over an array copy of the list, so a change to Questions.questions during the
		// count does not disturb the loop.
		for (Questions.Question q : Questions.questions.toArray(new Questions.Question[0])) {
			if (q.postingId.equals("102") && q.askerId.equals(askerId)) n++;
		}
		return n;
	}

	@Test
	public void questionsAndAnswersOfAListingAreShown() {
		AppDriver app = start(null, null);
		open(app, Questions_cPro.class);
		app.waitForText("Is the bike still available?");
		String screen = app.screenText();
		assertTrue(screen, screen.contains("[questionerName] Carol"));
		assertTrue(screen, screen.contains("[answerText] Yes, it is."));
		// indexOf checks the order: the lights question must appear before the availability
		// question in the screen text.
		assertTrue(screen, screen.indexOf("Does it come with lights?") < screen.indexOf("Is the bike still available?"));
		assertTrue(screen, screen.contains("[askTitle] Ask Bob a question about this listing."));
	}

	@Test
	public void askingSignsInFirstThenForwardsTheQuestion() {
		AppDriver app = start(null, null);
		int before = questionsOf("1001");
		open(app, Questions_cPro.class);
		app.waitForText("Is the bike still available?");
		app.type("@questionInput", "Is the frame aluminium or steel?");
		// Asking while signed out leads to sign-in first. The typed question goes out only after
		// login, which the count for asker 1001 rising by exactly one confirms.
		app.click("Ask");
		app.waitFor(SignUpLogin.class);
		logIn(app, "alice", "alice123");
		app.waitForText("Your question has been forwarded to the poster.");
		assertEquals(before + 1, questionsOf("1001"));
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void thePosterAnswersAQuestion() {
		AppDriver app = start("bob", "bob123");
		open(app, Questions_cPro.class);
		app.waitForText("Does it come with lights?");
		app.click("Reply");
		app.type("@answerInput", "Yes, front and back lights.");
		app.click("Send answer");
		app.waitForText("Thank you for answering this question.");
		boolean answered = false;
		for (Questions.Question q : Questions.questions.toArray(new Questions.Question[0])) {
			// The answer is stored form-encoded, with the comma as %2C and the spaces as +, so the
			// comparison uses that form.
			answered |= q.answer.equals("Yes%2C+front+and+back+lights.") && q.postingId.equals("102");
		}
		assertTrue(answered);
	}

	@Test
	public void anEmptyQuestionIsNotSent() {
		AppDriver app = start("alice", "alice123");
		int before = questionsOf("1001");
		open(app, Questions_cPro.class);
		app.waitForText("Is the bike still available?");
		// A question this short is refused with a status message, and the stored count does not
		// change.
		app.type("@questionInput", "Why?");
		app.click("Ask");
		app.waitForText("[statusText] Please type a longer question.");
		assertEquals(before, questionsOf("1001"));
	}

	@Test
	public void reviewsOfAPosterAndTheirLevelAreShown() {
		AppDriver app = start(null, null);
		open(app, Reviews_cPro.class);
		app.waitForText("Quick reply and the bike was as described.");
		String screen = app.screenText();
		assertTrue(screen, screen.contains("[reviewerName] Carol"));
		assertTrue(screen, screen.contains("[posterName] Bob"));
		// The level line arrives after the reviews, so it is polled for up to 10000 ms.
		app.waitUntil(() -> app.screenText().contains("[levelText] level "), 10000);
	}

	@Test
	public void aSignedInUserReplacesTheirReview() {
		AppDriver app = start("alice", "alice123");
		open(app, Reviews_cPro.class);
		// alice's earlier review fills the form
		app.waitUntil(() -> app.screenText().contains("[reviewInput] Friendly, but came a little late."), 10000);
		((ViewGroup) app.find("@ratingStars")).getChildAt(4).performClick();
		app.type("@reviewInput", "On time the second time. Great bike.");
		// the average goes out with a decimal point, also where the device writes a comma
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			app.click("Post review");
			app.waitForText("Thank you for your feedback!");
		} finally {
			Locale.setDefault(before);
		}
		// Exactly one review from 1001 of poster 1002 must remain, each with score 5: posting
		// replaced the earlier review instead of adding one.
		int alices = 0;
		for (Reviews.Review r : Reviews.reviews.toArray(new Reviews.Review[0])) {
			if (r.posterId.equals("1002") && r.reviewerId.equals("1001")) {
				alices++;
				assertEquals(5, r.score);
			}
		}
		assertEquals(1, alices);
		// the listing's average went to its listing centre
		assertTrue(Reviews.listingScores.get("102"), Reviews.listingScores.get("102").matches("\\d\\.\\d\\d:2"));
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void aReviewWithoutStarsIsNotSent() {
		AppDriver app = start("bob", "bob123");
		Reviews.Review[] before = Reviews.reviews.toArray(new Reviews.Review[0]);
		Activity top = app.current();
		// bob reviews alice, whom nobody has reviewed: no stars are picked
		top.startActivity(new Intent(top, Reviews_cPro.class).putExtra("posters_first_name", "Alice")
				.putExtra("poster_id", "1001").putExtra("posting_id", "101").putExtra("center_id", 1));
		app.settle();
		app.waitFor(Reviews_cPro.class);
		app.waitForText("(Your review)");
		app.type("@reviewInput", "Nice table.");
		app.click("Post review");
		app.waitForText("Please rate your communations with this poster from 1 star (terrible) to 5 stars (outstanding).");
		// Without stars the post is refused with the rating prompt, and the review list keeps its
		// earlier size.
		assertEquals(before.length, Reviews.reviews.size());
		assertFalse(app.screenText().contains("Thank you for your feedback!"));
	}
}
