/*
 * Answers Geocoder's name lookups under Robolectric by fetching the geocoding JSON reply over
 * HTTP. It builds Address objects from the results array, filling in locality, state, postal code,
 * country and coordinates.
 */
package talmelia.pro.library;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoding service, which Robolectric doesn't have (set for every run in
 * robolectric.properties): Geocoder's name lookup asks Google's geocoding web service, which the
 * stand-in server answers from its own table of cities.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {

	@Implementation
	protected static boolean isPresent() {
		// Always reports the service as present, so the app takes its geocoding path instead of
		// treating the service as missing.
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		String body;
		// The name is URL-encoded into the address query, so spaces and commas pass intact.
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(locationName, "UTF-8"));
		try (InputStream in = url.openStream()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<Address> addresses = new ArrayList<>();
		try {
			JSONArray results = new JSONObject(body).getJSONArray("results");
			// Stops once maxResults addresses are collected; an empty results array gives an empty
			// list.
			for (int i = 0; i < results.length() && addresses.size() < maxResults; i++) {
				JSONObject result = results.getJSONObject(i);
				Address address = new Address(Locale.getDefault());
				JSONArray components = result.getJSONArray("address_components");
				for (int c = 0; c < components.length(); c++) {
					JSONObject component = components.getJSONObject(c);
					// Only the first type of each component is looked at, and components of other
					// types are skipped.
					String type = component.getJSONArray("types").getString(0);
					if (type.equals("locality")) address.setLocality(component.getString("long_name"));
					else if (type.equals("administrative_area_level_1")) address.setAdminArea(component.getString("long_name"));
					else if (type.equals("postal_code")) address.setPostalCode(component.getString("long_name"));
					else if (type.equals("country")) {
						address.setCountryName(component.getString("long_name"));
						address.setCountryCode(component.getString("short_name"));
					}
				}
				JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
				address.setLatitude(location.getDouble("lat"));
				address.setLongitude(location.getDouble("lng"));
				addresses.add(address);
			}
		} catch (Exception e) {
			throw new IOException("unreadable geocoding reply", e);
		}
		return addresses;
	}
}
