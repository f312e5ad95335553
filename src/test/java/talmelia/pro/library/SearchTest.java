/*
 * Drives the main screen's search end to end through AppDriver. Each test starts on the main
 * screen with a city, waits for the first results, then types words, sets filters or reruns a
 * recent query and checks the rows the results list holds. mainScreenIn writes a one-city list to
 * settings before launch, so the app opens straight onto the main screen. results binds every
 * adapter position into its own view holder and reads the title and price, so rows not on screen
 * count too. AppUtils fields are static and outlive a test, so a test that swaps
 * AppUtils.searchUrl puts it back in a finally block.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.SettingsManager;

/** The main screen's search: words, results, load more, filters, recent queries. */
@RunWith(AppTestRunner.class)
public class SearchTest {

	/** The main screen of a user who chose this city before. */
	static AppDriver mainScreenIn(String name, double latitude, double longitude) {
		// The list is replaced rather than appended to, so a city left by an earlier test can't
		// end up in the saved list.
		AppUtils.cityList = new ArrayList<CityEntry>();
		AppUtils.cityList.add(new CityEntry(latitude, longitude, name));
		// saveCityList is given only a context, so it runs after the static list holds the one
		// entry.
		SettingsManager.saveCityList(RuntimeEnvironment.getApplication());
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		return app;
	}

	static AppDriver inSanFrancisco() {
		return mainScreenIn("San Francisco, CA", 37.7749, -122.4194);
	}

	/**
	 * Counts adapter items, not laid-out rows, so rows below the screen are included.
	 */
	private static int resultCount(AppDriver app) {
		return ((RecyclerView) app.find("@resultsList")).getAdapter().getItemCount();
	}

	/**
	 * "title $price" of every result, shown or not (the store also holds what other tests post).
	 */
	static List<String> results(AppDriver app) {
		RecyclerView list = (RecyclerView) app.find("@resultsList");
		@SuppressWarnings("unchecked")
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// Creating and binding a holder for each index reads every item's text without
			// scrolling; view type 0 is passed for all of them.
			RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(row, i);
			// Title and price are joined with one space: "Road bike, 54 cm frame" and "$400" give
			// "Road bike, 54 cm frame $400", the form the assertions compare.
			rows.add(((TextView) row.itemView.findViewById(ViewIds.resultTitle)).getText() + " "
					+ ((TextView) row.itemView.findViewById(ViewIds.resultPrice)).getText());
		}
		return rows;
	}

	@Test
	public void wordsAreSearchedAndMoreResultsLoadOnScroll() {
		AppDriver app = inSanFrancisco();
		// With no words, every listing of the category in the city is found, a page at a time.
		app.waitForText("Oak dining table with four chairs");
		// Only five results are in before scrolling; the rows asserted next come from later pages.
		assertEquals(5, resultCount(app));
		app.scrollToEnd("@resultsList");
		assertTrue(results(app).containsAll(Arrays.asList("2012 Honda Civic $8500", "2018 Toyota Corolla $14500", "Leather jacket, size M $60")));

		// The keyboard's search key: leaving the search box runs the search.
		EditText searchInput = (EditText) app.find("@searchInput");
		searchInput.requestFocus();
		app.type("@searchInput", "bike");
		assertFalse(app.screenText().contains("[searchActionView]"));
		// Sends the IME search action directly, as the keyboard's key would, once the box has
		// focus and holds the word.
		searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		app.waitForText("[searchInput] bike");
		app.waitUntil(() -> results(app).contains("Mountain bike with front suspension $300"), 20000);
		// Every row must contain "bike" in any case; a row that fails is passed as the assertion
		// message.
		for (String row : results(app)) assertTrue(row, row.toLowerCase().contains("bike"));
		assertTrue(results(app).contains("Road bike, 54 cm frame $400"));
	}

	@Test
	public void aSearchWithoutMatchesOrThatFailsSaysSo() {
		AppDriver app = inSanFrancisco();
		app.waitForText("Oak dining table");
		app.type("@searchInput", "harpsichord");
		app.click("Search");
		app.waitForText("[statusText] No listings found.");
		// The URL is kept so the finally block can restore it even when the wait below times out
		// and throws.
		String searchUrl = AppUtils.searchUrl;
		try {
			// Nothing answers on port 1 of localhost, so the request fails and the app shows its
			// failure text rather than the no-match text.
			AppUtils.searchUrl = "https://localhost:1/search.x";
			app.type("@searchInput", "bike");
			app.click("Search");
			app.waitForText("[statusText] The search failed. Please try again.");
		} finally {
			AppUtils.searchUrl = searchUrl;
		}
		assertEquals(0, resultCount(app));
	}

	@Test
	public void aFilterNarrowsTheSearchUntilCleared() {
		AppDriver app = inSanFrancisco();
		app.waitForText("Oak dining table");
		app.click("Filters");
		app.type("(min)", "200");
		app.type("(max)", "500");
		app.click("Done");
		app.waitUntil(() -> results(app).contains("Mountain bike with front suspension $300"), 20000);
		app.scrollToEnd("@resultsList");
		for (String row : results(app)) {
			// The price is read after the last '$': "Mountain bike with front suspension $300"
			// gives 300. Using lastIndexOf means a '$' inside a title does not break the parsing.
			int price = Integer.parseInt(row.substring(row.lastIndexOf('$') + 1));
			assertTrue(row, price >= 200 && price <= 500);
		}
		// The form shows the filters kept for the category.
		app.click("Filters");
		// The form still shows the minimum of 200, so the filter was kept for the category.
		app.waitForText("200");
		app.click("Clear all");
		// At $180 the TV lies below the 200 minimum, so its return shows the filter no longer
		// applies to the search.
		app.waitUntil(() -> results(app).contains("Flat screen TV, 42 inch $180"), 20000);
		assertFalse(AppUtils.searchParameters.containsKey("sss"));
	}

	@Test
	public void aRecentQueryIsSearchedAgainAndTheListCleared() {
		AppDriver app = inSanFrancisco();
		app.type("@searchInput", "table");
		app.click("Search");
		app.waitForText("Oak dining table");
		// An empty search brings back every listing, so "Road bike" appearing shows that "table"
		// is no longer the current query.
		app.type("@searchInput", "");
		app.click("Search");
		app.waitForText("Road bike");
		app.click("Recent");
		app.waitForText("[queryRowText] table");
		app.click("table");
		app.waitForText("[searchInput] table");
		// equals rather than contains: rerunning "table" must give exactly this one row.
		app.waitUntil(() -> results(app).equals(Arrays.asList("Oak dining table with four chairs $250")), 20000);
		app.click("Recent");
		app.click("CLEAR RECENT QUERIES");
		app.waitForText("No recent queries");
	}
}
