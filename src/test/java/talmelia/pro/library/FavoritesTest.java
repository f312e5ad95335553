/*
 * Checks the favourites screen: adding one from a listing, its order and contents, the distance
 * line, mailing the list, and deleting. startWithFavorites writes two entries to the saved
 * settings before launching, so the app reads them on start as it would its own saved favourites.
 * Deleted favourites stay in the map with a DELETE: value instead of being removed, and that value
 * is what the saved settings keep.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SettingsManager;

@RunWith(AppTestRunner.class)
public class FavoritesTest {

	/** A user who kept two of the stand-in's listings as favourites, as the app saves them. */
	static AppDriver startWithFavorites() {
		Application context = RuntimeEnvironment.getApplication();
		// Loaded first so that the clear and save below replace whatever set is stored, and the
		// launched app starts with just these two entries.
		SettingsManager.ensureLoaded(context);
		AppUtils.cproActiveFavorites.clear();
		// Entries are keyed by listing id and stored in the app's own serialized form.
		AppUtils.cproActiveFavorites.put("102", "UPDATE:id:102=_#tt:Road+bike%2C+54+cm+frame=_#pr:400=_#ct:sss=_#ph:2:im1.photos.example"
				+ "=_#ts:1735800000=_#lc:San+Francisco%2C+CA=_#lt:37.7793=_#lg:-122.4192");
		AppUtils.cproActiveFavorites.put("101", "UPDATE:id:101=_#tt:Oak+dining+table=_#pr:250=_#ct:sss=_#ph:3:im1.photos.example"
				+ "=_#ts:1735700000=_#lc:San+Francisco%2C+CA=_#lt:37.7599=_#lg:-122.4148");
		SettingsManager.saveCproActiveFavorites(context);
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("Favorites");
		app.waitFor(Favorites_cPro.class);
		return app;
	}

	@Test
	public void aListingIsSavedAsAFavoriteAndListedInFavorites() {
		// Empties the saved favourites so that the one added below is the only one.
		SettingsManager.ensureLoaded(RuntimeEnvironment.getApplication());
		AppUtils.cproActiveFavorites.clear();
		SettingsManager.saveCproActiveFavorites(RuntimeEnvironment.getApplication());
		AppDriver app = SearchTest.inSanFrancisco();
		app.waitForText("Oak dining table with four chairs");
		app.click("Oak dining table with four chairs");
		app.waitForText("[favoriteButton] Add to Favorites");
		app.click("Add to Favorites");
		app.waitForText("[favoriteButton] In Favorites");
		app.click("Close");
		app.click("Menu");
		app.click("Favorites");
		app.waitFor(Favorites_cPro.class);
		app.waitForText("Oak dining table with four chairs");
		assertTrue(app.screenText().contains("[priceText] $250\n[locationText] San Francisco, CA"));
	}

	@Test
	public void favoritesListNewestFirstAndOpenAListing() {
		AppDriver app = startWithFavorites();
		String screen = app.screenText();
		// Newest first: listing 102's ts value, 1735800000, is above 101's 1735700000, so 102 must
		// appear higher on screen.
		assertTrue(screen, screen.indexOf("Road bike, 54 cm frame") < screen.indexOf("Oak dining table"));
		assertTrue(screen.contains("[priceText] $400"));
		assertTrue(screen.contains("[locationText] San Francisco, CA"));
		app.click("Oak dining table");
		app.waitFor(CProListingDisplay.class);
		// Opening a favourite hands the listing screen the whole list in screen order, with
		// iListing 1 pointing at the dining table as the second entry.
		assertEquals(Arrays.asList("102", "101"), AppUtils.listingIds);
		assertEquals(1, app.current().getIntent().getIntExtra("iListing", -1));
	}

	@Test
	public void aFavoriteShowsHowFarAwayItIsBeforeItsPlace() {
		// the device is in Oakland, the favorites in San Francisco
		AppUtils.deviceLatitude = 37.8044;
		AppUtils.deviceLongitude = -122.2712;
		SettingsManager.saveDeviceLocationInfo(RuntimeEnvironment.getApplication());
		AppDriver app = startWithFavorites();
		app.waitForText(" miles \u2022 San Francisco, CA");
	}

	@Test
	public void favoritesAreEmailedWithTheirLinks() {
		AppDriver app = startWithFavorites();
		// Clicked directly, with the started activity read from the application's shadow, to get
		// hold of the chooser intent.
		app.find("E-mail").performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("selected cPro listings", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Road bike, 54 cm frame $400\nhttps://localhost/l/102/"));
		assertTrue(text, text.contains("Oak dining table $250\nhttps://localhost/l/101/"));
	}

	@Test
	public void checkedFavoritesAreDeletedAndTheScreenClosesWhenNoneRemain() {
		AppDriver app = startWithFavorites();
		app.click("@selectCheckBox");
		app.click("Delete");
		app.waitForText("Would you like to delete checked favorites?");
		app.click("Ok");
		app.waitUntil(() -> !app.screenText().contains("Road bike"), 5000);
		// Deleting rewrites the entry as DELETE:102 instead of removing the key.
		assertEquals("DELETE:102", AppUtils.cproActiveFavorites.get("102"));
		// the deletion is kept for the next start
		AppUtils.cproActiveFavorites.clear();
		SettingsManager.loadCproActiveFavorites(RuntimeEnvironment.getApplication());
		assertEquals("DELETE:102", AppUtils.cproActiveFavorites.get("102"));
		// Deleting the last remaining favourite closes the screen and returns to the main one.
		app.click("@selectCheckBox");
		app.click("Delete");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		assertFalse(AppUtils.cproActiveFavorites.get("101").startsWith("UPDATE:"));
	}
}
