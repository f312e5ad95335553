/*
 * Covers saving, listing, editing and deleting searches and notifiers, and the background check
 * that reports new matches. saveCurrentSearch builds a SearchParams for a single city entry and
 * hands its serialized form to the naming screen, so a saved entry's id reads back through new
 * SearchParams(id). Entries collect in AppUtils.savedSearches, which start clears after launch.
 * The notifier tests use WorkManager's test support: backgroundWork installs it with a
 * single-thread executor, notifierWork reads the one unique work item, and waitForCheck polls
 * until a run has finished and the next period is scheduled.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import standin.Listings;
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
		// cityList is reduced to this one entry, so the saved search's location is that city
		// alone.
		CityEntry city = new CityEntry(37.7749, -122.4194, "San Francisco, CA");
		AppUtils.cityList.clear();
		AppUtils.cityList.add(city);
		SearchParams search = new SearchParams(city, words, AppUtils.searchFilters, AppUtils.searchParameters);
		search.saveLocations();
		Activity main = app.current();
		// isNotifier selects a notifier or a plain search, and searchFieldTitle is the heading the
		// naming screen shows above the name field.
		main.startActivity(new Intent(main, NameSearch_cPro.class)
				.putExtra("searchString", search.serialize())
				.putExtra("isNotifier", notifier)
				.putExtra("searchFieldTitle", notifier ? "Name this notifier" : "Name this search"));
		app.settle();
		app.waitFor(NameSearch_cPro.class);
		app.type("@searchNameField", name);
		// Returns only once the naming screen has closed back to the main screen, so the new entry
		// is in AppUtils.savedSearches when the caller goes on.
		app.click("@saveButton");
		app.waitFor(MainScreen_Integrated.class);
	}

	static AppDriver start() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		// Cleared only after the main screen is up, so each test starts with an empty list
		// whatever the launch loaded.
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
		// enabled stays false for a plain search; the notifier saved in the next test has it true.
		assertFalse(saved.enabled);
		assertEquals("bike", new SearchParams(saved.id).query);
		app.click("Menu");
		app.click("Saved Searches");
		app.waitForText("[textTitle] Bikes");
		// The age text depends on timing, so either wording is accepted.
		assertTrue(app.screenText().contains("saved: just now") || app.screenText().contains("saved: a few seconds ago"));
	}

	@Test
	public void theSearchShownIsSavedFromTheMenuWithItsQuery() {
		AppDriver app = SearchTest.inSanFrancisco();
		AppUtils.savedSearches.clear();
		app.type("@searchInput", "bike");
		app.click("Search");
		app.waitForText("Mountain bike");
		app.click("Menu");
		app.click("Save Search");
		// Save Search fills the name field with the query's words.
		app.waitForText("[searchNameField] bike");
		app.type("@searchNameField", "My bikes");
		app.click("@saveButton");
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("Saved Searches");
		app.click("@buttonExpand");
		app.waitForText("[editQuery] bike");
		assertTrue(app.screenText().contains("[editTitle] My bikes"));
		app.back();
		// a notifier of the same search, named after its words
		app.click("Menu");
		app.click("Save as Notifier");
		app.waitForText("[searchFieldTitle] Name this notifier");
		// Saving without typing keeps the prefilled words as the notifier's title. Because it is
		// the same search, it shares its id with the entry saved before it.
		app.click("@saveButton");
		app.waitFor(MainScreen_Integrated.class);
		SavedSearch notifier = AppUtils.savedSearches.get(1);
		assertTrue(notifier.enabled && notifier.title.equals("bike") && notifier.id.equals(AppUtils.savedSearches.get(0).id));
		// the menu's Notifiers lists it with the notifier settings
		app.click("Menu");
		app.click("Notifiers");
		app.waitForText("[textHeading] Notifiers");
		assertTrue(app.screenText().contains("[textTitle] bike"));
	}

	@Test
	public void duplicateAndEmptyNamesGetANumber() {
		AppDriver app = start();
		saveCurrentSearch(app, "bike", "Bikes", false);
		saveCurrentSearch(app, "bike", "Bikes", false);
		saveCurrentSearch(app, "bike", "Bikes", false);
		// A name's first use stays bare, and each repeat gets the next number from #1. An empty
		// name takes a default for its kind, numbered from #1 separately for plain searches and
		// for notifiers.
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
		// Noted before reopening, so the test can check that opening from the list leaves
		// lastUpdatedTime no earlier.
		long saved = AppUtils.savedSearches.get(0).lastUpdatedTime;
		app.click("Menu");
		app.click("Saved Searches");
		app.click("Bikes");
		app.waitFor(MainScreen_Integrated.class);
		// the main screen runs it again: its words and its results
		app.waitForText("[searchInput] bike");
		app.waitForText("Road bike, 54 cm frame");
		assertTrue(app.screenText().contains("[citiesButton] San Francisco, CA"));
		// The flag stays set after a search is opened from the saved list.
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
		// Collapsing the row commits the edits: both the title and the query read back from the id
		// change.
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
		saveCurrentSearch(app, "lamp", "Lamps", true);
		app.click("Menu");
		app.click("Saved Searches");
		app.click("Edit");
		// newest first: the first Delete is the Tables row
		app.click("Delete");
		app.waitForText("Would you like to delete this search?");
		app.click("Ok");
		// The count can drop after the dialog closes, so it is polled for up to 5000 ms.
		app.waitUntil(() -> AppUtils.savedSearches.size() == 3, 5000);
		assertFalse(app.screenText().contains("Tables"));
		app.click("Clear all");
		app.waitForText("Would you like to remove all saved searches from your list?");
		app.click("Ok");
		// the list is empty: the screen closes, and the notifier, not listed there, stays
		app.waitFor(MainScreen_Integrated.class);
		assertEquals(1, AppUtils.savedSearches.size());
		assertEquals("Lamps", AppUtils.savedSearches.get(0).title);
	}

	/** The notifiers, as the main screen opens them for the notification of new matches. */
	static void openNotifiers(AppDriver app) {
		Activity main = app.current();
		// notifierInterface true opens the list screen as the notifiers view, under the heading
		// Notifiers.
		main.startActivity(new Intent(main, SavedSearches_cPro.class).putExtra("notifierInterface", true));
		app.settle();
		app.waitFor(SavedSearches_cPro.class);
		app.waitForText("[textHeading] Notifiers");
	}

	static void pickTime(AppDriver app, String button, int hour, int minute) {
		app.click(button);
		// The button's time picker is Robolectric's latest dialog. updateTime followed by the
		// positive button delivers the time as a user would, and settle lets the screen update its
		// label.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	@Test
	public void notifierSettingsKeepOptionsSoundAndQuietHours() {
		AppDriver app = start();
		// A test WorkManager is installed before the notifier is saved, because saving a notifier
		// enqueues background work.
		WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
		saveCurrentSearch(app, "bike", "Bike alerts", true);
		openNotifiers(app);
		assertTrue(app.screenText().contains("[textTitle] Bike alerts"));
		app.click("Notification settings");
		app.click("@buttonOption2");
		app.click("@buttonOption4");
		// Robolectric's MediaPlayer needs media info for every source it prepares; a 500 ms
		// duration with no preparation delay lets any sound the spinner plays be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Spinner sounds = (Spinner) app.find("@spinnerRingtone");
		// Position 2 is the sound that is saved below as bell.mp3.
		sounds.setSelection(2);
		app.settle();
		// The label shows 10:00 PM, but the stored quiet hours use 24-hour form with no leading
		// zero on the hour: 22:00-7:30.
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

	/** WorkManager's test support, running the app's work on a thread of its own as Android does. */
	static TestDriver backgroundWork() {
		Context context = RuntimeEnvironment.getApplication();
		// With a single-thread executor, the worker runs off the test thread, so its results are
		// seen only by polling with waitUntil.
		WorkManagerTestInitHelper.initializeTestWorkManager(context,
				new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
		return WorkManagerTestInitHelper.getTestDriver(context);
	}

	static WorkInfo notifierWork() throws Exception {
		// Looks up the unique work named by AppUtils.notifierWork; exactly one item must exist,
		// whatever its state.
		List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(AppUtils.notifierWork).get();
		assertEquals(1, work.size());
		return work.get(0);
	}

	/** Waits until the periodic check has run and waits for its next period. */
	static void waitForCheck(AppDriver app) {
		app.waitUntil(() -> {
			try {
				WorkInfo work = notifierWork();
				// After a run, the periodic work is ENQUEUED again. A next schedule time more than
				// 60000 ms ahead shows that the current run has completed and the next period has
				// been set.
				return work.getState() == WorkInfo.State.ENQUEUED && work.getNextScheduleTimeMillis() > System.currentTimeMillis() + 60000;
			} catch (Exception e) {
				// Checked exceptions from get() are rethrown as AssertionError, so the lambda can
				// serve as a plain condition.
				throw new AssertionError(e);
			}
		}, 20000);
	}

	/** Another user posts a bike near San Francisco. */
	static void someonePostsABike(String id) {
		Listings.Listing bike = new Listings.Listing();
		bike.postingId = id;
		bike.userId = "1003";
		bike.category = "sss";
		bike.subcategory = "spo";
		bike.title = "Kids bike with training wheels";
		bike.price = "60";
		bike.location = "San Francisco, CA";
		// The coordinates lie next to the saved city entry, so the listing falls inside the
		// notifier's search.
		bike.latitude = 37.77;
		bike.longitude = -122.42;
		// updated is in seconds and one minute ahead, so it is newer than the newest match that
		// the first check recorded.
		bike.updated = System.currentTimeMillis() / 1000 + 60;
		Listings.put(bike);
	}

	@Test
	public void aNotifierIsCheckedInTheBackgroundAndItsNotificationOpensTheNotifiers() throws Exception {
		AppDriver app = start();
		TestDriver driver = backgroundWork();
		saveCurrentSearch(app, "bike", "Bike alerts", true);
		SavedSearch notifier = AppUtils.savedSearches.get(0);
		// the first check runs at once: it notes the newest match of each place and tells of nothing
		waitForCheck(app);
		// The first check fills paramValues but leaves newMatchCount at 0 and posts no
		// notification.
		assertTrue(notifier.paramValues.length() > 0);
		assertEquals(0, notifier.newMatchCount);
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertEquals(0, shadowOf(manager).size());
		someonePostsABike("9501");
		// setPeriodDelayMet makes the periodic work run again without waiting out its period.
		driver.setPeriodDelayMet(notifierWork().getId());
		app.waitUntil(() -> notifier.newMatchCount == 1, 20000);
		waitForCheck(app);
		assertEquals(1, notifier.updateCount);
		// The notification is looked up with the notifier's title as tag and
		// NotificationIds.notifierId as id.
		Notification notification = shadowOf(manager).getNotification("Bike alerts", NotificationIds.notifierId);
		assertEquals("Bike alerts", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("1 new:"));
		// the notification opens the main screen, which opens the notifiers
		notification.contentIntent.send();
		app.settle();
		app.waitFor(SavedSearches_cPro.class);
		app.waitForText("sent notifications: 1");
		assertEquals(0, shadowOf(manager).size());
		// with no notifier left, the background check stops
		app.click("Edit");
		app.click("Delete");
		app.click("Ok");
		app.waitFor(MainScreen_Integrated.class);
		// Deleting the only notifier empties the list, which closes the screen, and the unique
		// work ends up CANCELLED.
		assertEquals(WorkInfo.State.CANCELLED, notifierWork().getState());
	}

	@Test
	public void duringQuietHoursTheCheckWaits() throws Exception {
		AppDriver app = start();
		TestDriver driver = backgroundWork();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		AppUtils.doNotDisturb = true;
		// Quiet hours run from the start of the previous hour to the end of the next one: at hour
		// 14 that gives 13:00-15:59, and at hour 0 it wraps to 23:00-1:59.
		AppUtils.silenceTimes = (hour + 23) % 24 + ":00-" + (hour + 1) % 24 + ":59";
		// Written to settings before the notifier is saved, so the run that follows the save
		// already sees the quiet hours.
		SettingsManager.saveNotifications(RuntimeEnvironment.getApplication());
		saveCurrentSearch(app, "bike", "Bike alerts", true);
		SavedSearch notifier = AppUtils.savedSearches.get(0);
		waitForCheck(app);
		// The run completed and rescheduled but made no check, so lastCheckedTime is still 0.
		assertEquals(0, notifier.lastCheckedTime);
		// after the quiet hours it checks again
		AppUtils.silenceTimes = (hour + 2) % 24 + ":00-" + (hour + 3) % 24 + ":00";
		SettingsManager.saveNotifications(RuntimeEnvironment.getApplication());
		driver.setPeriodDelayMet(notifierWork().getId());
		// After the forced period, the check runs and sets lastCheckedTime; it is polled for up to
		// 20000 ms.
		app.waitUntil(() -> notifier.lastCheckedTime > 0, 20000);
	}
}
