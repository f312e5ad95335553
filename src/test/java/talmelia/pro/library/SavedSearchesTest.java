package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SearchParams;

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
}
