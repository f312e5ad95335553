/*
 * Drives the profile screens through AppDriver, which clicks labels or "@" view names and waits
 * for screen text in which a bracketed view name precedes that view's contents. signedIn logs in
 * through AccountsTest's sign-in flow and returns on the main screen; profileOf builds on it and
 * opens My profile. Tests change values through the UI, then check the Accounts records and what
 * the screen reads back after reopening. selfie and returnFromCamera play the camera activity's
 * part: they place a bitmap in AppUtils.profilePhoto and finish the activity with RESULT_OK.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.account.BlockedUsers_cPro;
import talmelia.pro.library.account.MyProfile_cPro;
import talmelia.pro.library.account.ProfileCameraPhoto;
import talmelia.pro.library.commons.AppUtils;

import standin.Accounts;

/**
 * My profile (details, photo, level), the level's steps, blocked users and notification settings,
 * for an account signed in through the sign-in screen.
 */
@RunWith(AppTestRunner.class)
public class ProfileTest {

	/**
	 * Takes the existing-account path from AccountsTest's sign-in screen and returns only once the
	 * main screen is up, so callers can open the menu at once.
	 */
	static AppDriver signedIn(String username, String password) {
		AppDriver app = AccountsTest.openSignIn();
		app.click("I have an account: log in");
		AccountsTest.logIn(app, username, password);
		app.waitFor(MainScreen_Integrated.class);
		return app;
	}

	/**
	 * Waiting for the email field's value confirms that the signed-in account's details have
	 * loaded, not just that the screen opened; that value is the username followed by the shared
	 * mail domain.
	 */
	static AppDriver profileOf(String username, String password) {
		AppDriver app = signedIn(username, password);
		app.click("Menu");
		app.click("My profile");
		app.waitForText("[emailField] " + username + "@mail.example");
		return app;
	}

	@Test
	public void editedDetailsAreSavedOnBack() {
		AppDriver app = profileOf("grace", "grace1234");
		app.type("@nameField", "Grace Hallé");
		app.type("@locationField", "Salem, OR");
		// Leaving with Back saves the edits. The test then checks the stored full name and reopens
		// the profile to see both fields read back.
		app.click("Back");
		app.waitFor(MainScreen_Integrated.class);
		assertEquals("Grace Hallé", Accounts.byUsername("grace").fullName);
		app.click("Menu");
		app.click("My profile");
		app.waitForText("[locationField] Salem, OR");
		app.waitForText("[nameField] Grace Hallé");
	}

	@Test
	public void aNewEmailNeedsValidationAndABadOneIsRefused() {
		AppDriver app = profileOf("judy", "judy1234");
		// An address without an @ is refused on Back with an error dialog, and after reopening the
		// old address is still shown.
		app.type("@emailField", "judy.moss");
		app.click("Back");
		app.waitForText("Please enter your email address.");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("My profile");
		app.waitForText("[emailField] judy@mail.example");
		// A well-formed new address is accepted, but the account's emailValidated becomes 0 and a
		// mail whose subject mentions validation goes to the new address.
		app.type("@emailField", "judy.moss@mail.example");
		app.click("Back");
		app.waitFor(MainScreen_Integrated.class);
		assertEquals(0, Accounts.byUsername("judy").emailValidated);
		assertTrue(AccountsTest.lastMail("judy.moss@mail.example").subject.contains("Validate"));
		app.click("Menu");
		app.click("My profile");
		app.waitForText("[validationText] Your email address is not validated yet.");
	}

	/** A selfie as the camera screen hands it back: a face-like drawing, or one flat colour. */
	static Bitmap selfie(boolean face) {
		// 200×200 ARGB bitmap in one flat colour; with face true it adds two black circles of
		// radius 12 at (70,80) and (130,80) and a bar from x 70 to 130, y 140 to 150.
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(230, 190, 160));
		if (face) {
			Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			new Canvas(bitmap).drawCircle(70, 80, 12, paint);
			new Canvas(bitmap).drawCircle(130, 80, 12, paint);
			new Canvas(bitmap).drawRect(70, 140, 130, 150, paint);
		}
		return bitmap;
	}

	/** The camera screen hands back a selfie. */
	static void returnFromCamera(AppDriver app, boolean face) {
		app.waitFor(ProfileCameraPhoto.class);
		Activity camera = app.current();
		// The photo is handed over through the static AppUtils.profilePhoto, not the result
		// Intent, which is empty and only carries RESULT_OK. It is set before finish so it is in
		// place when the profile screen receives the result.
		AppUtils.profilePhoto = selfie(face);
		camera.setResult(Activity.RESULT_OK, new Intent());
		camera.finish();
		app.waitFor(MyProfile_cPro.class);
	}

	@Test
	public void aSelfieBecomesTheProfilePhotoAndCountsForTheLevel() {
		// Permissions are granted through Robolectric's shadow of the application before the
		// profile is opened, so no permission request interrupts the photo flow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppDriver app = profileOf("frank", "frank1234");
		app.click("@photoIcon");
		app.waitForText("To keep cPro users safe and to prevent scammers from uploading fake photos, only the selfie option is available for cPro profiles.");
		app.click("Ok");
		// A flat-colour image comes first. On Back, face detection rejects it, a dialog explains
		// why, and hasPhoto stays 0.
		returnFromCamera(app, false);
		app.click("Back");
		app.waitForText("Our robot helper doesn't recognize a face on your profile photo.");
		assertEquals(0, Accounts.byUsername("frank").hasPhoto);
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("My profile");
		app.waitForText("[emailField] frank@mail.example");
		app.click("@photoIcon");
		// The face drawing passes the check, so after Back the account's hasPhoto becomes 1.
		returnFromCamera(app, true);
		app.click("Back");
		app.waitFor(MainScreen_Integrated.class);
		assertEquals(1, Accounts.byUsername("frank").hasPhoto);
		app.click("Menu");
		app.click("My profile");
		// The photo view and the status level are polled for up to 20000 ms each, because they are
		// not in place when the screen first opens.
		app.waitUntil(() -> app.current().findViewById(ViewIds.profilePhoto).getVisibility() == View.VISIBLE, 20000);
		app.waitUntil(() -> AppUtils.statusLevel == 1, 20000);
	}

	@Test
	public void theLevelShowsTheStepsLeftForTheNextOne() {
		AppDriver app = profileOf("alice", "alice123");
		app.click("tap for details");
		app.waitFor(Penguin_Stats.class);
		String steps = app.screenText();
		// screenText joins the screen's texts with newlines in screen order, so this block fixes
		// the order of the level names, the step labels and the 0 / 1 counter.
		assertTrue(steps, steps.contains("novice\nto\nmaster\nremaining steps:\nrun a search\nopen an individual listing\nadd/update the profile photo (Account > My Profile)\n0 / 1\n"));
		app.click("Close");
		app.waitFor(MyProfile_cPro.class);
	}

	@Test
	public void theRateStepOpensTheStoreFromTheMainScreen() {
		AppDriver app = profileOf("ivan", "ivan1234");
		app.click("tap for details");
		app.waitForText("remaining steps:");
		assertTrue(app.screenText().contains("expert\nto\nwizard\n"));
		// The label includes its line break. Tapping it returns to the main screen; the last
		// intent sent outside the app must open the store page for the app's package, and
		// mainScreenAction must read -1.
		app.click("rate the cPro app!\n(tap here)");
		app.waitFor(MainScreen_Integrated.class);
		Intent store = app.outside.get(app.outside.size() - 1);
		assertEquals(Uri.parse("market://details?id=talmelia.pro.library"), store.getData());
		assertEquals(-1, AppUtils.mainScreenAction);
	}

	@Test
	public void aBlockedUserCanBeUnblocked() {
		AppDriver app = signedIn("heidi", "heidi1234");
		app.click("Menu");
		app.click("Blocked users");
		// One contact is shown masked and the other in full. The single Unblock click must remove
		// id 1002 from the account's blocked list and from the screen, while 1003 stays.
		app.waitForText("[user_name] Carol King\n[user_contact] c**ol@mail.example\n");
		app.waitForText("[user_name] Bob Stone\n[user_contact] bob@mail.example\n");
		app.click("Unblock");
		app.waitUntil(() -> !app.screenText().contains("Bob Stone"), 20000);
		assertFalse(Accounts.byUsername("heidi").blocked.contains("1002"));
		assertTrue(Accounts.byUsername("heidi").blocked.contains("1003"));
		app.click("Home");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void blockedUsersAreEmptyWithoutAnAccount() {
		// With no signed-in account, the blocked-users screen still opens and shows its empty
		// text.
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("Blocked users");
		app.waitForText("[empty_text] You haven't blocked anyone.");
		assertTrue(app.current() instanceof BlockedUsers_cPro);
	}

	@Test
	public void notificationSettingsAreLoadedAndSaved() {
		AppDriver app = signedIn("heidi", "heidi1234");
		app.click("Menu");
		app.click("Notification settings");
		// Each toggle appears as a bracketed number and its on/off state above its label; in the
		// starting settings, 2502 is the only option that is off.
		app.waitForText("Emails:\n[2500] (on)\nNew messages\n[2501] (on)\nOffers on my listings\n[2502] (off)\nNews and tips\n"
				+ "Push notifications:\n[2503] (on)\nNew messages\n[2504] (on)\nNew matches for my saved searches\n");
		// Turning 2502 on and saving closes the screen. The stored settings then hold that email
		// entry with value 1, and reopening shows it on.
		app.click("@2502");
		app.click("Save");
		app.waitUntil(() -> !app.screenText().contains("Emails:"), 20000);
		assertTrue(Accounts.byUsername("heidi").notificationSettings.contains("email:1:news:News and tips"));
		app.click("Menu");
		app.click("Notification settings");
		app.waitForText("[2502] (on)\nNews and tips\n");
		// System settings leaves the app with the platform's app-notification-settings action.
		app.click("System settings");
		assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.outside.get(app.outside.size() - 1).getAction());
	}
}
