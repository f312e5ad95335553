/*
 * Drives the map screen the way the listing screen opens it, and checks the markers it places and
 * the directions page it leads to. showOnMap launches the app and puts the place and title into
 * AppUtils' static fields before it starts ShowSelectedOnMap, because the map screen reads them
 * from there. markers then reaches the GoogleMap inside the map fragment. The tests poll markers
 * until geocoding has finished, and then follow the Directions button.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.map.Directions;
import talmelia.pro.library.map.ShowSelectedOnMap;

/** A listing's place on the map and the way there, opened as the listing screen opens them. */
@RunWith(AppTestRunner.class)
public class MapTest {

	/**
	 * The place and title go into AppUtils' static fields before the screen starts, so
	 * ShowSelectedOnMap finds them when it is created; settle runs the pending start before
	 * waitFor checks the top screen.
	 */
	static AppDriver showOnMap(String place) {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		AppUtils.selectedLocation = place;
		AppUtils.selectedTitle = "Road bike, 54 cm frame";
		Activity top = app.current();
		top.startActivity(new Intent(top, ShowSelectedOnMap.class));
		app.settle();
		app.waitFor(ShowSelectedOnMap.class);
		return app;
	}

	static List<Marker> markers(AppDriver app) {
		// The map fragment is looked up by ViewIds.map on whatever screen is on top, so this only
		// works while ShowSelectedOnMap is current.
		SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) app.current()).getSupportFragmentManager().findFragmentById(ViewIds.map);
		// A one-slot array carries the map out of the callback, since the anonymous class can only
		// capture effectively final locals.
		GoogleMap[] map = new GoogleMap[1];
		fragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		// The map arrives asynchronously, so the test waits up to 5000 ms for the callback to fill
		// the slot.
		app.waitUntil(() -> map[0] != null, 5000);
		return map[0].getMarkers();
	}

	@Test
	public void anAddressIsGeocodedMarkedAndGivesDirections() {
		AppDriver app = showOnMap("San Francisco, CA");
		// Each poll calls markers again, which asks the fragment for its map once more; the
		// address counts as geocoded only once exactly one marker exists.
		app.waitUntil(() -> markers(app).size() == 1, 20000);
		Marker marker = markers(app).get(0);
		assertEquals("Road bike, 54 cm frame", marker.getTitle());
		// A tolerance of 0.001 degrees lets the geocoded point differ slightly from the expected
		// latitude.
		assertEquals(37.7749, marker.getPosition().latitude, 0.001);
		app.click("Directions");
		app.waitFor(Directions.class);
		WebView page = (WebView) app.find("@webView");
		// The assertion message is the loaded URL itself, so a failure shows it; the destination
		// carries the marker's latitude and longitude joined by a comma.
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("&daddr=37.7749,-122.4194"));
		app.click("Close");
		app.waitFor(ShowSelectedOnMap.class);
	}

	@Test
	public void coordinatesNeedNoGeocodingAndAnUnknownPlaceGetsNoMarker() {
		// A place written as "@lat,lng" gives the marker its position directly, and the longitude
		// is checked to 0.0001 degrees.
		AppDriver app = showOnMap("@37.8044,-122.2712");
		app.waitUntil(() -> markers(app).size() == 1, 20000);
		assertEquals(-122.2712, markers(app).get(0).getPosition().longitude, 0.0001);
		app.click("Close");
		app.waitFor(MainScreen_Integrated.class);
		AppDriver unknown = showOnMap("Atlantis");
		// the place was looked up: the progress overlay is gone
		unknown.waitUntil(() -> unknown.current().findViewById(ViewIds.overlayLayout).getVisibility() == View.GONE, 20000);
		// With no match there is no marker, and the directions page that follows gets an empty
		// destination.
		assertEquals(0, markers(unknown).size());
		unknown.click("Directions");
		unknown.waitFor(Directions.class);
		assertTrue(shadowOf((WebView) unknown.find("@webView")).getLastLoadedUrl().endsWith("&daddr="));
	}
}
