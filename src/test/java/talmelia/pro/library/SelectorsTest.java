/*
 * Exercises the city and category pickers reached from the main screen. Tests start from a plain
 * launch and add cities through addCityByName. That helper opens CitySelector_cPro only when the
 * main screen is current, so calls can follow one another while the selector stays open. After
 * each choice the tests wait for the main screen's button text and for SearchTest.results to
 * include listings of the new city or category. Some tests then launch again to check that the
 * choice was kept. The GPS tests use Robolectric's LocationManager shadow to grant permission,
 * switch the provider and deliver a fix.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import talmelia.pro.library.commons.AppUtils;

/** Choosing the category and the cities of the main screen's search. */
@RunWith(AppTestRunner.class)
public class SelectorsTest {

	/**
	 * Unlike SearchTest.mainScreenIn, it saves no city before launching.
	 */
	private static AppDriver mainScreen() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		return app;
	}

	/** On the main screen, or in the city selector when it is open. */
	static void addCityByName(AppDriver app, String typed, String city) {
		// The selector is opened only from the main screen; when it is already current, the name
		// is typed straight into its search box.
		if (app.current() instanceof MainScreen_Integrated) {
			app.click("@citiesButton");
			app.waitFor(CitySelector_cPro.class);
		}
		app.type("@searchInput", typed);
		app.click("Find");
		// Waits for the found city's row before tapping it; tapping before the lookup answers
		// would find no such text.
		app.waitForText(city);
		app.click(city);
		// The row shows its tap for a moment before the city is added.
		app.idle(200);
	}

	@Test
	public void citiesFoundByNameAndZipAreSearchedIn() {
		AppDriver app = mainScreen();
		app.waitForText("Choose the cities to search in.");
		// Chicago is the first city, so it is added through the selector opened by the helper.
		addCityByName(app, "Chicago", "Chicago, IL");
		// The first city closes the selector and the search runs there.
		app.waitFor(MainScreen_Integrated.class);
		app.waitUntil(() -> SearchTest.results(app).contains("Laptop, 13 inch $650"), 20000);
		// A zip code finds a city too: "10001" gives the "New York, NY" row.
		addCityByName(app, "10001", "New York, NY");
		// Later cities keep the selector open.
		app.waitForText("(toast) New York, NY has been added to the list of search locations");
		app.back();
		// The button lists the cities in the order they were added, separated by "; ".
		app.waitForText("[citiesButton] Chicago, IL; New York, NY");
		app.waitUntil(() -> SearchTest.results(app).containsAll(java.util.Arrays.asList("Vintage bookshelf $90", "Laptop, 13 inch $650")), 20000);
	}

	@Test
	public void myCitiesAreReorderedAndRemoved() {
		AppDriver app = mainScreen();
		addCityByName(app, "Chicago", "Chicago, IL");
		addCityByName(app, "Boston", "Boston, MA");
		addCityByName(app, "Seattle", "Seattle, WA");
		app.click("@tab1Button");
		app.waitForText("Drag the handle to reorder.");
		RecyclerView list = (RecyclerView) app.find("@selectedCitiesList");
		// The adapter's methods are called directly in place of a drag and a swipe.
		CitySelector_cPro.ListEditor editor = (CitySelector_cPro.ListEditor) list.getAdapter();
		// The list is Chicago, Boston, Seattle. moveItem(2, 0) gives Seattle, Chicago, Boston, and
		// removeItem(1) then drops Chicago, leaving Seattle, Boston.
		editor.moveItem(2, 0);
		editor.removeItem(1);
		app.back();
		app.waitForText("[citiesButton] Seattle, WA; Boston, MA");
		// The list is kept: the next start searches the same cities.
		AppDriver again = mainScreen();
		again.waitForText("[citiesButton] Seattle, WA; Boston, MA");
	}

	@Test
	public void aCityAlreadyCoveredIsRefused() {
		AppDriver app = mainScreen();
		addCityByName(app, "San Francisco", "San Francisco, CA");
		// Oakland falls inside the San Francisco search, so it is refused with a dialog that names
		// the covering city.
		addCityByName(app, "Oakland", "Oakland, CA");
		app.waitForText("This location is already covered by your San Francisco, CA search.");
		app.click("Ok");
		// A zip code that resolves to a city already in the list gets a different refusal.
		addCityByName(app, "94110", "San Francisco, CA");
		app.waitForText("This location has already been selected.");
		// Neither refusal added an entry, so only San Francisco remains.
		assertEquals(1, AppUtils.cityList.size());
	}

	@Test
	public void theGpsPositionNamesTheCurrentCity() {
		// Grants fine location to the application, so the selector can read GPS fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppDriver app = mainScreen();
		app.click("@citiesButton");
		app.waitFor(CitySelector_cPro.class);
		// The fix at 37.80, -122.27 is named "Oakland, CA" by the app, as the wait below checks.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.80);
		fix.setLongitude(-122.27);
		shadowOf(lm).simulateLocation(fix);
		app.waitForText("[currentCityText] Oakland, CA");
		// Adding the current city as the first city returns to the main screen, as a name search
		// does.
		app.click("@addCurrentCityButton");
		app.waitFor(MainScreen_Integrated.class);
		app.waitForText("[citiesButton] Oakland, CA");
		app.waitUntil(() -> SearchTest.results(app).contains("2012 Honda Civic $8500"), 20000);
	}

	@Test
	public void withoutGpsTheAddressPlacesTheFirstCity() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppDriver app = mainScreen();
		app.click("@citiesButton");
		app.waitFor(CitySelector_cPro.class);
		// GPS is on when the selector opens and is switched off afterwards. No fix is ever
		// delivered, yet the current city still reads San Francisco, CA.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		app.waitForText("[currentCityText] San Francisco, CA");
		// Backing out while that city is shown makes it the search city, and its listings load.
		app.back();
		app.waitForText("[citiesButton] San Francisco, CA");
		app.waitUntil(() -> SearchTest.results(app).contains("Oak dining table with four chairs $250"), 20000);
	}

	@Test
	public void aCategoryIsChosenAndKept() {
		AppDriver app = mainScreen();
		addCityByName(app, "San Francisco", "San Francisco, CA");
		app.waitForText("Oak dining table");
		app.click("@categoryButton");
		app.waitFor(CategorySelector_cpro.class);
		app.click("Housing");
		// Housing opens the group, and this entry chooses the category, which closes the selector.
		app.click("Apartments+housing For Rent");
		app.waitFor(MainScreen_Integrated.class);
		app.waitForText("[categoryButton] Apartments+housing For Rent");
		app.waitUntil(() -> SearchTest.results(app).contains("Sunny two bedroom apartment in the Mission $3200"), 20000);
		// The previous category's listing is gone, so the search was replaced and not merged.
		assertFalse(SearchTest.results(app).contains("Oak dining table with four chairs $250"));
		// A new launch shows the same category and its results, so the choice was saved.
		AppDriver again = mainScreen();
		again.waitForText("[categoryButton] Apartments+housing For Rent");
		again.waitUntil(() -> SearchTest.results(again).contains("Sunny two bedroom apartment in the Mission $3200"), 20000);
	}
}
