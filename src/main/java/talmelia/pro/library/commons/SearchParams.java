/*
 * Holds one search: its location, keyword, category and filter string, plus a list of saved
 * cities, and turns them into request parameters and a single saved line. One constructor builds
 * it from a city, filters and a value map; the other parses a line made by serialize.
 * buildQueryParams rebuilds params from the fields, so code that changes the fields must call
 * refreshParams before using params.
 */
package talmelia.pro.library.commons;

import java.util.ArrayList;
import java.util.HashMap;

import talmelia.pro.library.CityEntry;
import talmelia.pro.library.SearchFilters;
import org.apache.commons.lang3.StringUtils;

public class SearchParams {
    public String locationName = "";
    public double latitude = 0.0;
    public double longitude = 0.0;

    public HashMap<String, String> params = new HashMap<String, String>();
    public String query = "";

    public String category = "";
    public String filterKey = "";
    public String filters = "";

    public String locations = "";

    /**
     * These separators contain no regex metacharacters, so using them with String.split matches
     * them literally.
     */
    public String fieldSeparator = "=_=:=";
    public String entrySeparator = ";__=;";
    public String pairSeparator = ":__:";

    public SearchParams(CityEntry location, String keyword, SearchFilters currentFilters, HashMap<String, String> values) {
        locationName = location.name;
        latitude = location.latitude;
        longitude = location.longitude;

        query = keyword;

        filterKey = currentFilters.tertiaryFilter.second;
        category = currentFilters.quaternaryFilter.second;

        // The filter string is looked up in values with the tertiary filter's key. A missing or
        // empty entry gives an empty filter string.
        if (values.get(filterKey) == null || values.get(filterKey).isEmpty()) {
            filters = "";
        } else {
            filters = values.get(filterKey);
        }

        if (category.equals("zip")) {
            // zip searches drop the f and t parameters
            filters = filters.replaceAll("(&[ft]=[0-9]+)", "");
        }

        refreshParams();
    }

    /**
     * The field order matches serialize: 1 name, 2 "lat,lon", 4 params, 6 filters, 7 query, 8
     * filterKey, 9 category, 10 locations. Fields 3 and 5 are skipped. With fewer than ten fields
     * the defaults stay, and params is taken from the saved field instead of being rebuilt.
     */
    public SearchParams(String savedLine) {
        String[] parts = savedLine.split(fieldSeparator);

        if (parts.length >= 10) {
            locationName = parts[1];
            latitude = 0.0;
            longitude = 0.0;

            String[] coords = parts[2].split(",");
            if (coords.length == 2) {
                latitude = AppUtils.parseDoubleInRange(coords[0], 0.0, -1.7976931348623157E308, 1.7976931348623157E308);
                longitude = AppUtils.parseDoubleInRange(coords[1], 0.0, -1.7976931348623157E308, 1.7976931348623157E308);
            }

            String savedParams = parts[4];
            filters = parts[6];
            query = parts[7];
            filterKey = parts[8];
            category = parts[9];

            params.clear();

            String[] tmpParams = savedParams.split(entrySeparator);
            for (String tmpParam: tmpParams) {
                String[] values = tmpParam.split(pairSeparator);
                if (values.length == 2 && values[0].length() > 0 && values[1].length() > 0) {
                    params.put(values[0], values[1]);
                }
            }
        }

        locations = parts.length >= 11 ? parts[10] : "";
    }

    /**
     * Filter pairs are added after q, c and u, so a filter with the same key replaces them. A
     * leading "&" gives an empty first entry, and that entry is skipped, as are pairs without
     * exactly one "=" or with an empty side.
     */
    private void buildQueryParams() {
        params.clear();

        if (query.length() > 0) {
            params.put("q", query);
        }

        params.put("c", category);
        params.put("u", latitude + "," + longitude);

        if (filters.length() == 0) {
            return;
        }

        String[] tmpParams = filters.split("&");
        for (int i = 0; i < tmpParams.length; i++) {
            String[] values = tmpParams[i].split("=");
            if (values.length == 2 && values[0].length() > 0 && values[1].length() > 0) {
                params.put(values[0], values[1]);
            }
        }
    }

    /**
     * Stores each city as "lat:__:lon:__:name", the three-field form that getLocation parses.
     */
    public void saveLocations() {
        ArrayList<String> locationEntries = new ArrayList<String>();

        for (int i = 0; i < AppUtils.cityList.size(); i++) {
            CityEntry location = AppUtils.cityList.get(i);
            locationEntries.add(location.latitude + pairSeparator + location.longitude + pairSeparator + location.name);
        }

        locations = StringUtils.join(locationEntries, entrySeparator);
    }

    /**
     * Copies the entries into a new map, so changes to the result leave params unchanged.
     */
    public HashMap<String, String> copyParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        for (String key: params.keySet()) {
            result.put(key, params.get(key));
        }
        return result;
    }

    public void refreshParams() {
        buildQueryParams();
    }

    public int getLocationCount() {
        // An empty list counts as one location, the current one, which matches getLocation
        // returning the current fields in that case.
        return "".equals(locations) ? 1 : locations.split(entrySeparator).length;
    }

    public CityEntry getLocation(int index) {
        if ("".equals(locations)) {
            return new CityEntry(latitude, longitude, locationName);
        }

        // An index out of range, or an entry without exactly three fields, returns this built-in
        // default location.
        String newLocationName = "New York";
        double newLatitude = 40.7128;
        double newLongitude = -74.0060;

        String[] locationEntries = locations.split(entrySeparator);
        if (index >= 0 && index < locationEntries.length) {
            String[] coords = locationEntries[index].split(pairSeparator);
            if (coords.length == 3) {
                newLatitude = AppUtils.parseDoubleInRange(coords[0], 0.0, -1.7976931348623157E308, 1.7976931348623157E308);
                newLongitude = AppUtils.parseDoubleInRange(coords[1], 0.0, -1.7976931348623157E308, 1.7976931348623157E308);
                newLocationName = coords[2];
            }
        }

        return new CityEntry(newLatitude, newLongitude, newLocationName);
    }

    public String serialize() {
        ArrayList<String> fields = new ArrayList<String>();

        for (String key: params.keySet()) {
            if (params.get(key).length() > 0) {
                fields.add(key + pairSeparator + params.get(key));
            }
        }

        // The trailing "EOF" keeps String.split from dropping empty fields at the end, such as an
        // empty locations field, so the parsing constructor still finds at least ten fields.
        // Params with empty values are left out, and their order follows the HashMap.
        String line = "1" + fieldSeparator +
                locationName + fieldSeparator +
                latitude + ',' + longitude + fieldSeparator +
                AppUtils.appVersion + fieldSeparator +
                StringUtils.join(fields, entrySeparator) + fieldSeparator +
                "unused" + fieldSeparator +
                filters + fieldSeparator +
                query + fieldSeparator +
                filterKey + fieldSeparator +
                category + fieldSeparator +
                locations + fieldSeparator +
                "EOF";

        return line;
    }

    /**
     * Only the location fields change. Parameter "u" keeps the old coordinates until refreshParams
     * runs.
     */
    public void selectLocation(int index) {
        CityEntry location = getLocation(index);
        latitude = location.latitude;
        longitude = location.longitude;
        locationName = location.name;
    }
}
