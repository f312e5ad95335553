/*
 * Exercises the dating profile screen for several signed-in users: loading it from the server,
 * listing what is missing, the word-count rules, the GPS city, picking a selfie from the albums,
 * and the checks that refuse photos. The helpers chain in a fixed order, openProfile then
 * openCamera then pick, because each starts from the screen the previous one leaves open. Static
 * state of the app and of FaceDetector survives between tests in one JVM. For that reason the
 * @Before and @After methods reset the gender fields and the face count.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.mlkit.vision.face.FaceDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.Accounts;
import standin.Dating;
import talmelia.pro.library.account.DatingProfile_cPro;
import talmelia.pro.library.account.ProfileCameraPhoto;
import talmelia.pro.library.commons.AppUtils;

@RunWith(AppTestRunner.class)
public class DatingTest {

	/** The app's statics outlive a test here, unlike on a phone, whose new process starts without a gender. */
	@Before
	public void freshProcess() {
		AppUtils.genderSelf = "";
		AppUtils.genderOther = "";
	}

	@After
	public void oneFacePerPhoto() {
		FaceDetector.facesFound = 1;
	}

	private static void openProfile(AppDriver app) {
		app.click("Menu");
		app.click("My Dating Profile");
		app.waitFor(DatingProfile_cPro.class);
		// The form is only usable once the loading text is gone; the wait gives up after 20000 ms.
		app.waitUntil(() -> !app.screenText().contains("loading your dating profile"), 20000);
	}

	/** From the dating profile's photo, past the selfie explanation and the permissions, to the camera. */
	private static void openCamera(AppDriver app) {
		app.click("@photoButton");
		app.waitForText("only the selfie option is available");
		app.click("Ok");
		// Each call answers one permission request, and the flow asks twice before the camera
		// screen opens.
		app.allowPermissions();
		app.allowPermissions();
		app.waitFor(ProfileCameraPhoto.class);
	}

	/** A photo file of the given colours: background, and an oval in the middle (none when null). */
	private static Uri photo(String name, int background, Integer oval) throws Exception {
		// The image is 240 by 320. The oval is 100 wide at x 70, so it is centred across (70 +
		// 100/2 = 120, half of 240). It sits a little above the vertical middle, with its centre
		// at y 147.5 against 160.
		BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(background));
		g.fillRect(0, 0, 240, 320);
		if (oval != null) {
			g.setColor(new Color(oval));
			g.fillOval(70, 80, 100, 135);
		}
		// Written as JPEG into the app's cache directory, so the app can read it through the
		// returned file Uri.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		ImageIO.write(img, "jpg", file);
		return Uri.fromFile(file);
	}

	private static void pick(AppDriver app, Uri photo) {
		// Opening Photo Albums first makes the app ask for a picture, which pickPhoto then
		// answers.
		app.click("Photo Albums");
		app.pickPhoto(photo);
	}

	@Test
	public void completeProfileLoadsAndItsGpsCityIsNamedAndUploaded() throws Exception {
		// Granted before launch, so the later location request goes ahead without a permission
		// prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppDriver app = AppDriver.launchSignedIn("carol", "carol123");
		openProfile(app);
		// The server's answers fill the form; only the device's own GPS place is still missing.
		app.waitForText("[birthdayButton] March 14, 1992");
		app.click("What's missing?");
		app.waitForText("[missingItemsLabel] missing GPS location");
		assertTrue(app.screenText().contains("[progressPercentText] 94%"));
		assertTrue(AppUtils.datingReady);

		LocationManager locations = (LocationManager) app.current().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(42.3601);
		fix.setLongitude(-71.0589);
		// Feeding a fix to the location service is what makes the app name the city and send it.
		// The two waits check the label first, then the server's stored profile for user 1003.
		shadowOf(locations).simulateLocation(fix);
		app.waitForText("[gpsCityLabel] Boston, MA");
		app.waitUntil(() -> "Boston, MA".equals(Dating.profile("1003").place), 20000);
	}

	@Test
	public void postingsAlertOpensTheDatingProfileWithIt() throws Exception {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		LocalBroadcastManager.getInstance(app.current()).sendBroadcast(new Intent("OpenMyDatingProfileWithAlert")
				.putExtra("alertMessage", "Please complete your Dating Profile to enable posting to dating."));
		// LocalBroadcastManager delivers through the main looper, so settle lets the receiver run
		// and open the profile.
		app.settle();
		app.waitFor(DatingProfile_cPro.class);
		app.waitForText("[alertMessageText] Please complete your Dating Profile to enable posting to dating.");
	}

	@Test
	public void selfieFromThePhotoAlbumsIsScreenedCheckedAndUploaded() throws Exception {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		openProfile(app);
		openCamera(app);
		assertTrue(app.screenText().contains("Please align your head with the oval outline"));
		pick(app, Uri.fromFile(new File("src/test/resources/photos/selfie.jpg")));
		app.waitForText("[use_photo_button] Use Photo");
		app.click("Use Photo");
		app.waitFor(DatingProfile_cPro.class);
		// The photo view only becomes shown once the chosen selfie is in the form, with up to
		// 20000 ms allowed.
		app.waitUntil(() -> app.current().findViewById(ViewIds.profilePhoto).isShown(), 20000);
		app.click("Save");
		// The photo goes up; the rest of the profile can't (its hidden key, see the README).
		app.waitForText("Unable to update your dating profile. Please try again in a few minutes.");
		// The server record of user 1002 already has the photo, even though saving the rest of the
		// profile failed.
		Accounts.Account bob = Accounts.byId("1002");
		assertEquals(1, bob.hasPhoto);
		assertNotNull(bob.photo);
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		// Reopening checks that the photo now comes back from the server.
		openProfile(app);
		app.waitUntil(() -> app.current().findViewById(ViewIds.profilePhoto).isShown(), 20000);
	}

	@Test
	public void incompleteProfileListsWhatIsMissingAndTextsNeedEnoughWords() throws Exception {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		openProfile(app);
		app.click("What's missing?");
		app.waitForText("[missingItemsLabel] no photo, no birthday, missing GPS location, self gender not selected, "
				+ "match gender not selected, match age incomplete, dating type incomplete, favorite music incomplete, "
				+ "favorite sports incomplete, interests incomplete, self description is too short, match description is too short");
		assertFalse(app.screenText().contains("[progressPercentText] 100%"));

		// Choosing the self gender also fills the match gender with the other value, so both
		// "gender not selected" items leave the missing list.
		app.click("@selfWomanButton");
		assertEquals("w", AppUtils.genderSelf);
		assertEquals("m", AppUtils.genderOther);

		// "How would your friends describe you?" needs 5 words or more.
		android.widget.EditText description = app.current().findViewById(12002);
		android.widget.TextView wordCount = app.current().findViewById(13002);
		// Three words against the minimum of five: the counter reads 3/5+ words and the item stays
		// missing.
		description.setText("Kind and funny");
		app.settle();
		assertEquals("3/5+ words", wordCount.getText().toString());
		assertTrue(app.screenText().contains("self description is too short"));
		assertFalse(app.screenText().contains("gender not selected"));
		// Five words reach the minimum, so the counter empties and the item leaves the list.
		description.setText("Kind, funny, curious and calm");
		app.settle();
		assertEquals("", wordCount.getText().toString());
		assertFalse(app.screenText().contains("self description is too short"));
	}

	@Test
	public void photosTooDarkWithoutOneFaceOrInappropriateAreRefused() throws Exception {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		openProfile(app);
		openCamera(app);
		// Both colours are near black, and the app refuses the photo as too dark.
		pick(app, photo("dark", 0x101418, 0x202428));
		app.waitForText("This photo is too dark. Please turn the lights on.");
		app.click("Ok");
		// There is no camera here: the capture fails and the camera screen comes back.
		app.click("Take Photo");
		app.waitForText("[status_text] Please align your head");
		assertFalse(app.screenText().contains("Use Photo"));

		// With no faces reported, and then with two, the app refuses each photo with the matching
		// message.
		FaceDetector.facesFound = 0;
		pick(app, photo("noface", 0x4a6fa5, null));
		app.waitForText("No faces detected on this photo. Please try a different selfie.");
		app.click("Ok");

		FaceDetector.facesFound = 2;
		pick(app, photo("twofaces", 0x4a6fa5, 0xe0ac8a));
		app.waitForText("Multiple faces appear on this photo, but there should be only one.");
		app.click("Ok");

		FaceDetector.facesFound = 1;
		// One face is reported here, so this refusal comes from the content check. The dialog
		// leaves the camera screen open without Use Photo.
		pick(app, photo("skin", 0xe0ac8a, 0xd09a78));
		app.waitForText("Inappropriate content detected. Please use a different photo.");
		app.click("Ok");
		assertTrue(app.current() instanceof ProfileCameraPhoto);
		assertFalse(app.screenText().contains("Use Photo"));
	}

	@Test
	public void photoAlbumsStayClosedWithoutPhotoUploadWhoseCoinPurchaseCantBeSent() throws Exception {
		AppDriver app = AppDriver.launchSignedIn("alice", "alice123");
		openProfile(app);
		openCamera(app);
		app.click("Photo Albums");
		app.waitForText("Buy Photo Upload");
		app.click("Buy Photo Upload");
		// The purchase is encrypted with a hidden key that can't be used here (see the README).
		app.waitForText("Server is not responding. Please try again in 10-15 minutes.");
		// The failed purchase leaves photoUploadPurchased false and no chooser is ever sent out,
		// so the albums never open.
		assertFalse(AppUtils.photoUploadPurchased);
		for (Intent request : app.outside) assertFalse(Intent.ACTION_CHOOSER.equals(request.getAction()));
	}

	@Test
	public void expiredSessionIsRenewedAndAChangedProfileCantBeSaved() throws Exception {
		AppDriver app = AppDriver.launchSignedIn("bob", "bob123");
		// Set before opening, so the profile request meets an expired session; the assertion below
		// shows the app got a new one while loading.
		AppUtils.account.sessionId = "expired";
		openProfile(app);
		app.waitForText("[birthdayButton] January 1, 1990");
		assertFalse("expired".equals(AppUtils.account.sessionId));

		app.click("@selfWomanButton");
		app.click("Save");
		// The profile is encrypted with a hidden key that can't be used here (see the README).
		app.waitForText("Unable to update your dating profile. Please try again in a few minutes.");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
	}
}
