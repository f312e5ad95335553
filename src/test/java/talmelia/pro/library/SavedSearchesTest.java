package talmelia.pro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchParams;
import talmelia.pro.library.commons.SettingsManager;

@RunWith(AppTestRunner.class)
public class SavedSearchesTest {

	/**
	 * Names and saves the search that the main screen shows (words, category, place) as its
	 * save-search control hands it to the naming screen.
	 */
	static void saveCurrentSearch(AppDriver app, String words, String name, boolean notifier) {
		SearchParams search = new SearchParams(new CityEntry(37.7749, -122.4194, "San Francisco, CA"), words,
				AppUtils.searchFilters, AppUtils.searchParameters);
		Activity main = app.current();
		main.startActivity(new Intent(main, NameSearch_cPro.class)
				.putExtra("searchString", search.serialize())
				.putExtra("isNotifier", notifier)
				.putExtra("searchFieldTitle", notifier ? "Name this notifier" : "Name this search"));
		app.settle();
		app.waitFor(NameSearch_cPro.class);
		app.type("@searchNameField", name);
		app.click("@saveButton");
		app.waitFor(MainScreen_Integrated.class);
	}

	static AppDriver start() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		AppUtils.savedSearches.clear();
		return app;
	}

	@Test
	public void nameSearchSavesTheCurrentSearchUnderItsName() {
		AppDriver app = start();
		saveCurrentSearch(app, "bike", "Bikes", false);
		assertEquals(1, AppUtils.savedSearches.size());
		SavedSearch saved = AppUtils.savedSearches.get(0);
		assertEquals("Bikes", saved.title);
		assertFalse(saved.enabled);
		assertEquals("bike", new SearchParams(saved.id).query);
		app.click("Menu");
		app.click("Saved Searches");
		app.waitForText("[textTitle] Bikes");
		assertTrue(app.screenText().contains("saved: just now") || app.screenText().contains("saved: a few seconds ago"));
	}

	@Test
	public void duplicateAndEmptyNamesGetANumber() {
		AppDriver app = start();
		saveCurrentSearch(app, "bike", "Bikes", false);
		saveCurrentSearch(app, "bike", "Bikes", false);
		saveCurrentSearch(app, "bike", "Bikes", false);
		saveCurrentSearch(app, "sofa", "", false);
		saveCurrentSearch(app, "sofa", "", true);
		String[] titles = new String[AppUtils.savedSearches.size()];
		for (int i = 0; i < titles.length; i++) titles[i] = AppUtils.savedSearches.get(i).title;
		assertArrayEquals(new String[]{"Bikes", "Bikes #1", "Bikes #2", "Saved search #1", "Notifier #1"}, titles);
	}

	@Test
	public void aSavedSearchOpensBackOnTheMainScreen() {
		AppDriver app = start();
		saveCurrentSearch(app, "bike", "Bikes", false);
		long saved = AppUtils.savedSearches.get(0).lastUpdatedTime;
		app.click("Menu");
		app.click("Saved Searches");
		app.click("Bikes");
		app.waitFor(MainScreen_Integrated.class);
		assertTrue(AppUtils.openFromSaved);
		assertTrue(AppUtils.savedSearches.get(0).lastUpdatedTime >= saved);
	}

	@Test
	public void aSavedSearchIsEditedInItsRow() {
		AppDriver app = start();
		saveCurrentSearch(app, "bike", "Bikes", false);
		app.click("Menu");
		app.click("Saved Searches");
		app.click("@buttonExpand");
		app.waitForText("location: San Francisco, CA");
		app.type("@editTitle", "Road bikes");
		app.type("@editQuery", "road bike");
		app.click("@buttonCollapse");
		app.waitForText("[textTitle] Road bikes");
		SavedSearch edited = AppUtils.savedSearches.get(0);
		assertEquals("Road bikes", edited.title);
		assertEquals("road bike", new SearchParams(edited.id).query);
	}

	@Test
	public void searchesAreDeletedOneByOneOrAllAtOnce() {
		AppDriver app = start();
		saveCurrentSearch(app, "bike", "Bikes", false);
		saveCurrentSearch(app, "sofa", "Sofas", false);
		saveCurrentSearch(app, "table", "Tables", false);
		app.click("Menu");
		app.click("Saved Searches");
		app.click("Edit");
		// newest first: the first Delete is the Tables row
		app.click("Delete");
		app.waitForText("Would you like to delete this search?");
		app.click("Ok");
		app.waitUntil(() -> AppUtils.savedSearches.size() == 2, 5000);
		assertFalse(app.screenText().contains("Tables"));
		app.click("Clear all");
		app.waitForText("Would you like to remove all saved searches from your list?");
		app.click("Ok");
		// the list is empty: the screen closes
		app.waitFor(MainScreen_Integrated.class);
		assertEquals(0, AppUtils.savedSearches.size());
	}

	/** The notifiers, as the main screen opens them for the notification of new matches. */
	static void openNotifiers(AppDriver app) {
		Activity main = app.current();
		main.startActivity(new Intent(main, SavedSearches_cPro.class).putExtra("notifierInterface", true));
		app.settle();
		app.waitFor(SavedSearches_cPro.class);
		app.waitForText("[textHeading] Notifiers");
	}

	static void pickTime(AppDriver app, String button, int hour, int minute) {
		app.click(button);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	@Test
	public void notifierSettingsKeepOptionsSoundAndQuietHours() {
		AppDriver app = start();
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
		saveCurrentSearch(app, "bike", "Bike alerts", true);
		openNotifiers(app);
		assertTrue(app.screenText().contains("[textTitle] Bike alerts"));
		app.click("Notification settings");
		app.click("@buttonOption2");
		app.click("@buttonOption4");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Spinner sounds = (Spinner) app.find("@spinnerRingtone");
		sounds.setSelection(2);
		app.settle();
		pickTime(app, "@buttonStartTime", 22, 0);
		pickTime(app, "@buttonEndTime", 7, 30);
		assertEquals("10:00 PM", ((TextView) app.find("@textStartTime")).getText().toString());
		app.click("Save");
		// what was saved is what the next start reads
		SettingsManager.loadNotifications(RuntimeEnvironment.getApplication());
		assertTrue(AppUtils.notificationLed);
		assertFalse(AppUtils.notificationVibrate);
		assertTrue(AppUtils.notificationSound);
		assertTrue(AppUtils.doNotDisturb);
		assertEquals("bell.mp3", AppUtils.notificationSoundFile);
		assertEquals("22:00-7:30", AppUtils.silenceTimes);
	}
}
