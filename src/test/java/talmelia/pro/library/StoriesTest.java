/*
 * Runs the stories screens and checks results against the server-side maps that the tests read and
 * change through the standin classes. Helpers sign in afresh (start), open Alice's feed (feed) and
 * work on RecyclerView rows by position. scrollTo waits until a row is laid out, row gathers its
 * visible texts, clickInRow taps one of its views, and scrollToEnd keeps scrolling until no new
 * page arrives within three seconds. Tests compare screen text, AppUtils fields and the server's
 * maps. The one test that changes server account data restores it in a finally block.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.commons.AppUtils;

/**
 * The stories jobs against the stand-in's stories server (stubs/server/data/stories.txt): Alice
 * (1001) follows Carol, Bob (1002) and Carol (1003) follow Alice, Carol follows Bob. Liking,
 * following, posting a story and replying can't reach the server (their cipher refuses the
 * hidden IV), so those jobs end where the app's own error path or local state takes over.
 */
@RunWith(AppTestRunner.class)
public class StoriesTest {

	/**
	 * Ids of two stories held by the server. TRIVIA is the first row of Alice's feed and the story
	 * she likes; BOOK is the story Carol deletes.
	 */
	static final String TRIVIA = "9a9a9a9a8b8b8b8b7c7c7c7c";
	static final String BOOK = "b0b0b0b0c1c1c1c1d2d2d2d2";

	/** Starts the app and signs in as the app does after its sign-in screen. */
	static AppDriver start(String username, String password) {
		// what a new process holds (Robolectric keeps the app's static fields from test to test)
		AppUtils.lastFollowingRefresh = 0;
		// With datingReady false, "Post a story" first asks for a dating profile, so each test
		// begins from that state.
		AppUtils.datingReady = false;
		return AppDriver.launchSignedIn(username, password);
	}

	/** Signed in as Alice, on the stories feed with its first page and her following list in. */
	static AppDriver feed() {
		AppDriver app = start("alice", "alice123");
		app.click("Menu");
		app.click("Stories");
		app.waitFor(Stories.class);
		app.waitForText("Trivia night at the corner cafe");
		// following is a colon-delimited id string. Waiting for ":1003:" means Alice's list has
		// arrived, so later follow checks don't race its background load.
		app.waitUntil(() -> AppUtils.following.equals(":1003:"), 10000);
		return app;
	}

	static RecyclerView list(AppDriver app, int listId) {
		// Looks the list up on whichever activity is current at each call, so the helpers keep
		// working after screens change.
		return app.current().findViewById(listId);
	}

	/** Scrolls the list to a row, as a swipe would. */
	static void scrollTo(AppDriver app, int listId, int position) {
		list(app, listId).scrollToPosition(position);
		// scrollToPosition only requests a layout. row returns "" and clickInRow throws for a row
		// with no view yet, so this waits until the view exists.
		app.waitUntil(() -> list(app, listId).getLayoutManager().findViewByPosition(position) != null, 5000);
	}

	/** The texts shown in a row of a list. */
	static String row(AppDriver app, int listId, int position) {
		StringBuilder sb = new StringBuilder();
		collect(list(app, listId).getLayoutManager().findViewByPosition(position), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Invisible and gone views add nothing, and neither do their children, so hidden buttons
		// stay out of a row's text. A null view gives an empty string.
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		// Each non-empty TextView adds its text and a newline, in depth-first child order; Buttons
		// are TextViews, so labels such as "Follow" appear. For example, a profile row reads
		// "Bob\nOakland, CA\n1 follower\n1 following\n...".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
		}
	}

	/** Taps a view of a row of a list. */
	static void clickInRow(AppDriver app, int listId, int position, int viewId) {
		list(app, listId).getLayoutManager().findViewByPosition(position).findViewById(viewId).performClick();
		// settle lets the work queued by the click run before the caller checks the screen.
		app.settle();
	}

	/** Scrolls to the end of a paged list until no more pages come. */
	static void scrollToEnd(AppDriver app, int listId) {
		while (true) {
			// The count is taken afresh each round, so each wait compares against the page just
			// shown.
			int count = list(app, listId).getAdapter().getItemCount();
			list(app, listId).scrollToPosition(count - 1);
			try {
				// A new page changes the item count. If the count stays the same for three
				// seconds, waitUntil throws, and that AssertionError is taken as the end of the
				// list.
				app.waitUntil(() -> list(app, listId).getAdapter().getItemCount() != count, 3000);
			} catch (AssertionError noMore) {
				return;
			}
		}
	}

	@Test
	public void feedLikesFollowsAndReports() {
		AppDriver app = feed();
		assertTrue(row(app, ViewIds.storiesList, 0).contains("Bob\n"));
		assertTrue(row(app, ViewIds.storiesList, 0).contains("0 likes"));

		app.click("Like");
		// The newline after "1 like" stops a longer count from matching, and the singular form is
		// checked too.
		assertTrue(row(app, ViewIds.storiesList, 0).contains("1 like\n"));
		assertTrue(AppUtils.likedStories.containsKey(TRIVIA));
		assertFalse(app.find("Like").isEnabled());

		app.click("Follow");
		// Bob's id is appended after Carol's, giving ":1003:1002:".
		assertEquals(":1003:1002:", AppUtils.following);
		assertTrue(row(app, ViewIds.storiesList, 0).contains("Following"));

		app.click("Report");
		app.click("yes");
		app.waitForText("Thank you for reporting an inappropriate story!");
		// The report reaches the server, keyed by the story and holding Alice's id, 1001.
		app.waitUntil(() -> standin.Stories.reports.containsKey(TRIVIA) && standin.Stories.reports.get(TRIVIA).contains("1001"), 10000);
		// like and follow stayed on the device: their requests can't be encrypted
		assertTrue(standin.Stories.stories.get(TRIVIA).likes.isEmpty());
		assertFalse(standin.Stories.following.get("1001").contains("1002"));
	}

	@Test
	public void postAStoryWithAPhotoEndsInTheErrorOfItsUnsentRequest() throws Exception {
		AppDriver app = start("carol", "carol123");
		// her dating profile, complete on the server, loads
		app.click("Menu");
		app.click("My Dating Profile");
		app.waitForText("March 14, 1992");
		app.back();
		// Copies of the server's photo keys and story count, compared after the failed post to
		// show nothing was left behind.
		Set<String> photosBefore = new HashSet<>(standin.Stories.photos.keySet());
		int storiesBefore = standin.Stories.stories.size();
		app.click("Menu");
		app.click("Stories");
		app.waitForText("Trivia night at the corner cafe");
		app.click("Post a story");
		app.waitFor(StoryEntry.class);

		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.jpg");
		// A blank 400 by 300 JPEG in the cache directory serves as the photo the picker returns.
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		app.click("Add a photo");
		app.allowPermissions();
		// Returns RESULT_OK with the file's URI, as the outside picker would, to the screen that
		// asked for it.
		app.answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertFalse(app.screenText().contains("No photo"));

		app.type("@story_text", "A lovely afternoon at the beach");
		app.click("Post");
		// the photo went up (/st/si.x); the story (/st/us.x) can't be encrypted, so the photo is dropped again (/st/di.x)
		app.waitForText("Server is not responding. Please try again in about 10 minutes.");
		app.click("Ok");
		app.waitFor(Stories.class);
		// The server holds the same number of stories and the same photo keys as before the post.
		assertEquals(storiesBefore, standin.Stories.stories.size());
		assertEquals(photosBefore, standin.Stories.photos.keySet());
		assertFalse(app.screenText().contains("A lovely afternoon at the beach"));
	}

	@Test
	public void myStoriesDeleteAStory() {
		AppDriver app = start("carol", "carol123");
		app.click("Menu");
		app.click("My stories");
		app.waitFor(MyStories.class);
		app.waitForText("Cooking dinner");
		assertTrue(row(app, ViewIds.storyList, 0).contains("3 comments\nCarol: Lasagne, my grandmother's recipe.\n\nAlice: Save me a plate!"));

		app.click("All comments");
		app.waitFor(AllStoryComments.class);
		app.waitForText("Good luck, what are you making?");
		app.click("Close");
		app.waitFor(MyStories.class);
		app.click("Reply");
		app.waitFor(ReplyToStoryEntry.class);
		app.waitForText("(Respond to Carol's story)");
		app.click("Done");
		app.waitFor(MyStories.class);

		scrollTo(app, ViewIds.storyList, 1);
		assertTrue(row(app, ViewIds.storyList, 1).contains("Looking for a good book"));
		// Taps the delete button of the second row, the book story checked just above.
		clickInRow(app, ViewIds.storyList, 1, ViewIds.deleteButton);
		app.click("Ok");
		// The row leaves the local list first, and the story then disappears from the server.
		app.waitUntil(() -> list(app, ViewIds.storyList).getAdapter().getItemCount() == 1, 5000);
		app.waitUntil(() -> !standin.Stories.stories.containsKey(BOOK), 10000);
		assertTrue(row(app, ViewIds.storyList, 0).contains("Cooking dinner"));
	}

	@Test
	public void allCommentsComePageByPageAndOpenACommentEntry() {
		AppDriver app = feed();
		app.click("All comments");
		app.waitFor(AllStoryComments.class);
		app.waitForText("Answer number 1: Canberra");
		assertTrue(app.screenText().contains("Trivia night at the corner cafe"));
		// the story, a first page of 100 comments and the row that loads more
		assertEquals(102, list(app, R.id.comments_list).getAdapter().getItemCount());

		// 102 rows are the story, 100 comments and the load-more row. Loading the rest gives 1 +
		// 105 comments = 106 rows, with no load-more row, so position 105 holds comment 105.
		scrollToEnd(app, R.id.comments_list);
		assertEquals(106, list(app, R.id.comments_list).getAdapter().getItemCount());
		assertTrue(row(app, R.id.comments_list, 105).contains("Answer number 105: Canberra"));

		app.click("Comment");
		app.waitFor(ReplyToStoryEntry.class);
		app.waitForText("Bob: Trivia night at the corner cafe");
	}

	@Test
	public void replyOfThreeWordsEndsInTheErrorOfItsUnsentRequest() {
		AppDriver app = feed();
		app.click("Comment");
		app.waitFor(ReplyToStoryEntry.class);
		assertTrue(app.screenText().contains("(Respond to Bob's story)"));
		app.type("@responseEdit", "Canberra of course");
		app.click("Post");
		// /st/urs.x can't be encrypted and is not sent
		app.waitForText("Server is not responding. Please try again in about 10 minutes.");
		app.click("Ok");
		app.waitFor(Stories.class);
		// The server still holds the 105 comments the paging test counts, so the reply was not
		// stored.
		assertEquals(105, standin.Stories.stories.get(TRIVIA).comments.size());
	}

	@Test
	public void aUsersPageShowsProfileStoriesListingsAndFollowersAndLetsOneFollowAndContact() throws Exception {
		// Bob has put up a profile photo (the profile screen's job)
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// The JPEG bytes become Bob's (1002) account photo on the server. The finally block clears
		// it again, so the photo doesn't leak into other tests.
		standin.Accounts.byId("1002").photo = jpeg.toByteArray();
		try {
			usersPage();
		} finally {
			standin.Accounts.byId("1002").photo = null;
		}
	}

	private void usersPage() {
		AppDriver app = feed();
		app.click("Bob");
		app.waitFor(UsersStoriesAndListings.class);
		app.waitForText("1 follower");
		String profile = row(app, ViewIds.storyList, 0);
		assertTrue(profile.contains("Bob\nOakland, CA\n1 follower\n1 following\n"));
		// Waits for the placeholder text to go, which means the profile photo has loaded.
		app.waitUntil(() -> !app.screenText().contains("No photo"), 10000);
		app.click("@profilePhoto");
		app.waitFor(PhotoGallery.class);
		// The gallery receives the photo address in the "url_list" extra, ending in Bob's id
		// twice.
		assertTrue(app.current().getIntent().getStringExtra("url_list").endsWith("/fx/1002/1002"));
		app.click("Close");
		app.waitFor(UsersStoriesAndListings.class);
		assertTrue(row(app, ViewIds.storyList, 1).contains("Trivia night"));
		scrollTo(app, ViewIds.storyList, 3);
		assertTrue(row(app, ViewIds.storyList, 3).contains("Selling my old road bike"));
		// his listings, newest first
		scrollTo(app, ViewIds.storyList, 4);
		// The row at position 4 begins with the LISTINGS heading and holds the newest listing.
		assertTrue(row(app, ViewIds.storyList, 4).startsWith("LISTINGS\n"));
		assertTrue(row(app, ViewIds.storyList, 4).contains("Road bike, 54 cm frame\n"));
		// fifty other images push the listing's photo out of the page's cache: it loads again when shown
		UsersStoriesAndListings page = (UsersStoriesAndListings) app.current();
		// Waiting first shows the "102" entry existed, so its return after the rebind below shows
		// a reload.
		app.waitUntil(() -> page.imageCache.containsKey("102"), 10000);
		for (int i = 0; i < 50; i++) page.imageCache.put("other" + i, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		// the row is bound again, as when it is scrolled back to or the page is returned to
		list(app, ViewIds.storyList).getAdapter().notifyItemChanged(4);
		app.waitUntil(() -> page.imageCache.containsKey("102"), 10000);
		// Tapping the listing row opens that listing in CProListingDisplay.
		list(app, ViewIds.storyList).getLayoutManager().findViewByPosition(4).performClick();
		app.settle();
		app.waitFor(CProListingDisplay.class);
		app.waitForText("Road bike, 54 cm frame");
		app.back();
		app.waitFor(UsersStoriesAndListings.class);

		scrollTo(app, ViewIds.storyList, 0);
		app.click("Follow");
		assertTrue(row(app, ViewIds.storyList, 0).contains("Following\n"));
		// Alice's follow raises Bob's count from one follower to two.
		assertTrue(row(app, ViewIds.storyList, 0).contains("2 followers"));

		app.click("Contact");
		app.waitFor(ContactUser.class);
		app.click("Close");
		app.waitFor(UsersStoriesAndListings.class);

		app.click("Followers");
		app.waitFor(Followers.class);
		app.waitForText("Bob's Followers");
		app.waitForText("Carol");
		app.click("Back");
		app.waitFor(UsersStoriesAndListings.class);
		app.click("Following list");
		app.waitFor(Followers.class);
		app.waitForText("Bob is following");
		app.waitForText("Alice");
	}

	@Test
	public void myFollowersLetOneFollowBackAndOpenAPage() {
		AppDriver app = start("alice", "alice123");
		app.click("Menu");
		app.click("Followers");
		app.waitFor(Followers.class);
		app.waitForText("Carol");
		// Bob's row offers Follow while Carol's reads Followed, matching whom Alice already
		// follows.
		assertTrue(row(app, ViewIds.recyclerView, 0).contains("Bob\n1 follower\n1 following\nFollow\n"));
		assertTrue(row(app, ViewIds.recyclerView, 1).contains("Carol\n1 follower\n2 following\nFollowed\n"));

		// Following from the list changes the button to "Followed" and adds ":1002:" to
		// AppUtils.following.
		clickInRow(app, ViewIds.recyclerView, 0, ViewIds.followButton);
		assertTrue(row(app, ViewIds.recyclerView, 0).contains("Followed"));
		assertTrue(AppUtils.following.contains(":1002:"));

		app.click("Carol");
		app.waitFor(UsersStoriesAndListings.class);
		app.waitForText("Cooking dinner");
	}

	@Test
	public void storiesAndRepliesNeedADatingProfileAndThreeWords() {
		AppDriver app = feed();
		app.click("Post a story");
		app.waitForText("Please complete your Dating Profile to post a Story.");
		app.click("Ok");

		// Setting the flag directly lets the next tap reach the story form without filling in a
		// profile.
		AppUtils.datingReady = true;
		app.click("Post a story");
		app.waitFor(StoryEntry.class);
		app.type("@story_text", "Hello there");
		app.click("Post");
		app.waitForText("Your story is too short. Please write at least 3 words");
		app.click("Ok");
		app.click("Close");
		app.waitFor(Stories.class);

		app.click("Comment");
		app.waitFor(ReplyToStoryEntry.class);
		// "Canberra\n " is one word plus whitespace, so it fails the three-word rule.
		app.type("@responseEdit", "Canberra\n ");
		app.click("Post");
		app.waitForText("Your response is too short. Please write at least 3 words");
		app.click("Ok");
		// After the warning, the reply screen stays open with the text kept for editing.
		assertTrue(app.current() instanceof ReplyToStoryEntry);
	}

	@Test
	public void theFeedStopsAtAnEmptyPage() {
		AppDriver app = feed();
		Stories stories = (Stories) app.current();
		assertTrue(stories.hasMoreStories);
		scrollToEnd(app, ViewIds.storiesList);
		// Once a page comes back empty, hasMoreStories turns false.
		assertFalse(stories.hasMoreStories);
		// The adapter count equals the story count, so no load-more row follows the last story.
		assertEquals(stories.stories.size(), list(app, ViewIds.storiesList).getAdapter().getItemCount());
		int last = stories.stories.size() - 1;
		assertTrue(row(app, ViewIds.storiesList, last).contains(stories.stories.get(last).imageUrl));
	}

	@Test
	public void oneCantFollowOrLikeOneselfNorFollowTwice() {
		AppDriver app = feed();
		// Walks the loaded stories until the title matches. If none matches, get throws an
		// out-of-range error.
		int own = 0;
		while (!((Stories) app.current()).stories.get(own).title.equals("5c5c5c5c1d1d1d1d2e2e2e2e")) own++;
		scrollTo(app, ViewIds.storiesList, own);
		View ownRow = list(app, ViewIds.storiesList).getLayoutManager().findViewByPosition(own);
		// The follow button and the label are INVISIBLE, not GONE, so they still take their space
		// in the row.
		assertEquals(View.INVISIBLE, ownRow.findViewById(ViewIds.followButton).getVisibility());
		assertEquals(View.INVISIBLE, ownRow.findViewById(ViewIds.followingLabel).getVisibility());
		assertFalse(ownRow.findViewById(ViewIds.likeButton).isEnabled());
		ownRow.performClick();
		app.settle();
		app.waitFor(UsersStoriesAndListings.class);
		app.waitForText("2 followers");
		// Alice's own page offers neither Follow nor Contact.
		assertFalse(app.screenText().contains("Follow\n") || app.screenText().contains("Contact"));
		app.click("Close");

		app.waitFor(Stories.class);
		scrollTo(app, ViewIds.storiesList, 0);
		// Follows Bob from the feed, then opens his page to check that it shows "Following" and no
		// second Follow button.
		app.click("Follow");
		app.click("Bob");
		app.waitFor(UsersStoriesAndListings.class);
		app.waitForText("1 follower");
		assertTrue(row(app, ViewIds.storyList, 0).contains("Following\n"));
		assertFalse(row(app, ViewIds.storyList, 0).contains("Follow\n"));
		// The string is unchanged after the page opens, so Bob was followed once only.
		assertEquals(":1003:1002:", AppUtils.following);
	}

	@Test
	public void anEmptyStoryListLeadsToTheStoryFormThroughTheMainScreen() {
		AppDriver app = start("heidi", "heidi1234");
		app.click("Menu");
		app.click("My stories");
		app.waitForText("No active stories. Post a new story.");
		// Tapping the empty text leads to the dating profile screen because datingReady is false.
		app.click("@emptyText");
		// a dating profile comes first, as in the feed
		app.waitFor(DatingProfile_cPro.class);
		app.waitForText("Please complete your Dating Profile to post a Story.");
		AppUtils.datingReady = true;
		app.back();
		app.click("Menu");
		app.click("My stories");
		app.waitForText("No active stories. Post a new story.");
		// With datingReady now true, the same tap opens the story form.
		app.click("@emptyText");
		app.waitFor(StoryEntry.class);
	}

	@Test
	public void myStoriesAskToSignInAgainWhenTheSessionCantBeRenewed() {
		AppDriver app = start("heidi", "heidi1234");
		// With both the session and the stored password wrong, renewal fails and the app returns
		// to sign-in.
		AppUtils.account.sessionId = "expired";
		AppUtils.account.password = "changed elsewhere";
		app.click("Menu");
		app.click("My stories");
		app.waitFor(SignUpLogin.class);
	}

	@Test
	public void myStoriesSignInAgainWhenTheSessionHasExpired() {
		AppDriver app = start("carol", "carol123");
		// Only the session is wrong here, so renewal with the stored password works and replaces
		// the session id.
		AppUtils.account.sessionId = "expired";
		app.click("Menu");
		app.click("My stories");
		app.waitFor(MyStories.class);
		app.waitForText("Cooking dinner");
		assertFalse(AppUtils.account.sessionId.equals("expired"));
	}
}
