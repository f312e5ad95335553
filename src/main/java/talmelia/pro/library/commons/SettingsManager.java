/*
 * Persists the app's settings and cached lists as small key-value files in app-private storage and
 * loads them back into static fields of AppUtils, StatsSettings and the search filter holder. Save
 * methods fill a HashMap and pass it to writeSettingsFile, which joins the entries with the
 * separator constants and escapes newlines; file-backed loaders call readSettingsFile, which
 * undoes that and, when no file exists yet, migrates the matching SharedPreferences into a new
 * file. loadAllSettings runs the loaders in a fixed order and only then sets the flags that
 * isInitialized and ensureLoaded check, and some save methods call ensureLoaded before writing.
 * Other methods parse raw resource text into filter definitions, category lists and product
 * catalogs, build readable filter summaries from stored search parameters, and keep expiring lists
 * of hidden and already-seen ads. saveDeviceLocationInfo can also start a background GPS upload
 * whose outcome feeds back into the uploaded coordinates.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.CityEntry;
import talmelia.pro.library.RawResources;
import talmelia.pro.library.SavedSearch;
import talmelia.pro.library.SearchFilters;
import talmelia.pro.library.StringPair;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.HttpHelper;
import talmelia.pro.library.account.NameValuePair;
import talmelia.pro.library.listing.Posting;
import talmelia.pro.library.listing2.ProductCatalog;
import talmelia.pro.library.listing2.VariantSize;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * All members are static; apart from the three separator strings the class holds no state of its
 * own and reads and writes fields on AppUtils, StatsSettings and the objects they reference, so
 * callers on different threads share the same globals.
 */
public class SettingsManager {

    /**
     * Separates one key-value entry from the next inside a settings file. readSettingsFile passes
     * it to String.split, which treats it as a regular expression, so any replacement must avoid
     * unescaped regex metacharacters, and a stored value that contains this sequence is cut into
     * separate entries on reload.
     */
    public static String ENTRY_SEPARATOR = "#~!~#";
    /**
     * Separates a key from its value. readSettingsFile keeps an entry only when the split yields
     * exactly two parts, so a value holding this sequence is lost, and so is an empty value:
     * "k-:#:-" splits to just ["k"] because split drops trailing empty strings, and the key comes
     * back absent.
     */
    public static String KEY_VALUE_SEPARATOR = "-:#:-";

    /**
     * Separates latitude, longitude and name on each line written by saveCityList; loadCityList
     * skips any line that does not split into exactly three parts, so a city name containing this
     * sequence is not restored.
     */
    public static String FIELD_SEPARATOR = "--==::";

    /**
     * Puts the status fields back to the sentinels loadPenguinsStatus treats as unset: -1 for the
     * level and check timestamp and empty strings for the rest. Only memory changes;
     * savePenguinsStatus must follow to make the reset persistent.
     */
    public static void resetStatusFields() {
        AppUtils.statusOfUserId = "";
        AppUtils.statRecords = "";
        AppUtils.statRules = "";
        AppUtils.lastStatusCheckTimestamp = -1L;
        AppUtils.statusLevel = -1;
    }

    /**
     * Restores settingsInfoFlag, defaulting to 0 when the key is missing. The stored value goes
     * through Integer.parseInt, so a non-numeric value throws NumberFormatException out of this
     * method and the flag stays at the 0 set just before the read.
     */
    public static void loadSettingsInfo(Context context) {
        AppUtils.settingsInfoFlag = 0;
        HashMap<String, String> data = readSettingsFile(SettingsFile.SETTINGS_INFO, context);
        AppUtils.settingsInfoFlag = data.containsKey("settingsInfoFlag") ? Integer.parseInt(data.get("settingsInfoFlag")) : 0;
    }

    /**
     * Returns the value of parameter sep from an "&"-separated query, cut at the first "::", or ""
     * when absent or empty. A null queryString means the stored search parameters for key are
     * searched instead. Example: sep "price" and query "&price=100::low&q=x" lose the leading "&",
     * split into "price=100::low" and "q=x", the first splits on "=" into "price" and "100::low",
     * and "100" is returned.
     */
    public static String extractSearchValue(String sep, String key, String queryString) {
        String searchParamsTmp = AppUtils.searchParameters.containsKey(key) ? AppUtils.searchParameters.get(key) : "";
        String searchParams = queryString == null ? searchParamsTmp : queryString;
        String searchParamsStripped = searchParams.startsWith("&") ? searchParams.substring(1) : searchParams;
        String[] array1 = searchParamsStripped.split("&");
        for (int i = 0; i < array1.length; i++) {
            String s1 = array1[i];
            // contains(sep) is only a cheap pre-filter; the exact name comparison follows, so
            // "minprice=5" does not match sep "price".
            if (!s1.contains("=") || !s1.contains(sep)) continue;
            // Every "=" splits, and only the part after the first one is read, so text after a
            // second "=" is ignored.
            String[] array2 = s1.split("=");
            if (array2[0].equals(sep) && array2.length > 1 && !array2[1].isEmpty()) {
                // The first pair whose name matches and whose value is non-empty wins; later
                // duplicates are not seen.
                return array2[1].split("::")[0];
            }
        }
        return "";
    }

    /**
     * Blanks every account field in memory only, without touching the file; loadSession calls this
     * on a fresh AccountInfo so that any key missing from the session file falls back to these
     * empty or zero values, and saveSession must be called to persist a logout.
     */
    public static void resetSession() {
        AppUtils.account.sessionId = "";
        AppUtils.account.sessionIdTimestamp = 0L;
        AppUtils.account.userId = "";
        AppUtils.account.username = "";
        AppUtils.account.password = "";
        AppUtils.account.fullName = "";
        AppUtils.account.email = "";
        AppUtils.account.cityState = "";
        AppUtils.account.emailValidated = 0;
        AppUtils.account.hasPhoto = 0;
        AppUtils.account.key = "";
    }

    /**
     * Builds a readable, comma-joined summary of the search parameters stored under key, for
     * example "Price from 100 to 500, 2+ bedrooms", or "no filtering" when nothing is stored or
     * nothing is recognised. It first maps each parameter code to a display name and a field type
     * using the definition lines from collectFilterLines, then walks the stored "code=value" pairs
     * in two rounds: the first collects lower and upper bounds per display name, the second prints
     * each range once and formats the other field types.
     */
    public static String buildFilterSummary(String sep, String key) {
        if (AppUtils.searchParameters.get(key) == null || AppUtils.searchParameters.get(key).isEmpty()) {
            return "no filtering";
        }
        String filterOptions = "";
        HashMap<String, String> keysToField = new HashMap<String, String>();
        HashMap<String, String> keysToEntryKeys = new HashMap<String, String>();
        // Definition lines look like "label---code=value&code=value"; the label before the first
        // "---" is the fallback display name for codes on that line.
        String[] lines = collectFilterLines(sep, key).split("\n");
        for (int i = 0; i < lines.length; i++) {
            String[] tmp = lines[i].split("---");
            String token = tmp[0];
            // stripBeforeDashes removes the label, leaving only the query part for
            // parseQueryParams.
            String line = stripBeforeDashes(lines[i]);
            ArrayList<String> keyValuePairs = parseQueryParams(line);
            for (int j = 0; j < keyValuePairs.size(); j++) {
                // Each item from parseQueryParams is "code,value,display"; commas inside bracketed
                // option lists were already turned into "__" there, which keeps this three-way
                // split intact.
                String[] pair = keyValuePairs.get(j).split(",");
                String keyCode = pair[0];
                String fieldName = pair.length > 1 ? pair[1] : "";
                String fieldValue = pair.length > 2 ? pair[2] : "";
                // Codes starting with ":" are markers, not parameters; this is how the ":general:"
                // line added by collectFilterLines is skipped, since it has no "---" and parses to
                // the code ":general:".
                if (keyCode.startsWith(":")) continue;
                int fieldType;
                // The first matching test decides the type: 1 sort, 2 checkbox, 3 free text (a
                // definition value that is empty, shown by "=," or a trailing "="), 4 bedrooms or
                // bathrooms, 5 multiselector, 0 anything else. A checkbox line ending in "=" is
                // therefore type 2, not 3.
                if (lines[i].startsWith("sort")) fieldType = 1;
                else if (lines[i].startsWith("checkbox")) fieldType = 2;
                else if (lines[i].contains("=,") || lines[i].endsWith("=")) fieldType = 3;
                else if (lines[i].startsWith("bedrooms") || lines[i].startsWith("bathrooms"))
                    fieldType = 4;
                else if (lines[i].startsWith("multiselector")) fieldType = 5;
                else fieldType = 0;
                // Here fieldValue holds the display part of the definition and fieldName the
                // definition value; a code with no display part is shown under the line's label.
                if ("".equals(fieldValue)) fieldValue = token;
                // Later lookups split this string on ":::" and ignore it unless exactly two parts
                // come back, so a display name containing ":::" silently hides the field.
                keysToField.put(keyCode, fieldValue + ":::" + fieldType);
                // For multiselectors the definition value is the "code__label##code__label" option
                // list that round two looks up.
                keysToEntryKeys.put(keyCode, fieldName);
            }
        }
        ArrayList<String> entries = new ArrayList<String>();
        // The stored parameters are the "&"-joined "code=value" pairs for this key; codes without
        // a definition in keysToField are skipped below.
        String[] array2 = AppUtils.searchParameters.get(key).split("&");
        ArrayList<String> fieldKeys = new ArrayList<String>(Arrays.asList(array2));
        HashMap<String, String> minValues = new HashMap<String, String>();
        HashMap<String, String> maxValues = new HashMap<String, String>();
        HashMap<String, String> printedFields = new HashMap<String, String>();
        // Two passes over the same list let a range print both bounds even when its max code comes
        // before its min code in the stored string.
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < fieldKeys.size(); i++) {
                String fieldKey = fieldKeys.get(i);
                if (!fieldKey.contains("=")) continue;
                String[] keyValue = fieldKey.split("=");
                String fieldKey2 = keyValue[0];
                String fieldValue = keyValue.length > 1 ? keyValue[1] : "";
                if (!keysToField.containsKey(fieldKey2)) continue;
                String[] typeInfo = keysToField.get(fieldKey2).split(":::");
                if (typeInfo.length != 2) continue;
                String fieldName = typeInfo[0];
                int fieldType = 0;
                // An unparsable type leaves 0, which prints nothing in round two unless the code
                // is a range bound.
                try {
                    fieldType = Integer.parseInt(typeInfo[1]);
                } catch (Exception e) {
                }
                if (round == 0) {
                    // Codes starting with "min" or equal to "f" are lower bounds and "max" or "t"
                    // upper bounds; both maps are keyed by display name, so paired codes that
                    // share a display name combine into one range.
                    if (fieldKey2.startsWith("min") || fieldKey2.equals("f"))
                        minValues.put(fieldName, fieldValue);
                    if (fieldKey2.startsWith("max") || fieldKey2.equals("t"))
                        maxValues.put(fieldName, fieldValue);
                } else if (round == 1) {
                    // Example: minprice=100 and maxprice=500 both mapped to "Price" leave min 100
                    // and max 500 after round one; here minprice prints "Price from 100 to 500"
                    // and marks Price as printed, so maxprice is skipped. A range with only one
                    // bound prints just that half.
                    if (fieldKey2.startsWith("min") || fieldKey2.startsWith("max") || fieldKey2.equals("f") || fieldKey2.equals("t")) {
                        if (printedFields.containsKey(fieldName)) continue;
                        filterOptions = fieldName;
                        if (minValues.containsKey(fieldName)) filterOptions += " from " + minValues.get(fieldName);
                        if (maxValues.containsKey(fieldName)) filterOptions += " to " + maxValues.get(fieldName);
                        entries.add(filterOptions);
                        printedFields.put(fieldName, "printed");
                        continue;
                    }
                    // printedFields is only filled by ranges, so the checks in this chain only
                    // suppress names already printed as a range; a non-range code stored twice
                    // prints twice.
                    if (fieldType == 3 && !printedFields.containsKey(fieldName)) {
                        entries.add(fieldName + ": " + fieldValue);
                    } else if (fieldType == 5 && !printedFields.containsKey(fieldName)) {
                        if (keysToEntryKeys.containsKey(fieldKey2)) {
                            // Only the option whose code equals the stored value supplies the
                            // label; an unknown value prints nothing. Example: definition
                            // "type=[1,Apartment::2,House]::Type" yields options
                            // "1__Apartment##2__House" and display "Type", so a stored type=2
                            // prints "House (Type)".
                            String[] options = keysToEntryKeys.get(fieldKey2).split("##");
                            filterOptions = "";
                            for (int j = 0; j < options.length; j++) {
                                String[] option = options[j].split("__");
                                if (option.length == 2 && fieldValue.equals(option[0]))
                                    filterOptions = option[1];
                            }
                            if (!"".equals(filterOptions))
                                entries.add(filterOptions + " (" + fieldName + ")");
                        }
                    } else if (fieldType == 2 && !printedFields.containsKey(fieldName)) {
                        // A checkbox prints its name whatever its stored value is.
                        entries.add(fieldName);
                    } else if (fieldType == 4 && !printedFields.containsKey(fieldName)) {
                        // The stored number is printed with a "+" suffix; the checks are
                        // case-sensitive, so a display name spelled "Bedrooms" prints nothing
                        // here.
                        if (fieldName.contains("bedroom"))
                            entries.add(fieldValue + "+ bedrooms");
                        if (fieldName.contains("bathroom"))
                            entries.add(fieldValue + "+ bathrooms");
                    }
                }
            }
        }
        String filterSummary = entries.size() > 0 ? StringUtils.join(entries, ", ") : "no filtering";
        return filterSummary;
    }

    /**
     * Serialises the accounts as "name::value" items joined by ","; loadAccounts keeps only items
     * that split into exactly two parts, so a name or value containing "," or "::" does not
     * survive a reload.
     */
    public static void saveAccounts(Context context) {
        String accountsStr = "";
        for (int i = 0; i < AppUtils.accounts.size(); i++) {
            if (i == 0)
                accountsStr = AppUtils.accounts.get(i).key + "::" + AppUtils.accounts.get(i).value;
            else
                accountsStr += "," + AppUtils.accounts.get(i).key + "::" + AppUtils.accounts.get(i).value;
        }
        final String accountsList = accountsStr;
        // The double-brace initialiser creates an anonymous HashMap subclass; only its contents
        // matter to writeSettingsFile. The same pattern recurs throughout this class.
        HashMap<String, String> accounts = new HashMap<String, String>() {{
            put("accounts", accountsList);
        }};
        writeSettingsFile(SettingsFile.ACCOUNTS, accounts, context);
    }

    /**
     * Creates the random id once, when it is still -1, saves it and returns it. Math.random() *
     * max cast to int lies in 0..2147483646, the modulus keeps 0..99999999, and the offset gives
     * 1100000000..1199999999, which fits in an int with no overflow.
     */
    public static int ensureRandomUserId(Context context) {
        if (AppUtils.randomUserId == -1) {
            final int max = 2147483647;
            AppUtils.randomUserId = ((int) (Math.random() * max)) % 100000000;
            AppUtils.randomUserId += 1100000000;
            saveRandomUserId(context);
        }
        return AppUtils.randomUserId;
    }

    /**
     * Stores StatsSettings.activeStats under "active_stats", the key loadStatsParameters reads
     * back.
     */
    public static void saveStatsParameters(Context context) {
        HashMap<String, String> statsParameters = new HashMap<String, String>();
        statsParameters.put("active_stats", StatsSettings.activeStats);
        writeSettingsFile(SettingsFile.STATS_PARAMETERS, statsParameters, context);
    }

    /**
     * Joins up to three blocks from AppUtils.filterDefinitions, filled by parseSectionedText: the
     * block for key, the block for "sep:key", and the "general" block preceded by a ":general:"
     * marker line. When sep starts with "zip", lines mentioning "price" in any case are left out
     * of the first two blocks but not the general one. Missing blocks add nothing, so the result
     * can be "".
     */
    public static String collectFilterLines(String sep, String key) {
        HashMap<String, String> data = AppUtils.filterDefinitions;
        ArrayList<String> lines = new ArrayList<String>();
        if (data.containsKey(key)) {
            String[] linesInitial = data.get(key).split("\n");
            for (int i = 0; i < linesInitial.length; i++) {
                if (!sep.startsWith("zip") || !linesInitial[i].toLowerCase().contains("price"))
                    lines.add(linesInitial[i]);
            }
        }

        // This key matches the "query:subKey" form that parseSectionedText builds from a
        // ":query:subKey:" header, with sep as the query.
        String key2 = sep + ":" + key;
        if (data.containsKey(key2)) {
            String[] linesInitial = data.get(key2).split("\n");
            for (int i = 0; i < linesInitial.length; i++) {
                if (!sep.startsWith("zip") || !linesInitial[i].toLowerCase().contains("price"))
                    lines.add(linesInitial[i]);
            }
        }

        String key3 = "general";
        if (data.containsKey(key3)) {
            // buildFilterSummary's parsing turns this marker into a code starting with ":" and
            // skips it.
            lines.add(":general:");
            String[] toAdd = data.get(key3).split("\n");
            for (String line : toAdd)
                lines.add(line);
        }
        return StringUtils.join(lines, "\n");
    }

    /**
     * Counters and timestamps are stored as decimal strings and the two ad fractions through
     * AppUtils.formatSetting; loadAdParameters reads them back with the matching parse helpers, so
     * the key names here must stay in step with that method.
     */
    public static void saveAdParameters(Context context) {
        HashMap<String, String> adParams = new HashMap<String, String>();
        adParams.put("adParameters", AppUtils.adParameters);
        adParams.put("userAgent", AppUtils.userAgent);
        adParams.put("A1", AppUtils.adSettingA1);
        adParams.put("A2", AppUtils.adSettingA2);
        adParams.put("advSelector1", AppUtils.advSelector1);
        adParams.put("advSelector2", AppUtils.advSelector2);
        adParams.put("dateeBridgeSettings", AppUtils.dateeBridgeSettings);
        adParams.put("otherAppsRedirectSettings", AppUtils.otherAppsRedirectSettings);
        adParams.put("cpCreditSettings", AppUtils.cpCreditSettings);
        adParams.put("returnToSearchCount", "" + AppUtils.returnToSearchCount);
        adParams.put("lastSearchInterstitialTimestamp", "" + AppUtils.lastSearchInterstitialTimestamp);
        adParams.put("lastAdvertisingSettingsChecked", "" + AppUtils.lastAdvertisingSettingsChecked);

        adParams.put("fractionAdNetwork", AppUtils.formatSetting(AppUtils.fractionAdNetwork));
        adParams.put("percentInterstitialInDating", AppUtils.formatSetting(AppUtils.percentInterstitialInDating));

        writeSettingsFile(SettingsFile.AD_PARAMETERS, adParams, context);
    }

    /**
     * Restores the ad settings written by saveAdParameters. adParameters falls back to "" when its
     * key is missing, while the other strings keep their current in-memory value.
     * AppUtils.prepareAdParameters runs after the strings and counters are restored, and
     * AppUtils.applyAdParameters runs last, after the fractions.
     */
    public static void loadAdParameters(Context context) {
        HashMap<String, String> adParams = readSettingsFile(SettingsFile.AD_PARAMETERS, context);
        AppUtils.adParameters = adParams.containsKey("adParameters") ? adParams.get("adParameters") : "";
        if (adParams.containsKey("userAgent")) AppUtils.userAgent = adParams.get("userAgent");
        if (adParams.containsKey("A1")) AppUtils.adSettingA1 = adParams.get("A1");
        if (adParams.containsKey("A2")) AppUtils.adSettingA2 = adParams.get("A2");
        if (adParams.containsKey("advSelector1")) AppUtils.advSelector1 = adParams.get("advSelector1");
        if (adParams.containsKey("advSelector2")) AppUtils.advSelector2 = adParams.get("advSelector2");
        if (adParams.containsKey("dateeBridgeSettings"))
            AppUtils.dateeBridgeSettings = adParams.get("dateeBridgeSettings");
        if (adParams.containsKey("otherAppsRedirectSettings"))
            AppUtils.otherAppsRedirectSettings = adParams.get("otherAppsRedirectSettings");
        if (adParams.containsKey("cpCreditSettings"))
            AppUtils.cpCreditSettings = adParams.get("cpCreditSettings");
        if (adParams.containsKey("returnToSearchCount")) {
            AppUtils.returnToSearchCount = AppUtils.parseIntInRange(adParams.get("returnToSearchCount"), 0, 0, Integer.MAX_VALUE);
        }
        if (adParams.containsKey("lastSearchInterstitialTimestamp")) {
            AppUtils.lastSearchInterstitialTimestamp = AppUtils.parseLongInRange(adParams.get("lastSearchInterstitialTimestamp"), 0L, 0L, AppUtils.currentTimestamp());
        }
        AppUtils.prepareAdParameters();
        AppUtils.lastAdvertisingSettingsChecked = AppUtils.parseLongInRange(adParams.get("lastAdvertisingSettingsChecked"), 0L, 0L, AppUtils.currentTimestamp());
        AppUtils.fractionAdNetwork = AppUtils.parseFractionAdNetwork(adParams.get("fractionAdNetwork"));
        AppUtils.percentInterstitialInDating = AppUtils.parsePercentInterstitial(adParams.get("percentInterstitialInDating"));
        AppUtils.applyAdParameters();
    }

    /**
     * Class.forName loads and initialises a class with this unqualified name when one exists; any
     * exception, including ClassNotFoundException, is swallowed, so otherwise the call does
     * nothing.
     */
    public static void initSettingsGlobals() {
        try {
            Class.forName("SettingsGlobals");
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns true when the settings are already loaded or a load is running; otherwise loads
     * everything synchronously on the calling thread and returns false. Save methods call it first
     * so that the in-memory data they write comes from disk rather than the uninitialised
     * defaults, which would overwrite the stored file.
     */
    public static boolean ensureLoaded(Context context) {
        // loadAllSettings sets settingsLoading for its whole run, so a call made while it runs
        // returns true instead of starting a nested load.
        if (!isInitialized() && !AppUtils.settingsLoading) {
            loadAllSettings(context);
            return false;
        }
        return true;
    }

    // adds the ad to the hidden list, or removes it from there when onlyIsHidden is set
    public static void markHiddenAd(final String adUrl, Context context, boolean onlyIsHidden, boolean givenId) {
        // With givenId false the id is the last path segment without ".html", so
        // ".../items/123.html" becomes "123".
        String adId = adUrl;
        if (!givenId) {
            String[] array = adUrl.split("/");
            adId = array[array.length - 1].replace(".html", "");
        }

        // The hidden list is one comma-joined string of "id==secondsWhenHidden" entries.
        HashMap<String, String> hiddenAdsData = readSettingsFile(SettingsFile.HIDDEN_ADS, context);

        String hiddenAdsTmp = hiddenAdsData.containsKey("hiddenAdsList") ?
                hiddenAdsData.get("hiddenAdsList") : "";
        String[] hiddenAds = hiddenAdsTmp.split(",");
        boolean found = false;
        // Matching on id plus "==" keeps id "12" from matching the entry "123==...".
        for (String hiddenAd : hiddenAds) {
            if (hiddenAd.startsWith(adId + "==")) {
                found = true;
            }
        }
        // Nothing to do in two cases: removing an ad that is not hidden, or adding one that
        // already is. Both return before the in-memory map or the file is touched, so an already
        // hidden ad keeps its original timestamp.
        if (!found && onlyIsHidden || found && !onlyIsHidden) return;

        // The in-memory map is rebuilt from the surviving entries below, so afterwards it matches
        // exactly what is written to the file.
        AppUtils.hiddenAds.clear();
        // Only the last 1000 entries, the most recently appended, are kept; the add path then
        // appends one more, so the list can hold 1001 entries after this call.
        if (hiddenAds.length > 1000) {
            ArrayList<String> tmpHiddenAds = new ArrayList<String>();
            for (int i = hiddenAds.length - 1000; i < hiddenAds.length; i++) {
                tmpHiddenAds.add(hiddenAds[i]);
            }
            hiddenAds = new String[tmpHiddenAds.size()];
            tmpHiddenAds.toArray(hiddenAds);
        }

        int timeInSeconds = (int) (System.currentTimeMillis() / 1000L);
        // Entries hidden at or before this moment, or whose time fails to parse and stays -1, are
        // dropped as expired.
        int creationTimeThreshold = timeInSeconds - 604800;  /* 1 week (604800 seconds) */

        String newHiddenAdsList = "";
        for (String hiddenAd : hiddenAds) {
            boolean bValid = true;
            String[] adEntries = hiddenAd.split("==");
            // Entries that do not split into exactly two parts, including the single empty string
            // an empty list produces, are dropped.
            if (adEntries.length == 2) {
                int hiddenAdTime = -1;
                try {
                    hiddenAdTime = Integer.parseInt(adEntries[1]);
                } catch (NumberFormatException e) {
                }
                if (hiddenAdTime <= creationTimeThreshold) {
                    bValid = false;
                }
                // In the removal case the ad's own entry is left out, which is the actual removal.
                if (found && onlyIsHidden && hiddenAd.startsWith(adId + "==")) {
                    bValid = false;
                }
                if (bValid) {
                    AppUtils.hiddenAds.put(adEntries[0], "");
                    if (!newHiddenAdsList.equals("")) {
                        hiddenAd = "," + hiddenAd;
                    }
                    newHiddenAdsList += hiddenAd;
                }
            }
        }

        // Add path: the new entry is stamped with the current time in seconds.
        if (!found && !onlyIsHidden) {
            String adEntry = adId + "==" + timeInSeconds;
            if (newHiddenAdsList.length() > 0) adEntry = "," + adEntry;
            newHiddenAdsList += adEntry;
            AppUtils.hiddenAds.put(adId, "");
        }

        final String hiddenAdsList = newHiddenAdsList;
        HashMap<String, String> hiddenAdsList2 = new HashMap<String, String>() {{
            put("hiddenAdsList", hiddenAdsList);
        }};
        writeSettingsFile(SettingsFile.HIDDEN_ADS, hiddenAdsList2, context);
    }

    /**
     * Writes only the keys of likedStories, joined by "::"; the Integer values are not stored, and
     * loadLikedStories restores every key with the value 1. Empty keys are skipped because they
     * would vanish on reload anyway.
     */
    public static void saveLikedStories(Context context) {
        HashMap<String, String> likedStories = new HashMap<String, String>();
        Iterator<Map.Entry<String, Integer>> it = AppUtils.likedStories.entrySet().iterator();
        ArrayList<String> likedStoriesAL = new ArrayList<String>();
        while (it.hasNext()) {
            Map.Entry<String, Integer> n = it.next();
            String key = n.getKey();
            if (key.length() > 0) likedStoriesAL.add(key);
        }
        likedStories.put("likedStories", StringUtils.join(likedStoriesAL, "::"));
        writeSettingsFile(SettingsFile.LIKED_STORIES, likedStories, context);
    }

    public static void loadLikedStories(Context context) {
        HashMap<String, String> likedStories = readSettingsFile(SettingsFile.LIKED_STORIES, context);
        String likedStoriesStr = likedStories.containsKey("likedStories") ? likedStories.get("likedStories") : "";
        AppUtils.likedStories.clear();
        // A key containing "::" would be split into several keys here.
        for (String story : likedStoriesStr.split("::")) {
            if (story.length() > 0) AppUtils.likedStories.put(story, 1);
        }
    }

    // removes everything up to and including the first "---"
    public static String stripBeforeDashes(String content) {
        // The lazy group makes the match end at the first "---", and it needs at least one
        // character before it, so "Price---minprice=&maxprice=" becomes "minprice=&maxprice=",
        // while a string that starts with "---" and has no later "---" comes back unchanged.
        String result = content.replaceAll("^(.+?)\\-\\-\\-", "");
        return result;
    }

    /**
     * Stores the device location as "id :: latitude :: longitude :: name", the form
     * loadDeviceLocationInfo splits on " :: ". It then starts a GPS upload when a location name is
     * set, dating is active, the device is more than 5 (in AppUtils.distance's units) from the
     * last uploaded point, and the session id, username and key are all non-empty.
     */
    public static void saveDeviceLocationInfo(Context context) {
        HashMap<String, String> cityInfo = new HashMap<String, String>();
        cityInfo.put("deviceLocationInfo", Integer.toString(AppUtils.deviceLocationId) + " :: " +
                Double.toString(AppUtils.deviceLatitude) + " :: " + Double.toString(AppUtils.deviceLongitude) + " :: " + AppUtils.deviceLocationName);
        writeSettingsFile(SettingsFile.DEVICE_LOCATION_INFO, cityInfo, context);

        if (!"".equals(AppUtils.deviceLocationName) && AppUtils.isDatingActive()) {
            if (AppUtils.distance(AppUtils.deviceLatitude, AppUtils.deviceLongitude, AppUtils.uploadedLatitude, AppUtils.uploadedLongitude) > 5d
                    && AppUtils.account.sessionId.length() != 0 &&
                    AppUtils.account.username.length() != 0 && AppUtils.account.key.length() != 0) {
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets the upload run in parallel with
                // other AsyncTasks instead of queueing on the serial default executor. The
                // parameters are the "latitude::longitude::name" string and the Context, in the
                // order GpsUploadTask.doInBackground casts them.
                new GpsUploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        (AppUtils.deviceLatitude + "::" + AppUtils.deviceLongitude + "::" + AppUtils.deviceLocationName), context);
            }
        }
    }

    /**
     * The queries string is stored as given; any newlines in it are escaped and restored by the
     * file helpers.
     */
    public static void saveBookmarkedQueries(Context context, String bookmarkedQueries) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("bookmarkedQueries", bookmarkedQueries);
        writeSettingsFile(SettingsFile.BOOKMARKED_QUERIES, settings, context);
    }

    public static ArrayList<String> parseQueryParams(String url) {
        // parses "key=value&key=value::display" into "key,value,display" entries
        String query = url.startsWith("&") ? url.substring(1) : url;
        // Dropping a comma directly before "&" stops a trailing comma from becoming part of the
        // previous value.
        query = query.replaceAll(",&", "&");
        String[] params = query.split("&");
        for (int i = 0; i < params.length; i++) {
            String key = "";
            String val = "";
            String displayVal = "";
            // Only the text between the first and second "=" becomes the value.
            String[] kv = params[i].split("=");
            key = kv[0];

            if (kv.length > 1) {
                val = kv[1];

                int bra1 = val.indexOf("[");
                int bra2 = val.indexOf("]");
                // A bracketed option list is rewritten only when something follows "]", since bra2
                // must be before the last character. Example: "[1,Apartment::2,House]::Type"
                // becomes "1__Apartment##2__House::Type", so commas and "::" inside the list no
                // longer clash with the item format or the display split below.
                if (bra1 != -1 && bra2 != -1 && bra1 < bra2 && bra2 < (val.length() - 1)) {
                    val = val.substring(bra1 + 1, bra2).replaceAll(",", "__").replaceAll("::", "##") + val.substring(bra2 + 1);
                }

                // Everything after the first "::" up to the next one becomes the display value;
                // further parts are dropped.
                if (val.contains("::")) {
                    String[] parts = val.split("::");
                    val = parts[0];
                    displayVal = parts.length > 1 ? parts[1] : "";
                }
            }
            // The input array is reused in place; an item without "=" yields "key,," with empty
            // value and display.
            params[i] = key + "," + val + "," + displayVal;
        }
        return new ArrayList<String>(Arrays.asList(params));
    }

    /**
     * Writes the live AppUtils map directly; loadCoinEarningTimestamps replaces the field with a
     * fresh map read from the file.
     */
    public static void saveCoinEarningTimestamps(Context context) {
        writeSettingsFile(SettingsFile.COIN_EARNING_TIMESTAMPS, AppUtils.coinEarningTimestamps, context);
    }

    public static void saveCproActiveFavorites(Context context) {
        // Loads all settings first when they are not loaded, so the map written is the one read
        // from disk rather than an empty or stale one.
        ensureLoaded(context);
        writeSettingsFile(SettingsFile.CPRO_ACTIVE_FAVORITES, AppUtils.cproActiveFavorites, context);
    }

    public static void loadCproActiveFavorites(Context context) {
        // Synchronises on the map object the field holds at entry, then replaces the field with a
        // newly read map.
        synchronized (AppUtils.cproActiveFavorites) {
            AppUtils.cproActiveFavorites = readSettingsFile(SettingsFile.CPRO_ACTIVE_FAVORITES, context);
        }
    }

    /**
     * Rebuilds AppUtils.accounts from the comma-joined "name::value" items written by
     * saveAccounts, skipping items that do not split into exactly two parts.
     */
    public static void loadAccounts(Context context) {
        AppUtils.accounts.clear();
        HashMap<String, String> accounts3 = readSettingsFile(SettingsFile.ACCOUNTS, context);
        if (accounts3.containsKey("accounts")) {
            String[] accounts2 = accounts3.get("accounts").split(",");
            for (int i = 0; i < accounts2.length; i++) {
                String[] accounts2prts = accounts2[i].split("::");
                if (accounts2prts.length == 2) AppUtils.accounts.add(new NameValuePair(accounts2prts[0], accounts2prts[1]));
            }
        }
    }

    /**
     * Writes one line per city, "latitude FIELD_SEPARATOR longitude FIELD_SEPARATOR name", with
     * newlines between lines only.
     */
    public static void saveCityList(Context context) {
        String settings = "";
        for (int i = 0; i < AppUtils.cityList.size(); i++) {
            CityEntry entry = AppUtils.cityList.get(i);
            String line = entry.latitude + FIELD_SEPARATOR + entry.longitude + FIELD_SEPARATOR + entry.name;
            if (settings.length() > 0) settings += "\n";
            settings += line;
        }
        HashMap<String, String> cityList = new HashMap<String, String>();
        cityList.put("cityList", "" + settings);
        writeSettingsFile(SettingsFile.CPRO_CITY_LIST, cityList, context);
    }

    public static void loadStatsParameters(Context context) {
        HashMap<String, String> statsParameters = readSettingsFile(SettingsFile.STATS_PARAMETERS, context);
        StatsSettings.activeStats = statsParameters.containsKey("active_stats") ? statsParameters.get("active_stats") : "";
    }

    /**
     * Records an ad as seen with the current time, keeping the list of seen ads to at most about
     * 1000 entries from the last three days. An ad already listed returns at once, so its
     * first-seen time is not refreshed; otherwise the list is pruned like the hidden-ads list and
     * the new entry appended.
     */
    public static void markAdSeen(String adId, Context context, boolean given) {
        if (!given) {
            String[] array = adId.split("/");
            adId = array[array.length - 1].replace(".html", "");
        }

        HashMap<String, String> seenData = readSettingsFile(SettingsFile.ALREADY_SEEN, context);
        String seenTmp = seenData.containsKey("alreadySeenAdsList") ? seenData.get("alreadySeenAdsList") : "";
        String[] seenArr = seenTmp.split(",");
        boolean found = false;
        for (String ad2 : seenArr) {
            if (ad2.startsWith(adId + "==")) {
                found = true;
            }
        }
        if (found) return;

        AppUtils.alreadySeenAds.clear();
        // Keeps only the last 1000 entries before pruning by age; the new entry is added after
        // this trim.
        if (seenArr.length > 1000) {
            ArrayList<String> tmpSeenAds = new ArrayList<String>();
            for (int i = seenArr.length - 1000; i < seenArr.length; i++) {
                tmpSeenAds.add(seenArr[i]);
            }
            seenArr = new String[tmpSeenAds.size()];
            tmpSeenAds.toArray(seenArr);
        }

        int timeInSeconds = (int) (System.currentTimeMillis() / 1000L);
        // Entries seen at or before this moment, or with an unparsable time, are dropped.
        int creationTimeThreshold = timeInSeconds - 259200;  /* 3 days (259200 seconds) */

        String newSeenAds = "";
        for (String ad : seenArr) {
            boolean bValid = true;
            String[] adEntries = ad.split("==");
            // Malformed entries, including the empty entry of an empty list, fail this length
            // check and are dropped.
            if (adEntries.length == 2) {
                int adTime = -1;
                try {
                    adTime = Integer.parseInt(adEntries[1]);
                } catch (NumberFormatException e) {
                }
                if (adTime <= creationTimeThreshold) {
                    bValid = false;
                }
                if (bValid) {
                    AppUtils.alreadySeenAds.put(adEntries[0], "");
                    if (!newSeenAds.equals("")) {
                        ad = "," + ad;
                    }
                    newSeenAds += ad;
                }
            }
        }

        String adEntry = adId + "==" + timeInSeconds;
        if (newSeenAds.length() > 0) adEntry = "," + adEntry;
        newSeenAds += adEntry;

        final String seenList = newSeenAds;
        HashMap<String, String> newSeenData = new HashMap<String, String>() {{
            put("alreadySeenAdsList", seenList);
        }};
        writeSettingsFile(SettingsFile.ALREADY_SEEN, newSeenData, context);
        // The new id goes into the map only after the file is written; the write's return value is
        // ignored, so the map is updated even when saving failed.
        AppUtils.alreadySeenAds.put(adId, "");
    }

    public static void saveRandomUserId(Context context) {
        HashMap<String, String> settings = new HashMap<String, String>();
        settings.put("random_user_id", "" + AppUtils.randomUserId);
        writeSettingsFile(SettingsFile.RANDOM_USER_ID, settings, context);
    }

    /**
     * The warning flag is stored as "1" or "0"; loadCpAccount treats only "1" as true.
     */
    public static void saveCpAccount(Context context) {
        HashMap<String, String> cpAccount = new HashMap<String, String>();
        cpAccount.put("cpAccountId", AppUtils.cpAccountId);
        cpAccount.put("doNotShowPostingConvenienceFeeWarning", AppUtils.doNotShowPostingConvenienceFeeWarning ? "1" : "0");
        writeSettingsFile(SettingsFile.CP_ACCOUNT, cpAccount, context);
    }

    /**
     * currencyType changes only when the key is stored; otherwise the current in-memory value
     * stays.
     */
    public static void loadPurchasingParameters(Context context) {
        HashMap<String, String> purchasingParameters = readSettingsFile(SettingsFile.CPRO_PURCHASING_PARAMETERS, context);
        if (purchasingParameters.containsKey("currencyType")) {
            AppUtils.currencyType = AppUtils.parseIntInRange(purchasingParameters.get("currencyType"), 0, 0, Integer.MAX_VALUE);
        }
    }

    /**
     * Restores per-category filter defaults. populateFilters runs first, before the keys of
     * categoryFilterSpecs are iterated. Each stored value is "id:value:name" items joined by ",";
     * each item becomes filterDefaults[key][id] = "value:name", the same shape saveGeneralSettings
     * writes. Stored keys that are not in categoryFilterSpecs are ignored.
     */
    public static void loadGeneralSettings(Context context, SearchFilters searchFilters) {
        searchFilters.populateFilters();
        HashMap<String, String> generalSettings = readSettingsFile(SettingsFile.GENERAL_SETTINGS, context);
        for (String key : searchFilters.categoryFilterSpecs.keySet()) {
            if (!generalSettings.containsKey(key)) continue;
            String settings = generalSettings.get(key);
            if (settings.length() > 0) {
                String[] entries = settings.split(",");
                for (String entry : entries) {
                    String[] entryValues = entry.split(":");
                    String valueId = entryValues[0];
                    String valueValue = entryValues[1];
                    String valueName = entryValues[2];
                    // filterDefaults must already hold a map for every key of categoryFilterSpecs
                    // that has stored settings.
                    searchFilters.filterDefaults.get(key).put(valueId, valueValue + ":" + valueName);
                }
            }
        }
    }

    /**
     * Rebuilds AppUtils.favorites from newline-separated records of at least 14 "::"-separated
     * fields. Each stored field carries one leading character, which substring(1) removes, so an
     * empty field means the field itself is blank. Shorter records are skipped.
     */
    public static void loadFavorites(Context context) {
        AppUtils.favorites.clear();
        HashMap<String, String> favorites = readSettingsFile(SettingsFile.FAVORITES, context);
        if (favorites.containsKey("favorite")) {
            String[] tmp = favorites.get("favorite").split("\n");
            // These are declared outside the loop, which is what lets a value carry over from one
            // record to the next.
            String cpro_favorite_id = "", title = "", fav_type = "", favorite_type = "", location = "", imageFiles = "";
            int status_level = 0;
            for (int i = 0; i < tmp.length; i++) {
                // Newlines between records were restored by readSettingsFile; "####_" inside a
                // record stands for a newline within a field and is turned back here before the
                // record is split.
                tmp[i] = tmp[i].replaceAll("####_", "\n");
                String[] tmp2 = tmp[i].split("::");
                if (tmp2.length >= 14) {
                    // fields keep their previous value when the stored one is empty
                    if (tmp2[0].length() > 0) cpro_favorite_id = tmp2[0].substring(1);
                    if (tmp2[1].length() > 0) location = tmp2[1].substring(1);
                    if (tmp2[2].length() > 0) fav_type = tmp2[2].substring(1);
                    if (tmp2[5].length() > 0) title = tmp2[5].substring(1);
                    if (tmp2[6].length() > 0) favorite_type = tmp2[6].substring(1);
                    if (tmp2[11].length() > 0) imageFiles = tmp2[11].substring(1);
                    // A present status field first resets the level to 0, so an unparsable number
                    // gives 0 instead of the previous record's level.
                    if (tmp2[10].length() > 0) {
                        status_level = 0;
                        try {
                            status_level = Integer.parseInt(tmp2[10].substring(1));
                        } catch (Exception ex) {
                        }
                    }
                    // The Posting gets id, title, both type fields, location, status level and
                    // image files; suffixes and photos are then set on it directly.
                    Posting fi = new Posting(cpro_favorite_id, title, fav_type, favorite_type, location, status_level, imageFiles);
                    String summary1 = tmp2[3].length() > 0 ? tmp2[3].substring(1) : "";
                    String summary2 = tmp2[4].length() > 0 ? tmp2[4].substring(1) : "";
                    String imageFileUrls = tmp2[7].length() > 0 ? tmp2[7].substring(1) : "";
                    if (tmp2[8].length() > 0) fi.imageFileSuffixes = tmp2[8].substring(1);
                    String status_stats = tmp2[9].length() > 0 ? tmp2[9].substring(1) : "";
                    String expiration_date_str = tmp2[12].length() > 0 ? tmp2[12].substring(1) : "";
                    if (tmp2[13].length() > 0) {
                        // Photo URLs are joined with "@@" inside the fourteenth field and added in
                        // order.
                        String[] imgUrls = tmp2[13].substring(1).split("@@");
                        for (int imgUrlsCntr = 0; imgUrlsCntr < imgUrls.length; imgUrlsCntr++) {
                            String l = imgUrls[imgUrlsCntr];
                            fi.photos.add(l);
                        }
                    }

                    String latitude = tmp2.length > 14 && tmp2[14].length() > 0 ? tmp2[14].substring(1) : "";
                    String longitude = tmp2.length > 15 && tmp2[15].length() > 0 ? tmp2[15].substring(1) : "";

                    String admin1 = "", locality = "";
                    if (tmp2.length > 17 && tmp2[16].length() > 0 && tmp2[17].length() > 0) {
                        admin1 = tmp2[16].substring(1);
                        locality = tmp2[17].substring(1);
                    }
                    String listing_timestamp_str = tmp2.length > 18 && tmp2[18].length() > 0 ? tmp2[18].substring(1) : "";
                    AppUtils.favorites.add(fi);
                }
            }
        }
    }

    /**
     * AppUtils.following is one stored string, "" when nothing was saved.
     */
    public static void loadFollowing(Context context) {
        HashMap<String, String> following = readSettingsFile(SettingsFile.FOLLOWING, context);
        AppUtils.following = following.containsKey("following") ? following.get("following") : "";
    }

    public static void saveFollowing(Context context) {
        HashMap<String, String> following = new HashMap<String, String>();
        following.put("following", AppUtils.following);
        writeSettingsFile(SettingsFile.FOLLOWING, following, context);
    }

    /**
     * Defaults when a key is missing: photos-only and titles-only off, exclude-nearby on (only a
     * stored "0" turns it off), sort 0, and initialLaunch true until saveFilteringSettings has
     * written "0". sort-by goes through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException.
     */
    public static void loadFilteringSettings(Context context) {
        HashMap<String, String> data = readSettingsFile(SettingsFile.FILTERING_SETTINGS, context);
        AppUtils.searchFilters.listingsWithPhotos = data.containsKey("listings-with-photos") && data.get("listings-with-photos").equalsIgnoreCase("1");
        AppUtils.searchFilters.searchTitlesOnly = data.containsKey("search-titles-only") && data.get("search-titles-only").equalsIgnoreCase("1");
        AppUtils.searchFilters.excludeNearbyListings = !data.containsKey("exclude-nearby-listings") || !data.get("exclude-nearby-listings").equalsIgnoreCase("0");
        AppUtils.searchFilters.sortBy = data.containsKey("sort-by") ? Integer.parseInt(data.get("sort-by")) : 0;
        AppUtils.selfieExplained = data.containsKey("selfie-explained") && data.get("selfie-explained").equalsIgnoreCase("1");
        AppUtils.initialCategoryOffered = data.containsKey("initial-category-offered") && data.get("initial-category-offered").equalsIgnoreCase("1");
        AppUtils.initialLaunch = !data.containsKey("initial_launch") || data.get("initial_launch").equalsIgnoreCase("1");
        AppUtils.lastDeviceAppIdUpdate = data.containsKey("lastDeviceAppIdUpdate") ?
                AppUtils.parseLongInRange(data.get("lastDeviceAppIdUpdate"), 0L, 0L, AppUtils.currentTimestamp()) : 0L;
    }

    /**
     * Always writes initial_launch as "0", so after the first save loadFilteringSettings reports
     * initialLaunch as false.
     */
    public static void saveFilteringSettings(Context context) {
        SearchFilters searchFilters = AppUtils.searchFilters;
        final String withPhotos = searchFilters.listingsWithPhotos ? "1" : "0";
        final String titlesOnly = searchFilters.searchTitlesOnly ? "1" : "0";
        final String excludeNearby = searchFilters.excludeNearbyListings ? "1" : "0";
        final String sortBy = Integer.toString(searchFilters.sortBy);
        final String selfieExplained = AppUtils.selfieExplained ? "1" : "0";
        final String categoryOffered = AppUtils.initialCategoryOffered ? "1" : "0";
        HashMap<String, String> filteringSettings = new HashMap<String, String>() {{
            put("listings-with-photos", withPhotos);
            put("search-titles-only", titlesOnly);
            put("exclude-nearby-listings", excludeNearby);
            put("sort-by", sortBy);
            put("selfie-explained", selfieExplained);
            put("initial-category-offered", categoryOffered);
            put("initial_launch", "0");
            put("lastDeviceAppIdUpdate", "" + AppUtils.lastDeviceAppIdUpdate);
        }};
        writeSettingsFile(SettingsFile.FILTERING_SETTINGS, filteringSettings, context);
    }

    /**
     * Rebuilds the hidden-ads map from the file, dropping entries a week old or older, with an
     * unparsable time, or malformed, and rewrites the file only when something was dropped. An
     * empty list splits into one empty entry that counts as dropped, so the file is rewritten with
     * an empty value on such loads.
     */
    public static void loadHiddenAds(Context context) {
        AppUtils.hiddenAds.clear();
        HashMap<String, String> hiddenAds2 = readSettingsFile(SettingsFile.HIDDEN_ADS, context);
        String hiddenAdsTmp2 = hiddenAds2.containsKey("hiddenAdsList") ? hiddenAds2.get("hiddenAdsList") : "";
        String[] hiddenAdsArr = hiddenAdsTmp2.split(",");

        int creationTimeThreshold = ((int) (System.currentTimeMillis() / 1000L)) - 604800;  /* 1 week (604800 seconds) */
        String newHiddenAdsList = "";
        boolean reSaveFile = false;
        for (String hiddenAd : hiddenAdsArr) {
            boolean bValid = true;
            String[] adEntries = hiddenAd.split("==");
            if (adEntries.length == 2) {
                int hiddenAdTime = -1;
                try {
                    hiddenAdTime = Integer.parseInt(adEntries[1]);
                } catch (NumberFormatException e) {
                }
                if (hiddenAdTime <= creationTimeThreshold) bValid = false;
                if (bValid) {
                    AppUtils.hiddenAds.put(adEntries[0], "");
                    if (!newHiddenAdsList.equals("")) hiddenAd = "," + hiddenAd;
                    newHiddenAdsList += hiddenAd;
                    // A kept entry skips the flag below; any entry that reaches it forces the
                    // rewrite.
                    continue;
                }
            }
            reSaveFile = true;
        }
        if (reSaveFile) {
            final String newHiddenAds = newHiddenAdsList;
            HashMap<String, String> newHiddenAdsData = new HashMap<String, String>() {{
                put("hiddenAdsList", newHiddenAds);
            }};
            writeSettingsFile(SettingsFile.HIDDEN_ADS, newHiddenAdsData, context);
        }
    }

    /**
     * Parses "id :: latitude :: longitude :: name". Coordinates and id are set only when at least
     * three parts exist, otherwise the previous values stay; the name is the fourth part or "".
     * Without the separator everything is zeroed and the name cleared. The id goes through
     * Integer.parseInt and the coordinates through Double.parseDouble, which throw on bad numbers.
     */
    public static void loadDeviceLocationInfo(Context context) {
        HashMap<String, String> deviceLocationInfo = readSettingsFile(SettingsFile.DEVICE_LOCATION_INFO, context);
        String deviceLocationInfoStr = deviceLocationInfo.containsKey("deviceLocationInfo") ?
                deviceLocationInfo.get("deviceLocationInfo") : "";

        String locationName = "";
        if (deviceLocationInfoStr.contains(" :: ")) {
            String[] tmp = deviceLocationInfoStr.split(" :: ");
            if (tmp.length > 2) {
                AppUtils.deviceLocationId = Integer.parseInt(tmp[0]);
                AppUtils.deviceLatitude = Double.parseDouble(tmp[1]);
                AppUtils.deviceLongitude = Double.parseDouble(tmp[2]);
            }
            locationName = tmp.length > 3 ? tmp[3] : "";
        } else {
            AppUtils.deviceLocationId = 0;
            AppUtils.deviceLatitude = 0;
            AppUtils.deviceLongitude = 0;
        }
        AppUtils.deviceLocationName = locationName;
    }

    /**
     * Replaces the field with the map read from the file, so earlier references to the old map no
     * longer see updates.
     */
    public static void loadCoinEarningTimestamps(Context context) {
        AppUtils.coinEarningTimestamps = readSettingsFile(SettingsFile.COIN_EARNING_TIMESTAMPS, context);
    }


    /**
     * The stored key is spelled "lastMiliSecond" here and in saveRatingParameters; the two must
     * stay identical. Each value goes through Integer.parseInt or Long.parseLong, which throw on
     * non-numeric input.
     */
    public static void loadRatingParameters(Context context) {
        HashMap<String, String> ratingParameters = readSettingsFile(SettingsFile.RATING_PARAMETERS, context);
        AppUtils.startCount = ratingParameters.containsKey("startCount") ? Integer.parseInt(ratingParameters.get("startCount")) : 0;
        AppUtils.lastRatingType = ratingParameters.containsKey("lastRatingType") ? Integer.parseInt(ratingParameters.get("lastRatingType")) : 0;
        AppUtils.lastRatingVersion = ratingParameters.containsKey("lastRatingVersion") ? Integer.parseInt(ratingParameters.get("lastRatingVersion")) : 0;
        AppUtils.lastMilliSecond = ratingParameters.containsKey("lastMiliSecond") ? Long.parseLong(ratingParameters.get("lastMiliSecond")) : 0;
        AppUtils.lastRatingTime = ratingParameters.containsKey("lastRatingTime") ? Long.parseLong(ratingParameters.get("lastRatingTime")) : 0;
    }

    public static void saveRatingParameters(Context context) {
        HashMap<String, String> ratingParameters = new HashMap<String, String>();
        ratingParameters.put("startCount", Integer.toString(AppUtils.startCount));
        ratingParameters.put("lastRatingType", Integer.toString(AppUtils.lastRatingType));
        ratingParameters.put("lastRatingVersion", Integer.toString(AppUtils.lastRatingVersion));
        ratingParameters.put("lastMiliSecond", Long.toString(AppUtils.lastMilliSecond));
        ratingParameters.put("lastRatingTime", Long.toString(AppUtils.lastRatingTime));
        writeSettingsFile(SettingsFile.RATING_PARAMETERS, ratingParameters, context);
    }

    /**
     * Both fields change only when their key is stored; the flag is true only for exactly "1".
     */
    public static void loadCpAccount(Context context) {
        HashMap<String, String> cpAccount = readSettingsFile(SettingsFile.CP_ACCOUNT, context);
        if (cpAccount.containsKey("cpAccountId")) AppUtils.cpAccountId = cpAccount.get("cpAccountId");
        if (cpAccount.containsKey("doNotShowPostingConvenienceFeeWarning"))
            AppUtils.doNotShowPostingConvenienceFeeWarning = cpAccount.get("doNotShowPostingConvenienceFeeWarning").equals("1");
    }

    /**
     * Rebuilds AppUtils.productCatalogs from a raw resource whose lines hold at least nine " ::
     * "-separated fields; the first field names the catalog and the sixth field (index 5) is not
     * passed to addProduct. Lines without the separator or with fewer fields are skipped.
     */
    public static void loadSavedSearchAgents(Context context) {
        synchronized (AppUtils.productCatalogs) {
            AppUtils.productCatalogs.clear();
            ArrayList<String> searchesAdded = new ArrayList<String>();
            String[] data = AppUtils.readRawResource(RawResources.productCatalogData, context).split("\n");
            for (int i = 0; i < data.length; i++) {
                if (data[i].contains(" :: ")) {
                    String[] used = data[i].split(" :: ");
                    if (used.length < 9) continue;

                    String locationName = used[0];
                    String locationInfo = used[1];
                    ProductCatalog sa = null;
                    // A name seen before adds its product to the last catalog in the list, which
                    // is the right catalog only when all lines for one name are consecutive; a
                    // name reappearing after another one adds to that other catalog.
                    if (!searchesAdded.contains(locationName)) {
                        sa = new ProductCatalog(locationName);
                    } else {
                        int nAgents = AppUtils.productCatalogs.size();
                        if (nAgents > 0) sa = AppUtils.productCatalogs.get(nAgents - 1);
                        else sa = new ProductCatalog(locationName);
                    }
                    sa.addProduct(locationInfo, used[2], used[3], used[4],
                            used[6], used[7], used[8]);

                    // A new catalog joins the list only after its first product was added.
                    if (!searchesAdded.contains(locationName)) {
                        searchesAdded.add(locationName);
                        AppUtils.productCatalogs.add(sa);
                    }
                }
            }
            searchesAdded.clear();
        }
    }

    /**
     * Rebuilds AppUtils.tabbedEntries from the raw resource, using only lines with exactly four
     * tab-separated fields: the first is the key and the other three are rejoined with tabs as the
     * value. A repeated key keeps the later line.
     */
    public static void loadTabbedEntries(Context context) {
        AppUtils.tabbedEntries.clear();
        String[] lines = AppUtils.readRawResource(RawResources.tabbedEntries, context).split("\n");
        for (String line : lines) {
            String[] parts = line.split("\t");
            if (parts.length == 4) {
                String entryKey = parts[0];
                String entryValue = parts[1] + "\t" + parts[2] + "\t" + parts[3];
                AppUtils.tabbedEntries.put(entryKey, entryValue);
            }
        }
    }

    /**
     * Reloads AppUtils.filterDefinitions from the raw filter definition resource via
     * parseSectionedText, replacing the previous contents.
     */
    public static void loadSectionedSettings(Context context) {
        String data = AppUtils.readRawResource(RawResources.filterDefinitions, context);
        parseSectionedText(data);
    }

    /**
     * Overwrites the file "settingsdata." plus the enum constant's name in app-private storage
     * with all entries, in HashMap iteration order. Newlines in values become "_~EOL~_" because
     * readSettingsFile reads line by line and concatenates without line breaks. A null value
     * throws NullPointerException before the try block; write failures are swallowed and reported
     * only through the false return.
     */
    public static boolean writeSettingsFile(SettingsFile fileName, HashMap<String, String> hashData, Context context) {
        String[] keys = hashData.keySet().toArray(new String[hashData.keySet().size()]);
        String data = "";
        for (int i = 0; i < keys.length; i++) {
            String k = keys[i];
            String v = hashData.get(k).replaceAll("\n", "_~EOL~_");
            if (data.length() != 0) data += ENTRY_SEPARATOR;
            data += k + KEY_VALUE_SEPARATOR + v;
        }
        try {
            // The enum does not override toString, so the name is e.g. "settingsdata.HIDDEN_ADS";
            // MODE_PRIVATE replaces the previous contents.
            FileOutputStream fos = context.getApplicationContext().openFileOutput(("settingsdata." + fileName), Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Returns the stored entries as a new map, empty when neither a file nor legacy preferences
     * hold data. An existing file is parsed; otherwise the SharedPreferences named "settings."
     * plus the constant's name are read and immediately written to a new file, so later reads take
     * the file path.
     */
    public static HashMap<String, String> readSettingsFile(SettingsFile fileName, Context context) {
        HashMap<String, String> hashData = new HashMap<String, String>();

        boolean fileExists = context.getFileStreamPath("settingsdata." + fileName).exists();
        if (fileExists) {
            StringBuilder data = new StringBuilder();
            try {
                FileInputStream fis = context.getApplicationContext().openFileInput("settingsdata." + fileName);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(isr);

                String receiveString;
                // readLine strips line breaks; because writeSettingsFile escapes them, a file
                // normally holds a single line.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    data.append(receiveString);
                }
                fis.close();

                String[] keyValues = data.toString().split(ENTRY_SEPARATOR);
                for (int i = 0; i < keyValues.length; i++) {
                    String[] d = keyValues[i].split(KEY_VALUE_SEPARATOR);
                    // Entries that don't split into exactly two parts, such as those with an empty
                    // value, are skipped.
                    if (d.length != 2) continue;
                    hashData.put(d[0], d[1].replaceAll("_~EOL~_", "\n"));
                }
            } catch (Exception ex) {
                // A read failure falls through to the preferences path; entries parsed before the
                // failure stay in the map and are written together with the preference values.
                fileExists = false;
            }
        }

        // falls back to the shared preferences and migrates them into the settings file
        if (!fileExists) {
            SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("settings." + fileName, Context.MODE_PRIVATE);
            Map<String, ?> map = sharedPref.getAll();
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                // Values of any preference type are stored through toString; newlines are escaped
                // here and turned back after the write below, so callers receive real newlines
                // either way.
                String value = entry.getValue().toString().replaceAll("\n", "_~EOL~_");
                hashData.put(entry.getKey(), value);
            }
            // The file is written even when the preferences are empty: it then holds zero bytes,
            // and the next read finds it, parses no entries, and skips this migration.
            writeSettingsFile(fileName, hashData, context);
            String[] newEntries = hashData.keySet().toArray(new String[hashData.keySet().size()]);
            for (String newEntry : newEntries) {
                String v = hashData.get(newEntry).replaceAll("_~EOL~_", "\n");
                hashData.put(newEntry, v);
            }
        }
        return hashData;
    }


    /**
     * device_id overrides AppUtils.deviceId only when stored.
     */
    public static void loadCproAccount(Context context) {
        HashMap<String, String> cproAccount = readSettingsFile(SettingsFile.CPRO_ACCOUNT, context);
        if (cproAccount.containsKey("device_id")) {
            AppUtils.deviceId = cproAccount.get("device_id");
        }
    }

    public static void saveCproAccount(Context context) {
        HashMap<String, String> cproAccount = new HashMap<String, String>();
        cproAccount.put("device_id", AppUtils.deviceId);
        writeSettingsFile(SettingsFile.CPRO_ACCOUNT, cproAccount, context);
    }


    /**
     * Writes two files: the current selections as "label::code" pairs plus the personals flags,
     * then the recent lists, each pair followed by "\n". The loop reads recentMainCategories at
     * the indices of recentCategories, so both lists must have the same length.
     */
    public static void saveCategorySelection(Context context) {
        final String personals = AppUtils.filteringPersonals;
        final String selectedCategory = AppUtils.searchFilters.selectedCategory.first + "::" + AppUtils.searchFilters.selectedCategory.second;
        final String selectedMainCategory = AppUtils.searchFilters.selectedMainCategory.first + "::" + AppUtils.searchFilters.selectedMainCategory.second;
        final String cProSelectedCategory = AppUtils.searchFilters.cproSelectedCategory.first + "::" + AppUtils.searchFilters.cproSelectedCategory.second;
        final String cProSelectedMainCategory = AppUtils.searchFilters.cproSelectedMainCategory.first + "::" + AppUtils.searchFilters.cproSelectedMainCategory.second;
        final String disclaimerAccepted = AppUtils.personalsDisclaimerAccepted ? "1" : "0";
        HashMap<String, String> selectedCategoryData = new HashMap<String, String>() {{
            put("filtering-personals", personals);
            put("selectedCategory", selectedCategory);
            put("selectedMainCategory", selectedMainCategory);
            put("cProSelectedCategory", cProSelectedCategory);
            put("cProSelectedMainCategory", cProSelectedMainCategory);
            put("personalsDisclaimerAccepted", disclaimerAccepted);
        }};
        writeSettingsFile(SettingsFile.SELECTED_CATEGORY, selectedCategoryData, context);

        String tmp_recentCategory = "";
        String tmp_mainCategory = "";
        for (int i = 0; i < AppUtils.recentCategories.size(); i++) {
            tmp_recentCategory += AppUtils.recentCategories.get(i).first + "::" + AppUtils.recentCategories.get(i).second + "\n";
            tmp_mainCategory += AppUtils.recentMainCategories.get(i).first + "::" + AppUtils.recentMainCategories.get(i).second + "\n";
        }
        final String r = tmp_recentCategory;
        final String m = tmp_mainCategory;
        HashMap<String, String> recentCategoryData = new HashMap<String, String>() {{
            put("recentCategory", r);
            put("recentMainCategory", m);
        }};
        writeSettingsFile(SettingsFile.RECENT_CATEGORY, recentCategoryData, context);
    }

    /**
     * Clears AppUtils.filterDefinitions and rebuilds it from sectioned text. A header
     * ":query:subKey:" starts a section: both parts empty gives "general", a non-empty subKey
     * gives "query:subKey", otherwise just "query". Lines containing "---" are appended to the
     * current section, joined by "\n"; lines before the first header and lines without "---" are
     * ignored. Example: ":zip:abc:" starts section "zip:abc", which collectFilterLines finds for
     * sep "zip" and key "abc".
     */
    public static void parseSectionedText(String data) {
        AppUtils.filterDefinitions.clear();
        String[] lines = data.split("\n");
        // Neither group can contain ":" and the match is anchored at the start, so a header needs
        // three colons, ":::" being the general section.
        Pattern pt = Pattern.compile("^:([^:]*?):([^:]*?):");
        String recentKey = "";
        for (int i = 0; i < lines.length; i++) {
            // The version line is stored under "version" whatever section is current; it does not
            // start with ":", so it never switches sections.
            if (lines[i].startsWith("version:")) {
                String ver = lines[i].replace("version:", "");
                AppUtils.filterDefinitions.put("version", "" + ver);
            }
            Matcher mat = pt.matcher(lines[i]);
            if (mat.find()) {
                String query = mat.group(1);
                String subKey = mat.group(2);
                if (query.isEmpty() && subKey.isEmpty()) {
                    recentKey = "general";
                } else if (!subKey.isEmpty()) {
                    recentKey = query + ":" + subKey;
                } else {
                    recentKey = query;
                }
            } else if (!recentKey.isEmpty() && lines[i].contains("---")) {
                String storedData = AppUtils.filterDefinitions.containsKey(recentKey) ? AppUtils.filterDefinitions.get(recentKey) : "";
                // Both branches append the line; the only difference is the "\n" separator once
                // the section already has content.
                if (!storedData.isEmpty()) {
                    storedData += "\n";
                    AppUtils.filterDefinitions.put(recentKey, storedData + lines[i]);
                } else {
                    AppUtils.filterDefinitions.put(recentKey, storedData + lines[i]);
                }
            }
        }
    }

    /**
     * Each preference changes only when stored; dating_ready is true only for exactly "1".
     */
    public static void loadGenderPrefs(Context context) {
        HashMap<String, String> postGenderPrefs = readSettingsFile(SettingsFile.POST_GENDER_PREFS, context);
        if (postGenderPrefs.containsKey("gender_self"))
            AppUtils.genderSelf = postGenderPrefs.get("gender_self");
        if (postGenderPrefs.containsKey("gender_other"))
            AppUtils.genderOther = postGenderPrefs.get("gender_other");
        if (postGenderPrefs.containsKey("dating_ready"))
            AppUtils.datingReady = "1".equals(postGenderPrefs.get("dating_ready"));
    }


    public static void loadSearchParameters(Context context) {
        // clear() empties the previous map object before the field is pointed at the newly read
        // map, so any code still holding the old reference sees it empty.
        AppUtils.searchParameters.clear();
        AppUtils.searchParameters = readSettingsFile(SettingsFile.SEARCH_PARAMETERS, context);
    }

    public static void loadProPlusUpgrade(Context context) {
        HashMap<String, String> data = readSettingsFile(SettingsFile.PRO_PLUS_UPGRADE, context);
        String pp = data.containsKey("paid_version") ? data.get("paid_version") : "";
        // Anything other than "1" (case ignored), including a missing key, means not paid.
        AppUtils.paidVersion = pp.equalsIgnoreCase("1");
    }

    public static void saveProPlusUpgrade(Context context) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("paid_version", AppUtils.paidVersion ? "1" : "0");
        writeSettingsFile(SettingsFile.PRO_PLUS_UPGRADE, data, context);
    }

    /**
     * True only after loadAllSettings has completed, which sets settingsLoaded and adds a marker;
     * a null or empty marker list counts as not initialised.
     */
    public static boolean isInitialized() {
        return !(AppUtils.initializationMarkers == null || AppUtils.initializationMarkers.size() == 0 || !AppUtils.settingsLoaded);
    }

    /**
     * Restores the status fields saved by savePenguinsStatus; each field changes only when its key
     * is stored, and the numeric fields are parsed through the range helpers with -1 as the value
     * they are given for unset.
     */
    public static void loadPenguinsStatus(Context context) {
        HashMap<String, String> data = readSettingsFile(SettingsFile.CPRO_PENGUINS_STATUS, context);
        if (data.containsKey("statusLevel")) {
            AppUtils.statusLevel = AppUtils.parseIntInRange(data.get("statusLevel"), -1, -1, Integer.MAX_VALUE);
        }
        if (data.containsKey("lastStatusCheckTimestamp")) {
            AppUtils.lastStatusCheckTimestamp = AppUtils.parseLongInRange(data.get("lastStatusCheckTimestamp"), -1, -1, Long.MAX_VALUE);
        }
        if (data.containsKey("stat_records")) {
            AppUtils.statRecords = data.get("stat_records");
        }
        if (data.containsKey("stat_rules")) {
            AppUtils.statRules = data.get("stat_rules");
        }
        if (data.containsKey("statusOfUserId")) {
            AppUtils.statusOfUserId = data.get("statusOfUserId");
        }
    }

    public static void savePenguinsStatus(Context context) {
        HashMap<String, String> penguinsStatus = new HashMap<String, String>();
        penguinsStatus.put("statusLevel", "" + AppUtils.statusLevel);
        penguinsStatus.put("lastStatusCheckTimestamp", "" + AppUtils.lastStatusCheckTimestamp);
        penguinsStatus.put("stat_records", "" + AppUtils.statRecords);
        penguinsStatus.put("stat_rules", "" + AppUtils.statRules);
        penguinsStatus.put("statusOfUserId", "" + AppUtils.statusOfUserId);
        writeSettingsFile(SettingsFile.CPRO_PENGUINS_STATUS, penguinsStatus, context);
    }

    /**
     * Reads the stored id; when none is stored or it comes back as -1, a new one is generated.
     * ensureRandomUserId already saves it, so the following save writes the same value a second
     * time.
     */
    public static void loadRandomUserId(Context context) {
        HashMap<String, String> randomUserId = readSettingsFile(SettingsFile.RANDOM_USER_ID, context);
        if (randomUserId.containsKey("random_user_id")) {
            AppUtils.randomUserId = AppUtils.parseIntInRange(randomUserId.get("random_user_id"), -1, -1, Integer.MAX_VALUE);
        }
        if (AppUtils.randomUserId == -1) {
            ensureRandomUserId(context);
            saveRandomUserId(context);
        }
    }

    /**
     * Same pruning as loadHiddenAds but over the already-seen list with a three-day window,
     * filling AppUtils.alreadySeenAds and rewriting the file only when an entry was dropped or
     * malformed. The local names mention hidden ads but hold the seen list.
     */
    public static void loadAlreadySeen(Context context) {
        AppUtils.alreadySeenAds.clear();
        HashMap<String, String> holdData = readSettingsFile(SettingsFile.ALREADY_SEEN, context);
        String holdDataStr = holdData.containsKey("alreadySeenAdsList") ? holdData.get("alreadySeenAdsList") : "";
        String[] holdDataValues = holdDataStr.split(",");

        int creationTimeThreshold = ((int) (System.currentTimeMillis() / 1000L)) - 259200;  /* 3 days (259200 seconds) */
        String newHiddenAdsList = "";
        boolean reSaveFile = false;
        for (String hiddenAd : holdDataValues) {
            boolean bValid = true;
            String[] adEntries = hiddenAd.split("==");
            if (adEntries.length == 2) {
                int hiddenAdTime = -1;
                try {
                    hiddenAdTime = Integer.parseInt(adEntries[1]);
                } catch (NumberFormatException e) {
                }
                if (hiddenAdTime <= creationTimeThreshold) bValid = false;
                if (bValid) {
                    AppUtils.alreadySeenAds.put(adEntries[0], "");
                    if (!newHiddenAdsList.equals("")) hiddenAd = "," + hiddenAd;
                    newHiddenAdsList += hiddenAd;
                    continue;
                }
            }
            reSaveFile = true;
        }
        if (reSaveFile) {
            final String newHiddenAds = newHiddenAdsList;
            HashMap<String, String> newHiddenAdsData = new HashMap<String, String>() {{
                put("alreadySeenAdsList", newHiddenAds);
            }};
            writeSettingsFile(SettingsFile.ALREADY_SEEN, newHiddenAdsData, context);
        }
    }

    /**
     * Returns the stored string unchanged, "" when nothing was saved.
     */
    public static String loadBookmarkedQueries(Context context) {
        HashMap<String, String> bookmarkedQueries = readSettingsFile(SettingsFile.BOOKMARKED_QUERIES, context);
        return bookmarkedQueries.containsKey("bookmarkedQueries") ? bookmarkedQueries.get("bookmarkedQueries") : "";
    }

    public static void saveCategorySelectorState(Context context, String state) {
        HashMap<String, String> categorySelectorState = new HashMap<String, String>();
        categorySelectorState.put("categorySelectorState", state);
        writeSettingsFile(SettingsFile.CATEGORY_SELECTOR_STATE, categorySelectorState, context);
    }

    /**
     * LED, sound and vibrate default to on when missing; a stored value counts as on only when it
     * equals "1" ignoring case. Do-not-disturb defaults to off and needs "1" to turn on; the
     * silence times and sound file default to "".
     */
    public static void loadNotifications(Context context) {
        HashMap<String, String> notificationsData = readSettingsFile(SettingsFile.NOTIFICATIONS, context);
        AppUtils.notificationLed = !notificationsData.containsKey("led") ||
                notificationsData.get("led").equalsIgnoreCase("1");
        AppUtils.notificationSound = !notificationsData.containsKey("sound") ||
                notificationsData.get("sound").equalsIgnoreCase("1");
        AppUtils.notificationVibrate = !notificationsData.containsKey("vibrate") ||
                notificationsData.get("vibrate").equalsIgnoreCase("1");
        AppUtils.doNotDisturb = notificationsData.containsKey("do_not_disturb") &&
                notificationsData.get("do_not_disturb").equalsIgnoreCase("1");
        AppUtils.silenceTimes = notificationsData.containsKey("silence_times") ?
                notificationsData.get("silence_times") : "";
        AppUtils.notificationSoundFile = notificationsData.containsKey("sound_file") ?
                notificationsData.get("sound_file") : "";
    }

    /**
     * Writes the booleans as "1"/"0" under the keys loadNotifications reads.
     */
    public static void saveNotifications(Context context) {
        final String led = AppUtils.notificationLed ? "1" : "0";
        final String sound = AppUtils.notificationSound ? "1" : "0";
        final String vibrate = AppUtils.notificationVibrate ? "1" : "0";
        final String doNotDisturb = AppUtils.doNotDisturb ? "1" : "0";
        final String silenceTimes = AppUtils.silenceTimes;
        final String soundFile = AppUtils.notificationSoundFile;
        HashMap<String, String> notificationsData = new HashMap<String, String>() {{
            put("led", led);
            put("sound", sound);
            put("vibrate", vibrate);
            put("do_not_disturb", doNotDisturb);
            put("silence_times", silenceTimes);
            put("sound_file", soundFile);
        }};
        writeSettingsFile(SettingsFile.NOTIFICATIONS, notificationsData, context);
    }

    public static String loadCategorySelectorState(Context context) {
        HashMap<String, String> categorySelectorState = readSettingsFile(SettingsFile.CATEGORY_SELECTOR_STATE, context);
        return categorySelectorState.containsKey("categorySelectorState") ? categorySelectorState.get("categorySelectorState") : "";
    }

    public static void saveLastSyncTime(Context context) {
        HashMap<String, String> lastSyncTime = new HashMap<String, String>();
        lastSyncTime.put("lastSyncTime", "" + AppUtils.lastSyncTime);
        writeSettingsFile(SettingsFile.LAST_SYNC_TIME, lastSyncTime, context);
    }

    /**
     * The time starts at 0 and stays 0 when the key is missing or Integer.parseInt fails.
     */
    public static void loadLastSyncTime(Context context) {
        HashMap<String, String> lastSyncTime = readSettingsFile(SettingsFile.LAST_SYNC_TIME, context);
        AppUtils.lastSyncTime = 0;
        if (lastSyncTime.containsKey("lastSyncTime")) {
            try {
                String lastSyncTime2 = lastSyncTime.get("lastSyncTime");
                AppUtils.lastSyncTime = Integer.parseInt(lastSyncTime2);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes one entry per key of categoryFilterSpecs as "id:value" items joined by ","; values
     * from filterDefaults already have the form "value:name", giving the "id:value:name" items
     * loadGeneralSettings expects. Keys without defaults get "", which the reader drops, so
     * loadGeneralSettings then skips them.
     */
    public static void saveGeneralSettings(Context context, SearchFilters searchFilters) {
        if (searchFilters.filterDefaults == null) searchFilters.filterDefaults = new HashMap<String, HashMap<String, String>>();

        HashMap<String, String> tmp_generalSettings = new HashMap<String, String>();
        for (String key : searchFilters.categoryFilterSpecs.keySet()) {
            String toSAve = "";
            if (searchFilters.filterDefaults.containsKey(key)) {
                for (String valueId : searchFilters.filterDefaults.get(key).keySet()) {
                    String valueValue = searchFilters.filterDefaults.get(key).get(valueId);
                    String tmp = valueId + ":" + valueValue;
                    if (!toSAve.equals("")) toSAve += ",";
                    toSAve += tmp;
                }
            }
            tmp_generalSettings.put(key, toSAve);
        }
        writeSettingsFile(SettingsFile.GENERAL_SETTINGS, tmp_generalSettings, context);
    }

    /**
     * Rebuilds both category maps: the first pass reads the categories resource into
     * categoryLists, the second the secondary categories into secondaryCategoryLists. Example line
     * ["abc::for sale", ["xyz::cars","uvw::bikes"]]: key "abc :: For Sale" maps to "abc :: All For
     * Sale", "xyz :: Cars" and "uvw :: Bikes", with WordUtils.capitalize uppercasing the first
     * letter of each word. Lines the pattern does not match are skipped.
     */
    public static void loadCategoryLists(Context context) {
        AppUtils.categoryLists.clear();
        AppUtils.secondaryCategoryLists.clear();
        for (int pass_ = 0; pass_ < 2; pass_++) {
            String[] lines = AppUtils.readRawResource(pass_ == 0 ? RawResources.categories : RawResources.secondaryCategories, context).split("\n");
            for (int i = 0; i < lines.length; i++) {
                Pattern pt = Pattern.compile("\\[.*?\"([^:]+?)::(.+?)\".+?\\[(.+?)\\].*?\\]");
                Matcher mat = pt.matcher(lines[i]);
                if (mat.find()) {
                    String catKey = mat.group(1);
                    String query = WordUtils.capitalize(mat.group(2));
                    String subcat = mat.group(3);
                    String catKey2 = catKey + " :: " + query;
                    // A key repeated within one pass replaces the earlier list, discarding its
                    // entries.
                    if (pass_ == 0) AppUtils.categoryLists.put(catKey2, new ArrayList<String>());
                    if (pass_ == 1) AppUtils.secondaryCategoryLists.put(catKey2, new ArrayList<String>());
                    // Only the first pass adds the "All" entry, and never for the key "ppp".
                    if (!"ppp".equals(catKey)) {
                        if (pass_ == 0)
                            AppUtils.categoryLists.get(catKey2).add(catKey + " :: All " + query);
                    }
                    String hints = "";
                    Pattern pt2 = Pattern.compile("\"([^:]+?)::(.+?)\"");
                    Matcher mat2 = pt2.matcher(subcat);
                    while (mat2.find()) {
                        hints = mat2.group(1) + " :: " + WordUtils.capitalize(mat2.group(2));
                        if (pass_ == 0) {
                            AppUtils.categoryLists.get(catKey2).add(hints);
                        }
                        if (pass_ == 1 && AppUtils.secondaryCategoryLists.containsKey(catKey2)) {
                            AppUtils.secondaryCategoryLists.get(catKey2).add(hints);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every settings group in a fixed order, then sets the flags isInitialized checks. Order
     * matters where one step reads another's result: the user agent default needs the patterns
     * loaded just before it, and loadAdParameters later replaces that user agent when
     * AD_PARAMETERS has one. If any loader throws, the lines at the end are not reached:
     * settingsLoading stays true and isInitialized stays false.
     */
    public static void loadAllSettings(Context context) {
        AppUtils.settingsLoading = true;
        loadCproAccount(context);
        loadSavedSearchAgents(context);
        loadPtrnPatterns(context);
        // The user agent comes from the "UAD" pattern entry when present, else from the fixed
        // string.
        AppUtils.userAgent = AppUtils.ptrnPatterns.containsKey("UAD") ? AppUtils.ptrnPatterns.get("UAD") :
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_1) AppleWebKit/601.7.7 (KHTML, like Gecko) Version/10.0.1 Safari/601.7.7";
        loadSectionedSettings(context);
        loadAlreadySeen(context);
        loadHiddenAds(context);
        loadSearchCounters(context);
        loadSettingsInfo(context);
        loadResultsViewType(context);
        loadSelectedCities(context);
        // With the fixed "cpro_dating" key, the dating categories are the defaults used when no
        // selection is stored.
        loadSelectedCategory(context, "cpro_dating");
        loadSearchFilter(context);
        loadFavorites(context);
        loadAccounts(context);
        loadNotifications(context);
        loadFilteringSettings(context);
        loadGeneralSettings(context, AppUtils.searchFilters);
        loadAlreadyDownloadedOtherApps(context);
        loadProPlusUpgrade(context);
        loadAdParameters(context);
        loadSearchParameters(context);
        loadCpAccount(context);
        loadTabbedEntries(context);
        loadDeviceLocationInfo(context);
        loadCategoryLists(context);
        loadSession(context);
        loadSavedSearches(context);
        loadCproActiveFavorites(context);
        loadPurchasingParameters(context);
        loadPenguinsStatus(context);
        loadRatingParameters(context);
        loadStatsParameters(context);
        loadCoinEarningTimestamps(context);
        loadCityList(context);
        loadGenderPrefs(context);
        loadOneDayPass(context);
        loadPhotoUploadPurchase(context);
        loadFollowing(context);
        loadLikedStories(context);
        loadLastFollowingCheck(context);
        loadRandomUserId(context);

        AppUtils.settingsLoaded = true;
        AppUtils.settingsLoading = false;
        // The marker list is created on first use; every completed load appends one more marker.
        if (AppUtils.initializationMarkers == null) AppUtils.initializationMarkers = new ArrayList<String>();
        AppUtils.initializationMarkers.add("was_initialized");
    }

    public static void saveSession(Context context) {
        HashMap<String, String> session = new HashMap<String, String>();
        session.put("session_id", AppUtils.account.sessionId);
        session.put("session_id_timestamp", "" + AppUtils.account.sessionIdTimestamp);
        session.put("user_id", AppUtils.account.userId);
        session.put("full_name", AppUtils.account.fullName);
        session.put("username", AppUtils.account.username);
        session.put("password", AppUtils.account.password);
        session.put("email", AppUtils.account.email);
        session.put("city_state", AppUtils.account.cityState);
        session.put("email_validated", "" + AppUtils.account.emailValidated);
        session.put("has_photo", "" + AppUtils.account.hasPhoto);
        session.put("key", AppUtils.account.key);
        writeSettingsFile(SettingsFile.CPRO_SESSION, session, context);
    }

    /**
     * Starts from a new AccountInfo blanked by resetSession, then copies each stored field over
     * it, so fields missing from the file end up empty or 0.
     */
    public static void loadSession(Context context) {
        HashMap<String, String> session = readSettingsFile(SettingsFile.CPRO_SESSION, context);
        AppUtils.account = new AccountInfo();
        resetSession();
        if (session.containsKey("session_id")) AppUtils.account.sessionId = session.get("session_id");
        if (session.containsKey("session_id_timestamp")) {
            AppUtils.account.sessionIdTimestamp = AppUtils.parseLongInRange(session.get("session_id_timestamp"), 0, 0, Long.MAX_VALUE);
        }
        if (session.containsKey("user_id")) AppUtils.account.userId = session.get("user_id");
        if (session.containsKey("full_name")) AppUtils.account.fullName = session.get("full_name");
        if (session.containsKey("username")) AppUtils.account.username = session.get("username");
        if (session.containsKey("password")) AppUtils.account.password = session.get("password");
        if (session.containsKey("email")) AppUtils.account.email = session.get("email");
        if (session.containsKey("city_state")) AppUtils.account.cityState = session.get("city_state");
        if (session.containsKey("email_validated")) AppUtils.account.emailValidated = AppUtils.parseIntInRange(session.get("email_validated"), 0, 0, Integer.MAX_VALUE);
        if (session.containsKey("has_photo")) AppUtils.account.hasPhoto = AppUtils.parseIntInRange(session.get("has_photo"), 0, 0, Integer.MAX_VALUE);
        if (session.containsKey("key")) AppUtils.account.key = session.get("key");
    }

    /**
     * Each search becomes ten fields joined by "#!=!#" in a fixed order, and searches are joined
     * by "_!_::#". enabled is stored inverted, "0" for enabled and "1" for disabled, matching the
     * test in loadSavedSearches. After the write, AppUtils.syncSavedSearches runs with the
     * application context.
     */
    public static void saveSavedSearches(Context context) {
        ensureLoaded(context);

        HashMap<String, String> savedSearches = new HashMap<String, String>();
        ArrayList<String> searches = new ArrayList<String>();
        for (int i = 0; i < AppUtils.savedSearches.size(); i++) {
            SavedSearch search = AppUtils.savedSearches.get(i);
            String ser = search.title + "#!=!#" + search.id + "#!=!#" + search.createdTime +
                    "#!=!#" + search.lastCheckedTime + "#!=!#" + search.lastUpdatedTime + "#!=!#" + search.updateCount + "#!=!#" + search.paramValues +
                    "#!=!#" + search.newMatchCount + "#!=!#" + (search.enabled ? "0" : "1") + "#!=!#" + search.location;
            searches.add(ser);
        }
        savedSearches.put("cpro_saved_searches", StringUtils.join(searches, "_!_::#"));
        writeSettingsFile(SettingsFile.CPRO_SAVED_SEARCHES, savedSearches, context);
        AppUtils.syncSavedSearches(context.getApplicationContext());
    }

    public static void loadSavedSearches(Context context) {
        HashMap<String, String> savedSearches = readSettingsFile(SettingsFile.CPRO_SAVED_SEARCHES, context);
        AppUtils.savedSearches.clear();
        if (savedSearches.containsKey("cpro_saved_searches")) {
            String[] savedSearchesTmp = savedSearches.get("cpro_saved_searches").split("_!_::#");
            for (int i = 0; i < savedSearchesTmp.length; i++) {
                String[] sst = savedSearchesTmp[i].split("#!=!#");
                // Records with fewer than nine fields are skipped. An empty location is trailing,
                // so split drops it and the record has nine fields; location then falls back to
                // "".
                if (sst.length < 9) continue;
                SavedSearch search = new SavedSearch();
                search.title = sst[0];
                search.id = sst[1];
                search.createdTime = AppUtils.parseLongInRange(sst[2], 0L, 0L, Long.MAX_VALUE);
                search.lastCheckedTime = AppUtils.parseLongInRange(sst[3], 0L, 0L, Long.MAX_VALUE);
                search.lastUpdatedTime = AppUtils.parseLongInRange(sst[4], 0L, 0L, Long.MAX_VALUE);
                search.updateCount = AppUtils.parseIntInRange(sst[5], 0, 0, Integer.MAX_VALUE);
                search.paramValues = sst[6];
                search.newMatchCount = AppUtils.parseIntInRange(sst[7], 0, 0, Integer.MAX_VALUE);
                search.enabled = !"1".equals(sst[8]);
                search.location = sst.length >= 10 ? sst[9] : "";
                AppUtils.savedSearches.add(search);
            }
        }
    }


    /**
     * Restores the selected categories and the recent category lists. A stored cpro category with
     * code "ppp" is replaced by ("Dating Search", "dtp"). When nothing is stored, cproCategoryKey
     * picks the defaults, with ("For Sale", "sss") for unknown keys.
     */
    public static void loadSelectedCategory(Context context, String cproCategoryKey) {
        HashMap<String, String> selectedCategory = readSettingsFile(SettingsFile.SELECTED_CATEGORY, context);
        AppUtils.filteringPersonals = selectedCategory.containsKey("filtering-personals") ? selectedCategory.get("filtering-personals") : "";
        AppUtils.personalsDisclaimerAccepted = selectedCategory.containsKey("personalsDisclaimerAccepted") && selectedCategory.get("personalsDisclaimerAccepted").equals("1");

        if (selectedCategory.containsKey("cProSelectedCategory")) {
            String[] categories = selectedCategory.get("cProSelectedCategory").split("::");
            AppUtils.searchFilters.cproSelectedCategory.first = categories[0];
            AppUtils.searchFilters.cproSelectedCategory.second = categories[1];
            if ("ppp".equals(AppUtils.searchFilters.cproSelectedCategory.second)) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Dating Search";
                AppUtils.searchFilters.cproSelectedCategory.second = "dtp";
            }
        } else {
            if (cproCategoryKey.equals("cpro_cars")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Cars & Trucks";
                AppUtils.searchFilters.cproSelectedCategory.second = "cta";
            } else if (cproCategoryKey.equals("cpro_electronics")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Electronics";
                AppUtils.searchFilters.cproSelectedCategory.second = "ela";
            } else if (cproCategoryKey.equals("cpro_furniture")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Furniture";
                AppUtils.searchFilters.cproSelectedCategory.second = "fua";
            } else if (cproCategoryKey.equals("cpro_freestuff")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Free Stuff";
                AppUtils.searchFilters.cproSelectedCategory.second = "zip";
            } else if (cproCategoryKey.equals("cpro_donate")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Barter";
                AppUtils.searchFilters.cproSelectedCategory.second = "bar";
            } else if (cproCategoryKey.equals("cpro_dating") || cproCategoryKey.equals("cpro_love")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "Dating Search";
                AppUtils.searchFilters.cproSelectedCategory.second = "dtp";
            } else if (cproCategoryKey.equals("cpro_apartments")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "All Housing";
                AppUtils.searchFilters.cproSelectedCategory.second = "hhh";
            } else if (cproCategoryKey.equals("cpro_jobs")) {
                AppUtils.searchFilters.cproSelectedCategory.first = "All Jobs";
                AppUtils.searchFilters.cproSelectedCategory.second = "jjj";
            } else {
                AppUtils.searchFilters.cproSelectedCategory.first = "For Sale";
                AppUtils.searchFilters.cproSelectedCategory.second = "sss";
            }
        }

        if (selectedCategory.containsKey("cProSelectedMainCategory")) {
            String[] categories = selectedCategory.get("cProSelectedMainCategory").split("::");
            AppUtils.searchFilters.cproSelectedMainCategory.first = categories[0];
            AppUtils.searchFilters.cproSelectedMainCategory.second = categories[1];
        } else {
            if (cproCategoryKey.equals("cpro_cars") || cproCategoryKey.equals("cpro_electronics") ||
                    cproCategoryKey.equals("cpro_furniture") || cproCategoryKey.equals("cpro_freestuff") ||
                    cproCategoryKey.equals("cpro_donate")) {
                AppUtils.searchFilters.cproSelectedMainCategory.first = "For Sale";
                AppUtils.searchFilters.cproSelectedMainCategory.second = "sss";
            } else if (cproCategoryKey.equals("cpro_dating") || cproCategoryKey.equals("cpro_love")) {
                AppUtils.searchFilters.cproSelectedMainCategory.first = "Dating";
                AppUtils.searchFilters.cproSelectedMainCategory.second = "ppp";
            } else if (cproCategoryKey.equals("cpro_apartments")) {
                AppUtils.searchFilters.cproSelectedMainCategory.first = "Housing";
                AppUtils.searchFilters.cproSelectedMainCategory.second = "hhh";
            } else if (cproCategoryKey.equals("cpro_jobs")) {
                AppUtils.searchFilters.cproSelectedMainCategory.first = "Jobs";
                AppUtils.searchFilters.cproSelectedMainCategory.second = "jjj";
            } else {
                AppUtils.searchFilters.cproSelectedMainCategory.first = "For Sale";
                AppUtils.searchFilters.cproSelectedMainCategory.second = "sss";
            }
        }

        AppUtils.recentCategories.clear();
        HashMap<String, String> recentCategory = readSettingsFile(SettingsFile.RECENT_CATEGORY, context);
        // Recent entries are "label::code" lines as written by saveCategorySelection; the trailing
        // "\n" after the last one yields no empty item, because split drops trailing empty
        // strings.
        if (recentCategory.containsKey("recentCategory")) {
            String tmp = recentCategory.get("recentCategory");
            if (tmp.length() > 0) {
                String[] tmpCategories = tmp.split("\n");
                for (int i = 0; i < tmpCategories.length; i++) {
                    AppUtils.recentCategories.add(new StringPair(tmpCategories[i].split("::")[0],
                            tmpCategories[i].split("::")[1]));
                }
            }
        }

        AppUtils.recentMainCategories.clear();
        if (recentCategory.containsKey("recentMainCategory")) {
            String tmp = recentCategory.get("recentMainCategory");
            if (tmp.length() > 0) {
                String[] tmpCategories = tmp.split("\n");
                for (int i = 0; i < tmpCategories.length; i++) {
                    AppUtils.recentMainCategories.add(new StringPair(tmpCategories[i].split("::")[0],
                            tmpCategories[i].split("::")[1]));
                }
            }
        }
    }

    public static void loadResultsViewType(Context context) {
        HashMap<String, String> resultViewType = readSettingsFile(SettingsFile.RESULTS_VIEW_TYPE, context);
        // ViewType.valueOf needs the exact constant name; any other stored string throws
        // IllegalArgumentException.
        AppUtils.resultsViewType = resultViewType.containsKey("viewTypeStr") ? AppUtils.ViewType.valueOf(resultViewType.get("viewTypeStr")) : AppUtils.ViewType.REGULAR;
    }

    /**
     * Each record is "key::width::height::sku::imageName::note" as saveSelectedCities writes it,
     * and exactly six fields are required: an empty note is trailing, so split drops it and that
     * record is skipped. setDimensions receives the third field before the second.
     */
    public static void loadSelectedCities(Context context) {
        AppUtils.selectedCities.clear();
        HashMap<String, String> selectedCities1 = readSettingsFile(SettingsFile.SELECTED_CITIES, context);
        if (selectedCities1.containsKey("selectedCities")) {
            String[] selectedCities2 = selectedCities1.get("selectedCities").split("\n");
            for (int i = 0; i < selectedCities2.length; i++) {
                String[] selectedCities2prts2 = selectedCities2[i].split("::");
                if (selectedCities2prts2.length != 6) continue;
                VariantSize csc = new VariantSize(selectedCities2prts2[0]);
                csc.setDimensions(Double.parseDouble(selectedCities2prts2[2]),
                        Double.parseDouble(selectedCities2prts2[1]),
                        selectedCities2prts2[3], selectedCities2prts2[4],
                        selectedCities2prts2[5]);
                AppUtils.selectedCities.add(csc);
            }
        }

        AppUtils.recentCities.clear();
        HashMap<String, String> recentCities1 = readSettingsFile(SettingsFile.RECENT_CITIES, context);
        if (recentCities1.containsKey("recentCities")) {
            String[] recentCities2 = recentCities1.get("recentCities").split("\n");
            for (int i = 0; i < recentCities2.length; i++) {
                String[] recentCities2prts2 = recentCities2[i].split("::");
                if (recentCities2prts2.length != 6) continue;
                VariantSize csc = new VariantSize(recentCities2prts2[0]);
                csc.setDimensions(Double.parseDouble(recentCities2prts2[2]),
                        Double.parseDouble(recentCities2prts2[1]),
                        recentCities2prts2[3], recentCities2prts2[4],
                        recentCities2prts2[5]);
                // Recent cities are keyed by the fourth field, so two records with the same value
                // there keep only the later one.
                AppUtils.recentCities.put(recentCities2prts2[3], csc);
            }
        }
    }

    /**
     * Both lists use the same six-field "::" layout, each record ending in "\n"; recent cities are
     * written in HashMap key order.
     */
    public static void saveSelectedCities(Context context) {
        String recentCitiesStr = "";
        String selectedCitiesStr = "";
        for (int i = 0; i < AppUtils.selectedCities.size(); i++) {
            VariantSize city = AppUtils.selectedCities.get(i);
            selectedCitiesStr += city.key + "::" + city.width + "::" + city.height + "::" + city.sku
                    + "::" + city.imageName + "::" + city.note + "\n";
        }
        final String selectedCities = selectedCitiesStr;
        HashMap<String, String> selectedCitiesData = new HashMap<String, String>() {{
            put("selectedCities", selectedCities);
        }};
        writeSettingsFile(SettingsFile.SELECTED_CITIES, selectedCitiesData, context);

        for (String cityKey : AppUtils.recentCities.keySet()) {
            VariantSize city = AppUtils.recentCities.get(cityKey);
            recentCitiesStr += city.key + "::" + city.width + "::" + city.height + "::" + city.sku
                    + "::" + city.imageName + "::" + city.note + "\n";
        }
        final String recentCities = recentCitiesStr;
        HashMap<String, String> recentCitiesData = new HashMap<String, String>() {{
            put("recentCities", recentCities);
        }};
        writeSettingsFile(SettingsFile.RECENT_CITIES, recentCitiesData, context);
    }

    /**
     * Replaces AppUtils.cityList with a new list instead of clearing it, then adds one CityEntry
     * per line that splits into exactly three parts; coordinates are parsed through
     * AppUtils.parseDoubleInRange.
     */
    public static void loadCityList(Context context) {
        AppUtils.cityList = new ArrayList<CityEntry>();
        HashMap<String, String> cityList = readSettingsFile(SettingsFile.CPRO_CITY_LIST, context);
        if (cityList.containsKey("cityList")) {
            String[] cityListTmp = cityList.get("cityList").split("\n");
            for (int i = 0; i < cityListTmp.length; i++) {
                String[] sstCities = cityListTmp[i].split(FIELD_SEPARATOR);
                if (sstCities.length != 3) continue;
                double lat = AppUtils.parseDoubleInRange(sstCities[0], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                double lng = AppUtils.parseDoubleInRange(sstCities[1], 0, -Double.MAX_VALUE, Double.MAX_VALUE);
                CityEntry cEntry = new CityEntry(lat, lng, sstCities[2]);
                AppUtils.cityList.add(cEntry);
            }
        }
    }


    public static void loadSearchCounters(Context context) {
        AppUtils.searchCounter = 0;
        HashMap<String, String> searchCountersData = readSettingsFile(SettingsFile.SEARCH_CNTR, context);
        // The stored key "nMoneyBackAlertsShown" feeds moneyBackAlertsShown; each missing key
        // gives 0.
        AppUtils.searchCounter = searchCountersData.containsKey("counter") ? AppUtils.parseIntInRange(searchCountersData.get("counter"), 0, 0, Integer.MAX_VALUE) : 0;
        AppUtils.askToPayInCproCoinsCounter = searchCountersData.containsKey("askToPayInCproCoinsCounter") ? AppUtils.parseIntInRange(searchCountersData.get("askToPayInCproCoinsCounter"), 0, 0, Integer.MAX_VALUE) : 0;
        AppUtils.lastMoneyBackAlertTimestamp = searchCountersData.containsKey("lastMoneyBackAlertTimestamp") ? AppUtils.parseLongInRange(searchCountersData.get("lastMoneyBackAlertTimestamp"), 0, 0, Long.MAX_VALUE) : 0;
        AppUtils.moneyBackAlertsShown = searchCountersData.containsKey("nMoneyBackAlertsShown") ? AppUtils.parseIntInRange(searchCountersData.get("nMoneyBackAlertsShown"), 0, 0, Integer.MAX_VALUE) : 0;
        AppUtils.lastSellSomethingAlertTimestamp = searchCountersData.containsKey("lastSellSomethingAlertTimestamp") ? AppUtils.parseLongInRange(searchCountersData.get("lastSellSomethingAlertTimestamp"), 0, 0, Long.MAX_VALUE) : 0;
    }

    public static void savePurchasingParameters(Context context) {
        HashMap<String, String> purchasingParameters = new HashMap<String, String>();
        purchasingParameters.put("currencyType", "" + AppUtils.currencyType);
        writeSettingsFile(SettingsFile.CPRO_PURCHASING_PARAMETERS, purchasingParameters, context);
    }

    public static void saveGenderPrefs(Context context) {
        HashMap<String, String> postGenderPrefs = new HashMap<String, String>();
        postGenderPrefs.put("gender_self", AppUtils.genderSelf);
        postGenderPrefs.put("gender_other", AppUtils.genderOther);
        postGenderPrefs.put("dating_ready", AppUtils.datingReady ? "1" : "0");
        writeSettingsFile(SettingsFile.POST_GENDER_PREFS, postGenderPrefs, context);
    }

    public static void saveOneDayPass(Context context) {
        HashMap<String, String> oneDayPass = new HashMap<String, String>();
        oneDayPass.put("one_day_pass_expiration", "" + AppUtils.oneDayPassExpiration);
        writeSettingsFile(SettingsFile.ONE_DAY_PASS, oneDayPass, context);
    }

    public static void loadOneDayPass(Context context) {
        HashMap<String, String> oneDayPass = readSettingsFile(SettingsFile.ONE_DAY_PASS, context);
        // A missing key gives 0.
        AppUtils.oneDayPassExpiration = oneDayPass.containsKey("one_day_pass_expiration") ?
                AppUtils.parseLongInRange(oneDayPass.get("one_day_pass_expiration"), 0L, 0L, Long.MAX_VALUE) : 0L;
    }

    public static void savePhotoUploadPurchase(Context context) {
        HashMap<String, String> purchase = new HashMap<String, String>();
        purchase.put("photo_upload_purchase", "" + (AppUtils.photoUploadPurchased ? "1" : "0"));
        writeSettingsFile(SettingsFile.PHOTO_UPLOAD_PURCHASE, purchase, context);
    }

    public static void loadPhotoUploadPurchase(Context context) {
        HashMap<String, String> purchase = readSettingsFile(SettingsFile.PHOTO_UPLOAD_PURCHASE, context);
        // Only an exact "1" counts as purchased.
        AppUtils.photoUploadPurchased = purchase.containsKey("photo_upload_purchase") && "1".equals(purchase.get("photo_upload_purchase"));
    }


    public static void savePtrnPatterns(Context context) {
        writeSettingsFile(SettingsFile.PTRN_PATTERNS, AppUtils.ptrnPatterns, context);
    }

    /**
     * Copies into the existing AppUtils.ptrnPatterns map instead of replacing it, so other
     * references to that map see the new contents.
     */
    public static void loadPtrnPatterns(Context context) {
        HashMap<String, String> ptrnPatterns = readSettingsFile(SettingsFile.PTRN_PATTERNS, context);

        AppUtils.ptrnPatterns.clear();
        Set<String> keys_ = ptrnPatterns.keySet();
        for (String k : keys_) {
            AppUtils.ptrnPatterns.put(k, ptrnPatterns.get(k));
        }
    }

    /**
     * Stores the corners as
     * "northeastLongitude::northeastLatitude::southwestLongitude::southwestLatitude", longitude
     * before latitude in each pair.
     */
    public static void saveLastMapLocation(Context context, LatLngBounds mapBounds) {
        HashMap<String, String> lastMapLocation = new HashMap<String, String>();
        String[] corners = new String[]{
                "" + mapBounds.northeast.longitude,
                "" + mapBounds.northeast.latitude,
                "" + mapBounds.southwest.longitude,
                "" + mapBounds.southwest.latitude
        };
        lastMapLocation.put("lastMapLocation", StringUtils.join(corners, "::"));
        writeSettingsFile(SettingsFile.LAST_MAP_LOCATION, lastMapLocation, context);
    }

    /**
     * The category and subcategory that the search uses (searchFilters' tertiary and quaternary
     * filters, as CategorySelector_cpro sets them), each stored as "label::code".
     */
    public static void saveSearchFilter(Context context) {
        HashMap<String, String> searchFilter = new HashMap<String, String>();
        searchFilter.put("category", AppUtils.searchFilters.tertiaryFilter.first + "::" + AppUtils.searchFilters.tertiaryFilter.second);
        searchFilter.put("subcategory", AppUtils.searchFilters.quaternaryFilter.first + "::" + AppUtils.searchFilters.quaternaryFilter.second);
        writeSettingsFile(SettingsFile.SEARCH_FILTER, searchFilter, context);
    }

    /**
     * Entries that don't hold "label::code" give the defaults ("For Sale", "sss").
     */
    public static void loadSearchFilter(Context context) {
        HashMap<String, String> searchFilter = readSettingsFile(SettingsFile.SEARCH_FILTER, context);
        // A missing key gives an empty array, which takes the default below.
        String[] category = searchFilter.containsKey("category") ? searchFilter.get("category").split("::") : new String[0];
        String[] subcategory = searchFilter.containsKey("subcategory") ? searchFilter.get("subcategory").split("::") : new String[0];
        AppUtils.searchFilters.tertiaryFilter = category.length == 2 ? new StringPair(category[0], category[1]) : new StringPair("For Sale", "sss");
        AppUtils.searchFilters.quaternaryFilter = subcategory.length == 2 ? new StringPair(subcategory[0], subcategory[1]) : new StringPair("For Sale", "sss");
    }

    /**
     * Writes the live AppUtils.searchParameters map, one entry per stored search key.
     */
    public static void saveSearchParameters(Context context) {
        HashMap<String, String> searchParametersSave = AppUtils.searchParameters;
        writeSettingsFile(SettingsFile.SEARCH_PARAMETERS, searchParametersSave, context);
    }

    /**
     * Each key is a seller id as a decimal string and each value its last check time; ids that
     * come out as 0 or less are not restored.
     */
    public static void loadLastFollowingCheck(Context context) {
        HashMap<String, String> data = readSettingsFile(SettingsFile.LAST_FOLLOWING_CHECK, context);
        AppUtils.lastFollowingChecks.clear();
        for (String key : data.keySet()) {
            int sellerId = AppUtils.parseIntInRange(key, 0, 0, Integer.MAX_VALUE);
            long lastCheckTime = AppUtils.parseLongInRange(data.get(key), 0, 0, Long.MAX_VALUE);
            if (sellerId <= 0) continue;
            AppUtils.lastFollowingChecks.put(sellerId, lastCheckTime);
        }
    }

    /**
     * Ids and times are written as decimal strings, the form loadLastFollowingCheck parses back.
     */
    public static void saveLastFollowingCheck(Context context) {
        HashMap<String, String> lastFollowingCheck = new HashMap<String, String>();
        for (int sellerId : AppUtils.lastFollowingChecks.keySet()) {
            lastFollowingCheck.put(sellerId + "", AppUtils.lastFollowingChecks.get(sellerId) + "");
        }
        writeSettingsFile(SettingsFile.LAST_FOLLOWING_CHECK, lastFollowingCheck, context);
    }

    public static void loadAlreadyDownloadedOtherApps(Context context) {
        HashMap<String, String> alreadyDownloadedOtherApps = readSettingsFile(SettingsFile.ALREADY_DOWNLOADED_OTHER_APPS, context);
        // downloadedOtherAppsInfo changes only when stored.
        if (alreadyDownloadedOtherApps.containsKey("downloadedOtherAppsInfo"))
            AppUtils.downloadedOtherAppsInfo = alreadyDownloadedOtherApps.get("downloadedOtherAppsInfo");
    }

    /**
     * Uploads the device position once per run. onPreExecute, on the main thread, records the
     * current coordinates as uploaded before the request starts; onPostExecute resets them to 0
     * unless the reply starts with "result:ok", so saveDeviceLocationInfo then measures against
     * 0,0 and will try again. It may also send a local "fetchDatingStatus" broadcast.
     */
    public static class GpsUploadTask extends AsyncTask<Object, Void, String> {

        /**
         * Set in onPreExecute: true when dating is not active or no upload has been recorded yet
         * (lastGpsUploadTime below 1).
         */
        boolean shouldBroadcast = false;
        /**
         * Filled in doInBackground from the second parameter and read in onPostExecute; it stays
         * null, and no broadcast is sent, if the task never reaches doInBackground.
         */
        Context context = null;

        @Override
        public void onPreExecute() {
            shouldBroadcast = !AppUtils.isDatingActive() || AppUtils.lastGpsUploadTime < 1L;
            AppUtils.uploadedLatitude = AppUtils.deviceLatitude;
            AppUtils.uploadedLongitude = AppUtils.deviceLongitude;
        }

        @Override
        public String doInBackground(Object... params) {
            // Parameters must be the "latitude::longitude::name" string followed by a Context, as
            // saveDeviceLocationInfo passes them.
            String gps = (String) params[0];
            context = (Context) params[1];
            String result = "";
            long t = AppUtils.currentTimestamp();
            // Requests are throttled: one is sent only when more than 20 has passed since the last
            // upload, in currentTimestamp's units; otherwise the result stays "", which
            // onPostExecute treats as a failure.
            if (t - AppUtils.lastGpsUploadTime > 20L) {
                AppUtils.lastGpsUploadTime = t;
                HashMap<String, String> post = new HashMap<String, String>();
                post.put("u", AppUtils.account.userId);
                post.put("k", AppUtils.account.key);
                post.put("g", gps);
                // The form fields are the user id, the account key and the GPS string, posted over
                // HTTPS to the configured API host.
                result = HttpHelper.sendRequest("POST", "https://" + AppUtils.apiHost + "/a/u_gps.x", post, false);
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            if (!result.startsWith("result:ok")) {
                AppUtils.uploadedLatitude = 0;
                AppUtils.uploadedLongitude = 0;
            }

            if (shouldBroadcast && context != null) {
                // LocalBroadcastManager delivers the intent only to receivers registered inside
                // this app.
                Intent intent = new Intent("fetchDatingStatus");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * Each constant's name builds both the file name "settingsdata.NAME" and the legacy
     * preferences name "settings.NAME", so renaming a constant leaves its stored data unreachable.
     */
    public static enum SettingsFile {
        SELECTED_CITIES, RECENT_CITIES, SELECTED_CATEGORY, RECENT_CATEGORY, FAVORITES, ACCOUNTS,
        ALREADY_SEEN, GENERAL_SETTINGS, NOTIFICATIONS, SAVED_SEARCHES, SEARCH_AGENTS, HIDDEN_ADS,
        SEARCH_CNTR, SELECTED_ACCOUNT, PLUS_ONE_STATUS, EMAIL_TEMPLATES, FILTERING_SETTINGS, RATING_PARAMETERS,
        BOOKMARKED_QUERIES, UPGRADEREQUEST_INFO, DOWNLOAD_OTHER_REQUEST, ALREADY_DOWNLOADED_OTHER_APPS,
        USAGE_TIME, CITY_SELECTOR_STATE, CATEGORY_SELECTOR_STATE, DEVICE_LOCATION_INFO, PRO_PLUS_UPGRADE,
        SETTINGS_INFO, RESULTS_VIEW_TYPE, COMMENTER_NAME, AD_PARAMETERS, USER_AGENT, LAST_SYNC_TIME, SEARCH_PARAMETERS,
        ADMARKETPLACE_PARAMETERS, LAST_MAP_LOCATION, AMP_SIGNATURE, AMP_PARAMS, REDIRECT_OTHERS, CP_ACCOUNT,
        PTRN_PATTERNS, SPRM_PATTERNS, CPRO_ACCOUNT, SEARCH_LOCATION, CPRO_SPRM_PATTERNS, CPRO_SESSION,
        CPRO_SAVED_SEARCHES, EMAIL_ADDRESS, CPRO_ACTIVE_FAVORITES, STATS_PARAMETERS, COIN_EARNING_TIMESTAMPS,
        CPRO_PURCHASING_PARAMETERS, CPRO_PENGUINS_STATUS, CPRO_CITY_LIST, INVITATIONS_INFO, POST_GENDER_PREFS,
        LAST_MESSAGING_TIMESTAMP, NEW_MESSAGES, ONE_DAY_PASS, PHOTO_UPLOAD_PURCHASE, FOLLOWING, LIKED_STORIES,
        LAST_FOLLOWING_CHECK, RANDOM_USER_ID, SEARCH_FILTER
    }

}
