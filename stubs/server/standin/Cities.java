/*
 * Part of the stand-in server (see Server): stands in for the outside hosts that place cities,
 * from its own table of cities (data/cities.txt): Google's geocoding (maps.googleapis.com
 * /maps/api/geocode/xml and /json, by postal code, by address text or by coordinates) and ip-api
 * (pro.ip-api.com /csv, the city of the caller's address).
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Cities {

	public static class City {
		public String name, regionCode, region, country, countryCode, postalCode;
		public double latitude, longitude;
		public String[] addressPrefixes;

		/** "City, ST 12345, USA" in the US, "City, Region, Country" elsewhere, as Google writes them. */
		String formattedAddress() {
			return "US".equals(countryCode) ? name + ", " + regionCode + " " + postalCode + ", USA" : name + ", " + region + ", " + country;
		}
	}

	/** A place given by coordinates is in the nearest city within this many km. */
	static final double NEAR_KM = 100;
	private static final List<City> cities = new ArrayList<>();

	static void register() {
		for (String line : Data.lines("cities.txt")) {
			String[] f = line.split("\\|", -1);
			City c = new City();
			c.name = f[0];
			c.regionCode = f[1];
			c.region = f[2];
			c.country = f[3];
			c.countryCode = f[4];
			c.postalCode = f[5];
			c.latitude = Double.parseDouble(f[6]);
			c.longitude = Double.parseDouble(f[7]);
			c.addressPrefixes = f[8].isEmpty() ? new String[0] : f[8].split(",");
			cities.add(c);
		}
		Server.route("/maps/api/geocode/xml", request -> geocodeXml(find(request)));
		Server.route("/maps/api/geocode/json", request -> geocodeJson(find(request)));
		Server.route("/csv*", Cities::ipLocation);
	}

	/** The cities a geocoding request names: by "components=postal_code:<code>", "address" or "latlng". */
	static List<City> find(Request request) {
		List<City> found = new ArrayList<>();
		String components = request.get("components");
		String address = request.get("address").trim().toLowerCase(Locale.ROOT);
		if (components.startsWith("postal_code:")) {
			String code = components.substring("postal_code:".length()).trim();
			for (City c : cities) {
				if (c.postalCode.equalsIgnoreCase(code)) found.add(c);
			}
		} else if (!address.isEmpty()) {
			for (City c : cities) {
				String name = c.name.toLowerCase(Locale.ROOT);
				if (name.startsWith(address) || address.equals(c.postalCode.toLowerCase(Locale.ROOT))
						|| address.equals(name + ", " + c.regionCode.toLowerCase(Locale.ROOT))
						|| address.equals(name + ", " + c.region.toLowerCase(Locale.ROOT))) found.add(c);
			}
		} else if (request.get("latlng").contains(",")) {
			try {
				String[] ll = request.get("latlng").split(",");
				City nearest = nearest(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
				if (nearest != null) found.add(nearest);
			} catch (NumberFormatException e) {
				return found;
			}
		}
		return found;
	}

	static City nearest(double lat, double lng) {
		City nearest = null;
		double best = NEAR_KM;
		for (City c : cities) {
			double d = Listings.distanceKm(lat, lng, c.latitude, c.longitude);
			if (d <= best) {
				best = d;
				nearest = c;
			}
		}
		return nearest;
	}

	static Reply geocodeXml(List<City> found) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
		sb.append(" <status>").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("</status>\n");
		for (City c : found) {
			sb.append(" <result>\n  <type>locality</type>\n  <formatted_address>").append(c.formattedAddress())
					.append("</formatted_address>\n  <geometry>\n   <location>\n    <lat>").append(c.latitude)
					.append("</lat>\n    <lng>").append(c.longitude).append("</lng>\n   </location>\n  </geometry>\n </result>\n");
		}
		return Reply.text(sb.append("</GeocodeResponse>\n").toString());
	}

	/** Google's JSON, pretty-printed as Google prints it (" : " between names and values). */
	static Reply geocodeJson(List<City> found) {
		StringBuilder sb = new StringBuilder("{\n   \"results\" : [\n");
		for (int i = 0; i < found.size(); i++) {
			City c = found.get(i);
			sb.append("      {\n         \"address_components\" : [\n");
			sb.append(component(c.name, c.name, "\"locality\", \"political\"")).append(",\n");
			sb.append(component(c.region, c.regionCode, "\"administrative_area_level_1\", \"political\"")).append(",\n");
			sb.append(component(c.country, c.countryCode, "\"country\", \"political\"")).append(",\n");
			sb.append(component(c.postalCode, c.postalCode, "\"postal_code\"")).append("\n         ],\n");
			sb.append("         \"formatted_address\" : \"").append(c.formattedAddress()).append("\",\n");
			sb.append("         \"geometry\" : {\n            \"location\" : {\n               \"lat\" : ").append(c.latitude)
					.append(",\n               \"lng\" : ").append(c.longitude).append("\n            }\n         }\n      }");
			sb.append(i < found.size() - 1 ? ",\n" : "\n");
		}
		sb.append("   ],\n   \"status\" : \"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"\n}\n");
		return Reply.text(sb.toString());
	}

	static String component(String longName, String shortName, String types) {
		return "            {\n               \"long_name\" : \"" + longName + "\",\n               \"short_name\" : \"" + shortName
				+ "\",\n               \"types\" : [ " + types + " ]\n            }";
	}

	/**
	 * GET /csv[/<address>]: the city of the address (the caller's when none is given) as ip-api's
	 * CSV, "success,country,countryCode,region,regionName,city,zip,lat,lon,timezone,isp,org,as,query",
	 * or "fail,<message>,<address>".
	 */
	static Reply ipLocation(Request request) {
		String address = request.path.startsWith("/csv/") ? request.path.substring("/csv/".length()) : request.address;
		for (City c : cities) {
			for (String prefix : c.addressPrefixes) {
				if (address.startsWith(prefix)) {
					return Reply.text(String.join(",", "success", quote(c.country), c.countryCode, c.regionCode, quote(c.region),
							quote(c.name), c.postalCode, "" + c.latitude, "" + c.longitude, "", "", "", "", address));
				}
			}
		}
		return Reply.text("fail,no city known for this address," + address);
	}

	static String quote(String s) {
		return s.contains(" ") ? "\"" + s + "\"" : s;
	}
}
