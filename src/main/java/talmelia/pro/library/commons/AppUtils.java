package talmelia.pro.library.commons;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import talmelia.pro.library.CityEntry;
import talmelia.pro.library.SavedSearch;
import talmelia.pro.library.SearchFilters;
import talmelia.pro.library.StringPair;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.NameValuePair;
import talmelia.pro.library.listing.Posting;
import talmelia.pro.library.listing2.ProductCatalog;
import talmelia.pro.library.listing2.VariantSize;

/**
 * The app's shared state, loaded and saved by SettingsManager, and the helpers that its screens
 * share.
 */
public class AppUtils {

	public enum ViewType { REGULAR }

	// servers: every host below is the one setting "cpro.host", the stand-in server on this machine
	public static String host = System.getProperty("cpro.host", "localhost");
	public static String apiHost = host;

	// fonts and screen metrics, set by cPro at startup
	public static Typeface fontAwesomeBrands, fontAwesomeRegular, fontAwesomeSolid;
	public static Typeface fontAwesome5Brands, fontAwesome5Regular, fontAwesome5Solid;
	public static int screenWidthPx, screenHeightPx, screenWidthDp, screenHeightDp, screenWidth;
	public static float density = 1f;

	// start-up
	public static boolean settingsLoaded = false, settingsLoading = false;
	public static ArrayList<String> initializationMarkers = new ArrayList<String>();
	public static String pendingDeepLink = "";
	public static String deviceId = "";
	public static String userAgent = "";
	public static int settingsInfoFlag = 0;
	public static boolean initialLaunch = true, initialCategoryOffered = false, selfieExplained = false;
	public static long lastDeviceAppIdUpdate = 0;

	// the signed-in account and the accounts used on this device
	public static AccountInfo account = new AccountInfo();
	public static ArrayList<NameValuePair> accounts = new ArrayList<NameValuePair>();
	public static int randomUserId = -1;
	public static String cpAccountId = "";
	public static boolean doNotShowPostingConvenienceFeeWarning = false;

	// search
	public static SearchFilters searchFilters = new SearchFilters();
	public static HashMap<String, String> searchParameters = new HashMap<String, String>();
	public static HashMap<String, String> filterDefinitions = new HashMap<String, String>();
	public static HashMap<String, ArrayList<String>> categoryLists = new HashMap<String, ArrayList<String>>();
	public static HashMap<String, ArrayList<String>> secondaryCategoryLists = new HashMap<String, ArrayList<String>>();
	public static ArrayList<StringPair> recentCategories = new ArrayList<StringPair>();
	public static ArrayList<StringPair> recentMainCategories = new ArrayList<StringPair>();
	public static String filteringPersonals = "";
	public static boolean personalsDisclaimerAccepted = false;
	public static ViewType resultsViewType = ViewType.REGULAR;
	public static int searchCounter = 0, returnToSearchCount = 0;
	public static HashMap<String, String> tabbedEntries = new HashMap<String, String>();
	public static HashMap<String, String> ptrnPatterns = new HashMap<String, String>();
	public static ArrayList<ProductCatalog> productCatalogs = new ArrayList<ProductCatalog>();
	public static HashMap<String, String> hiddenAds = new HashMap<String, String>();
	public static HashMap<String, String> alreadySeenAds = new HashMap<String, String>();
	public static ArrayList<SavedSearch> savedSearches = new ArrayList<SavedSearch>();
	public static int lastSyncTime = 0;

	// cities and the device's place
	public static ArrayList<CityEntry> cityList = new ArrayList<CityEntry>();
	public static ArrayList<VariantSize> selectedCities = new ArrayList<VariantSize>();
	public static HashMap<String, VariantSize> recentCities = new HashMap<String, VariantSize>();
	public static int deviceLocationId = 0;
	public static double deviceLatitude = 0, deviceLongitude = 0;
	public static String deviceLocationName = "";
	public static double uploadedLatitude = 0, uploadedLongitude = 0;
	public static long lastGpsUploadTime = 0;

	// favourites, people and stories
	public static ArrayList<Posting> favorites = new ArrayList<Posting>();
	public static HashMap<String, String> cproActiveFavorites = new HashMap<String, String>();
	public static String following = "";
	public static HashMap<Integer, Long> lastFollowingChecks = new HashMap<Integer, Long>();
	public static HashMap<String, Integer> likedStories = new HashMap<String, Integer>();

	// notifications
	public static boolean notificationLed = true, notificationSound = true, notificationVibrate = true;
	public static boolean doNotDisturb = false;
	public static String silenceTimes = "", notificationSoundFile = "";

	// status level
	public static int statusLevel = -1;
	public static long lastStatusCheckTimestamp = -1;
	public static String statRecords = "", statRules = "", statusOfUserId = "";

	// dating
	public static String genderSelf = "", genderOther = "";
	public static boolean datingReady = false;

	// purchases and coins
	public static boolean paidVersion = false, photoUploadPurchased = false;
	public static long oneDayPassExpiration = 0;
	public static int currencyType = 0;
	public static HashMap<String, String> coinEarningTimestamps = new HashMap<String, String>();
	public static int askToPayInCproCoinsCounter = 0, moneyBackAlertsShown = 0;
	public static long lastMoneyBackAlertTimestamp = 0, lastSellSomethingAlertTimestamp = 0;

	// rating prompts
	public static int startCount = 0, lastRatingType = 0, lastRatingVersion = 0;
	public static long lastMilliSecond = 0, lastRatingTime = 0;

	// advertising settings kept from the server
	public static String adParameters = "", adSettingA1 = "", adSettingA2 = "", advSelector1 = "", advSelector2 = "";
	public static String dateeBridgeSettings = "", otherAppsRedirectSettings = "", cpCreditSettings = "";
	public static String downloadedOtherAppsInfo = "";
	public static long lastSearchInterstitialTimestamp = 0, lastAdvertisingSettingsChecked = 0;
	public static double fractionAdNetwork = 0, percentInterstitialInDating = 0;

	/**
	 * The activity in front, to which in-app alerts go; null while none of the app's screens is.
	 */
	public static Activity foregroundActivity;

	public static void initApp() {
		settingsLoaded = false;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void onActivityResumed(Activity activity) {
		foregroundActivity = activity;
	}

	public static void releaseActivity(Activity activity) {
		if (foregroundActivity == activity) foregroundActivity = null;
	}

	/**
	 * The device id is kept with the account file, so that later starts know it.
	 */
	public static void registerDeviceId(String id, Context context) {
		deviceId = id;
		HashMap<String, String> data = SettingsManager.readSettingsFile(SettingsManager.SettingsFile.CPRO_ACCOUNT, context);
		data.put("device_id", id);
		SettingsManager.writeSettingsFile(SettingsManager.SettingsFile.CPRO_ACCOUNT, data, context);
	}

	/**
	 * Seconds since the epoch.
	 */
	public static long currentTimestamp() {
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * The number in s, or fallback when s is not one; a number outside min..max is clamped.
	 */
	public static int parseIntInRange(String s, int fallback, int min, int max) {
		return (int) parseLongInRange(s, fallback, min, max);
	}

	public static long parseLongInRange(String s, long fallback, long min, long max) {
		long value;
		try {
			value = Long.parseLong(s.trim());
		} catch (Exception e) {
			return fallback;
		}
		return Math.max(min, Math.min(max, value));
	}

	public static double parseDoubleInRange(String s, double fallback, double min, double max) {
		double value;
		try {
			value = Double.parseDouble(s.trim());
		} catch (Exception e) {
			return fallback;
		}
		if (Double.isNaN(value)) return fallback;
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * A fraction from 0 to 1; 0 when missing.
	 */
	public static double parseFractionAdNetwork(String s) {
		return parseDoubleInRange(s, 0, 0, 1);
	}

	/**
	 * A percentage from 0 to 100; 0 when missing.
	 */
	public static double parsePercentInterstitial(String s) {
		return parseDoubleInRange(s, 0, 0, 100);
	}

	public static String formatSetting(double value) {
		return Double.toString(value);
	}

	/**
	 * The ad network is a service that isn't rebuilt here (see the README): its settings are kept
	 * and saved, and nothing is shown from them.
	 */
	public static void prepareAdParameters() {
	}

	public static void applyAdParameters() {
	}

	public static boolean isDatingActive() {
		return datingReady;
	}

	/**
	 * Distance in kilometres between two points, on a sphere.
	 */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * The text of a raw resource, or "" when it can't be read.
	 */
	public static String readRawResource(int id, Context context) {
		try (InputStream in = context.getResources().openRawResource(id)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static void syncSavedSearches(Context context) {
	}
}
