/*
 * Walks through posting, editing, deleting and top-posting ads as alice. It then inspects what the
 * server recorded through the Postings preflights, registrations and uploads maps and through
 * Listings. newRegistration finds the registration a test created by comparing the registration
 * keys with a snapshot taken before the action. Photos are fed back as if from the gallery or the
 * camera through answerOutside, and tests that change static AppUtils settings restore them in
 * finally so later tests see the defaults.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.Listings;
import standin.Postings;
import talmelia.pro.library.account.MyPostings_cPro;
import talmelia.pro.library.account.PostAnAd_cPro;
import talmelia.pro.library.account.WebResult;
import talmelia.pro.library.commons.AppUtils;

/**
 * Posting an ad and My Postings (alice's postings, with a phone tall enough to show them all).
 * The posting itself (/t/np_ssl.x) can't be sent: its key is hidden, so every submission ends on
 * the app's own error path, after the preflight, the photos and their registration went through.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PostingTest {
	/**
	 * The alert that every submission in this class ends on, including a failed upload.
	 */
	static final String NOT_RESPONDING = "Server is not responding. Please try again in about 10 minutes.";

	/** Starts the app and logs in as alice from the menu. */
	private static AppDriver signedIn() {
		AppDriver app = AccountsTest.openSignIn();
		app.click("I have an account: log in");
		AccountsTest.logIn(app, "alice", "alice123");
		app.waitFor(MainScreen_Integrated.class);
		return app;
	}

	private static AppDriver postingForm() throws Exception {
		AppDriver app = signedIn();
		app.click("Menu");
		app.click("Post an ad");
		app.waitFor(PostAnAd_cPro.class);
		return app;
	}

	private static AppDriver myPostings() throws Exception {
		AppDriver app = signedIn();
		app.click("Menu");
		app.click("My postings");
		app.waitFor(MyPostings_cPro.class);
		app.waitForText("Sea kayak with paddle");
		return app;
	}

	/** A photo as the gallery hands it back: a content Uri. */
	private static Uri galleryPhoto(String name) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getExternalFilesDir(null), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			jpeg(out);
		}
		// The Uri is served by the app's FileProvider, whose authority is the package name
		// followed by ".provider".
		return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
	}

	private static void jpeg(OutputStream out) {
		// A 320 by 240 single-colour bitmap, written as a JPEG at quality 90, is enough for the
		// app to read it as a photo.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF2E7D32);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	}

	private static boolean shows(AppDriver app, String what) {
		try {
			app.find(what);
			return true;
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The row of My Postings that shows the title. */
	private static View row(AppDriver app, String title) {
		View v = app.find(title);
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return v;
	}

	private static void clickInRow(AppDriver app, String title, int buttonId) {
		row(app, title).findViewById(buttonId).performClick();
		// Settling after the click runs the work the click queued before the test goes on.
		app.settle();
	}

	private static String textInRow(AppDriver app, String title, int viewId) {
		return ((TextView) row(app, title).findViewById(viewId)).getText().toString();
	}

	private static String newRegistration(Set<String> before) {
		for (String id : Postings.registrations.keySet()) {
			// Returns the first key missing from the snapshot, or null when no registration was
			// added; the tests expect at most one new one.
			if (!before.contains(id)) return id;
		}
		return null;
	}

	@Test
	public void postAnAdWithAGalleryPhoto() throws Exception {
		AppDriver app = postingForm();
		// The session id is kept so the silent re-login can be detected by its new session id.
		String session = AppUtils.account.sessionId;
		Set<String> before = new HashSet<>(Postings.registrations.keySet());
		app.click("Subcategory");
		app.click("Furniture");
		app.type("#Title:e", "Walnut coffee table");
		app.type("#Price:e", "120");
		app.type("#Description:e", "Solid walnut, a few scratches on one leg.");
		app.click("#photoBlock:0:0");
		app.allowPermissions();
		// The photo slot asks for a picture through a chooser intent, which answerOutside then
		// answers.
		assertEquals(Intent.ACTION_CHOOSER, app.outside.get(app.outside.size() - 1).getAction());
		app.answerOutside(Activity.RESULT_OK, new Intent().setData(galleryPhoto("table.jpg")));
		assertTrue(shows(app, "#photoBlock:0:0:p"));
		app.click("Post");
		// The posting can't be encrypted: one silent re-login and resubmission, then the alert.
		app.waitForText(NOT_RESPONDING);
		// A new session id shows that the app signed in again before resubmitting.
		assertNotEquals(session, AppUtils.account.sessionId);
		app.click("Ok");
		app.waitFor(MyPostings_cPro.class);

		assertEquals(Arrays.asList("Walnut coffee table", "Solid walnut, a few scratches on one leg.", "sss"),
				Arrays.asList(Postings.preflights.get("1001")));
		String postingId = newRegistration(before);
		// The new registration lists photo 1 as fresh, the one picked for slot 0:0.
		assertEquals(Arrays.asList(1), Postings.registrations.get(postingId).fresh);
		// The uploaded bytes for photo 1 must decode as an image.
		assertNotNull(ImageIO.read(new ByteArrayInputStream(Postings.uploads.get(postingId).photos.get(1))));
		// No listing with the new title exists, because the posting itself never went through.
		for (Listings.Listing l : Listings.all()) assertNotEquals("Walnut coffee table", l.title);
	}

	@Test
	public void editAPostingFromMyPostings() throws Exception {
		AppDriver app = myPostings();
		Set<String> before = new HashSet<>(Postings.registrations.keySet());
		clickInRow(app, "Studio near the river", ViewIds.editButton);
		app.waitFor(PostAnAd_cPro.class);
		app.waitForText("Edit Posting");
		String screen = app.screenText();
		assertTrue(screen, screen.contains("Studio near the river") && screen.contains("1400") && screen.contains("five minutes from the waterfront"));
		// The second photo slot fills only after the existing photo has loaded, so the test waits
		// for it.
		app.waitUntil(() -> shows(app, "#photoBlock:0:1:p"), 20000);
		app.type("#Title:e", "Sunny studio near the river");
		app.click("Post");
		app.waitForText(NOT_RESPONDING);
		app.click("Ok");
		app.waitFor(MyPostings_cPro.class);

		String postingId = newRegistration(before);
		// An edit registers under the posting's own id and keeps photos 1 and 2.
		assertEquals("5a1c0e7d9b2f4a6c8e0d1f34", postingId);
		assertEquals(Arrays.asList(1, 2), Postings.registrations.get(postingId).kept);
		// The pending edit data is cleared once the edit is submitted.
		assertEquals("", AppUtils.pendingEditData);
	}

	@Test
	public void deleteAPosting() throws Exception {
		AppDriver app = myPostings();
		clickInRow(app, "Box of garden tools", ViewIds.deleteButton);
		app.waitForText("Would you like to delete this posting from Acme?");
		app.click("Ok");
		app.waitForText("The listing was deleted from your account.");
		assertNull(Listings.byId("5a1c0e7d9b2f4a6c8e0d1f33"));
		app.click("Ok");
		assertTrue(!app.screenText().contains("Box of garden tools"));
	}

	@Test
	public void topPostAPostingForFreeAfter48Hours() throws Exception {
		AppDriver app = myPostings();
		clickInRow(app, "Sea kayak with paddle", ViewIds.topPostButton);
		app.waitForText("This posting has been top-posted.");
		long updated = Listings.byId("5a1c0e7d9b2f4a6c8e0d1f31").updated;
		// The listing's updated time is in seconds and must be within the last minute.
		assertTrue(System.currentTimeMillis() / 1000 - updated < 60);
		app.click("Ok");
		// The free top-post comes again 48 hours later.
		app.waitUntil(() -> textInRow(app, "Sea kayak with paddle", ViewIds.topPostInfoText).matches("Top-post for free in (2d|1d 23h)"), 5000);
	}

	@Test
	public void within48HoursATopPostCostsCoins() throws Exception {
		AppDriver app = myPostings();
		String desk = "Standing desk with oak top";
		// This desk can be top-posted for free again only in 1d 18h or 1d 19h, so top-posting now
		// costs coins.
		assertTrue(textInRow(app, desk, ViewIds.topPostInfoText).matches("Top-post for free in 1d 1[89]h"));
		java.util.regex.Matcher price = java.util.regex.Pattern.compile("top-post now\\s+(\\d+) Acme Coins")
				.matcher(textInRow(app, desk, ViewIds.topPostButton));
		// The price shown on the button is captured so it can be compared with the price passed to
		// the purchase screen.
		assertTrue(price.matches());
		clickInRow(app, desk, ViewIds.topPostButton);
		app.waitFor(CoinsPurchaseView.class);
		Intent opened = app.current().getIntent();
		assertEquals("paid_topposting_message", opened.getStringExtra("startingPage"));
		assertEquals("5a1c0e7d9b2f4a6c8e0d1f32", opened.getStringExtra("posting_id"));
		// getIntExtra falls back to 0, so a missing price extra fails the comparison.
		assertEquals(Integer.parseInt(price.group(1)), opened.getIntExtra("price", 0));
	}

	@Test
	public void thePostingResultPageConfirmsTheNewestPosting() {
		AppDriver app = signedIn();
		app.click("Menu");
		app.click("Posting result");
		app.waitFor(WebResult.class);
		app.waitForText("Thank you for posting with us, we really appreciate it!");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void myPostingsAsksToLogInWhenItsSessionCantBeRenewed() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("My postings");
		// One silent re-login fails without an account, and the main screen opens the sign-in.
		app.waitFor(SignUpLogin.class);
	}

	@Test
	public void theFormAsksForASubcategoryATitleADescriptionAndAPhoto() throws Exception {
		AppDriver app = postingForm();
		app.click("Post");
		// The checks run in order: subcategory, title, description length, then photo, each in its
		// own alert.
		app.waitForText("Please select a subcategory that best matches your posting.");
		app.click("Ok");
		app.click("Subcategory");
		app.click("Electronics");
		app.type("#Title:e", "TV");
		app.click("Post");
		// A two-letter title is refused with the same message as no title.
		app.waitForText("Please enter a title for your posting.");
		app.click("Ok");
		app.type("#Title:e", "Bluetooth speaker");
		app.type("#Description:e", "Loud.");
		app.click("Post");
		app.waitForText("Your description is too short. Please elaborate.");
		app.click("Ok");
		app.type("#Description:e", "Loud and clear, battery lasts a day.");
		app.click("Post");
		app.waitForText("At least one photo is required for posting to this category.");
	}

	@Test
	public void realEstateForSaleNeedsALicencePhoto() throws Exception {
		// The main screen's category (Housing) is where a new posting goes.
		AppUtils.searchFilters.selectedMainCategory = new StringPair("Housing", "hhh");
		try {
			AppDriver app = postingForm();
			Set<String> before = new HashSet<>(Postings.registrations.keySet());
			app.click("Subcategory");
			app.click("Real Estate For Sale");
			// This subcategory adds a service licence field to the form.
			app.waitForText("Service license:");
			app.type("#Title:e", "Two bedroom house with a garden");
			app.type("#Description:e", "Quiet street, new roof, close to schools.");
			app.click("Post");
			app.waitForText("Please upload a copy of your License.");
			app.click("Ok");

			app.click("#licensePhotoBlock");
			app.allowPermissions();
			app.answerOutside(Activity.RESULT_OK, new Intent().setData(galleryPhoto("licence.jpg")));
			app.click("Post");
			// A licence photo does not count as a listing photo.
			app.waitForText("At least one photo is required for posting to this category.");
			app.click("Ok");
			app.click("#photoBlock:0:0");
			app.answerOutside(Activity.RESULT_OK, new Intent().setData(galleryPhoto("house.jpg")));
			app.click("Post");
			app.waitForText(NOT_RESPONDING);
			// The licence image reached the upload made for this posting.
			assertNotNull(Postings.uploads.get(newRegistration(before)).licence);
		} finally {
			// Resets the static main category to For Sale, which the other tests post under.
			AppUtils.searchFilters.selectedMainCategory = new StringPair("For Sale", "sss");
		}
	}

	@Test
	public void aFailedUploadEndsOnTheSameAlertAndMyPostings() throws Exception {
		// The image server can't be reached.
		String servers = AppUtils.imageServers;
		// Points the image servers at a host that can't be reached, so the photo upload fails.
		AppUtils.imageServers = "offline.photos.example";
		try {
			AppDriver app = postingForm();
			Set<String> before = new HashSet<>(Postings.uploads.keySet());
			app.click("Subcategory");
			app.click("Barter");
			app.type("#Title:e", "Guitar lessons for a bicycle");
			app.type("#Description:e", "Ten lessons, any level, for a working bicycle.");
			app.click("#photoBlock:0:0");
			app.allowPermissions();
			app.answerOutside(Activity.RESULT_OK, new Intent().setData(galleryPhoto("guitar.jpg")));
			app.click("Post");
			app.waitForText(NOT_RESPONDING);
			app.click("Ok");
			app.waitFor(MyPostings_cPro.class);
			// No upload was recorded, and the failure ends on the same alert as a posting that
			// can't be sent.
			assertEquals(before, Postings.uploads.keySet());
		} finally {
			AppUtils.imageServers = servers;
		}
	}

	@Test
	public void aCameraPhotoIsAttachedAndCanBeRemoved() throws Exception {
		// The camera option appears only when the device reports a camera; the feature is switched
		// off again in finally.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		try {
		AppDriver app = postingForm();
		app.click("#photoBlock:1:0");
		app.click("Take photo");
		app.allowPermissions();
		// Taking a photo brings up two permission prompts, and each is allowed.
		app.allowPermissions();
		Intent camera = app.outside.get(app.outside.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera writes its shot to the file that the app named, in its image folder.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The shot is written under the file name the app put in EXTRA_OUTPUT, inside the app's
		// image folder.
		File shot = new File(AppUtils.getImageDir(RuntimeEnvironment.getApplication()), output.getLastPathSegment());
		try (OutputStream out = new FileOutputStream(shot)) {
			jpeg(out);
		}
		// The result intent is empty because the photo is already in the file the app named.
		app.answerOutside(Activity.RESULT_OK, new Intent());
		assertTrue(shows(app, "#photoBlock:1:0:p"));
		app.click("X");
		app.waitForText("Remove this photo?");
		app.click("Ok");
		// Removal is confirmed through a dialog, so the test waits up to 5 s for the preview to
		// disappear.
		app.waitUntil(() -> !shows(app, "#photoBlock:1:0:p"), 5000);
		} finally {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		}
	}
}
