package talmelia.pro.library.commons;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import talmelia.pro.library.CityEntry;
import talmelia.pro.library.R;
import talmelia.pro.library.SavedSearch;
import talmelia.pro.library.SignUpLogin;
import talmelia.pro.library.SearchFilters;
import talmelia.pro.library.StringPair;
import talmelia.pro.library.cProBackgroundWorker;
import talmelia.pro.library.account.AccountInfo;
import talmelia.pro.library.account.HttpHelper;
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

	/**
	 * A web page the app can open; see defaultPage.
	 */
	public static class Page {
		public String url;

		public Page(String url) {
			this.url = url;
		}
	}

	// servers: every host below is the one setting "cpro.host", the stand-in server on this machine
	public static String host = System.getProperty("cpro.host", "localhost");
	public static String apiHost = host;
	public static String serverHost = host;
	public static String accountServerHost = host;
	public static String coinsServerHost = host;
	public static String messagingHost = host;
	public static String secureServerHost = host;
	public static String statusHost = host;
	public static String listingHost = host;
	public static String transactionsHost = host;
	/** The image and upload servers, ':'-separated; callers pick one at random. */
	public static String imageServers = host;
	/** Where the search screens and the background worker post their searches. */
	public static String searchUrl = "https://" + host + "/search.x";
	/** The page OriginalPosting shows when it is started without a url. */
	public static Page defaultPage = new Page("https://" + listingHost + "/");

	// wire separators
	/** Between the key=value entries of a packed record (dating profile, new-story record). */
	public static String ENTRY_SEPARATOR = "~=#:~";
	/** Between the fields of one message or conversation row of the message server. */
	public static String fieldSeparator = "#_=#";
	/** Between the rows of a message server reply. */
	public static String lineSeparator = "\n";
	/** Between the fields of a coin server payload. */
	public static String payloadSeparator = "~";
	private static final String RESPONSE_SEPARATOR = "#_$^";

	// fonts and screen metrics, set by cPro at startup
	public static Typeface fontAwesomeBrands, fontAwesomeRegular, fontAwesomeSolid;
	public static Typeface fontAwesome5Brands, fontAwesome5Regular, fontAwesome5Solid;
	public static int screenWidthPx, screenHeightPx, screenWidthDp, screenHeightDp, screenWidth;
	public static float density = 1f;
	/** Text faces: Roboto Condensed regular and bold (to be set by cPro), and the system light face. */
	public static Typeface regularTypeface, boldFont;
	public static Typeface lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
	public static long animationDuration = 300L;

	// start-up
	public static boolean settingsLoaded = false, settingsLoading = false;
	public static ArrayList<String> initializationMarkers = new ArrayList<String>();
	public static String pendingDeepLink = "";
	public static String deviceId = "";
	public static String userAgent = "";
	public static String appVersion = "";
	public static String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
	public static String iphoneInfo = "";
	/** A random request id, made afresh by the screens that send one. */
	public static String requestNonce = "";
	public static int settingsInfoFlag = 0;
	public static boolean initialLaunch = true, initialCategoryOffered = false, selfieExplained = false;
	public static long lastDeviceAppIdUpdate = 0;

	// the signed-in account and the accounts used on this device
	public static AccountInfo account = new AccountInfo();
	public static ArrayList<NameValuePair> accounts = new ArrayList<NameValuePair>();
	public static int randomUserId = -1;
	public static String cpAccountId = "";
	public static boolean doNotShowPostingConvenienceFeeWarning = false;
	public static String selectedCategoryId = "";
	/** The posting site's web session that WebResult keeps. */
	public static DefaultHttpClient httpClient = newHttpClient();
	public static Cookie loginCookie;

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
	public static boolean openFromSaved = false, refreshNeeded = false;
	public static int resultOffset = 0;
	/** What the main screen opens when it comes up: -1 nothing, 1 rating the app, 2 sharing it. */
	public static int mainScreenAction = -1;
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	// cities and the device's place
	public static ArrayList<CityEntry> cityList = new ArrayList<CityEntry>();
	public static ArrayList<VariantSize> selectedCities = new ArrayList<VariantSize>();
	public static HashMap<String, VariantSize> recentCities = new HashMap<String, VariantSize>();
	public static int deviceLocationId = 0;
	public static double deviceLatitude = 0, deviceLongitude = 0;
	public static String deviceLocationName = "";
	public static double uploadedLatitude = 0, uploadedLongitude = 0;
	public static long lastGpsUploadTime = 0;
	public static double ipLatitude = 0, ipLongitude = 0;
	public static String ipLocation = "";
	public static String selectedLocation = "", selectedTitle = "";
	public static HashMap<String, String> knownCities = new HashMap<String, String>();

	// favourites, people and stories
	public static ArrayList<Posting> favorites = new ArrayList<Posting>();
	public static HashMap<String, String> cproActiveFavorites = new HashMap<String, String>();
	public static String following = "";
	public static HashMap<Integer, Long> lastFollowingChecks = new HashMap<Integer, Long>();
	public static HashMap<String, Integer> likedStories = new HashMap<String, Integer>();
	public static long lastFollowingRefresh = 0;
	/** The listings that the listing display browses, in the order shown by the screen that opens it. */
	public static ArrayList<String> listingIds = new ArrayList<String>();
	public static HashMap<String, String> knownListings = new HashMap<String, String>();
	public static boolean networkReady = false;
	/** The posting handed from My Postings to the posting form for editing ("key":"value",...). */
	public static String pendingEditData = "";

	// messages and contacts
	public static HashMap<String, Integer> unreadConversations = new HashMap<String, Integer>();
	public static HashMap<String, Integer> contactTimestamps = new HashMap<String, Integer>();
	public static int openChatCount = 0;

	// photos
	/** The bitmap that the camera screen hands back to the screen that opened it. */
	public static Bitmap profilePhoto;
	public static String appDirectory = "cPro";
	/** Names of the app's own working image files start with this. */
	public static String tempMarker = "cpro_tmp";
	public static int activeRequestId = -1, pendingResultCode = -1;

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
	public static boolean coinsEnabled = false;
	/** Coins per US dollar. */
	public static double coinRate = 4;
	public static String billingKey = "";
	public static String purchasePayload = "";
	public static boolean showDateeOffer = false;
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
	 * The device id is kept with the account file, so that later starts know it. The server learns
	 * a signed-in account's device id (its push id) with the login's "d": when the id is new, or
	 * was last sent a day ago (lastDeviceAppIdUpdate), the account logs in again in the background
	 * to send it.
	 */
	public static void registerDeviceId(String id, Context context) {
		boolean changed = !id.equals(deviceId);
		deviceId = id;
		HashMap<String, String> data = SettingsManager.readSettingsFile(SettingsManager.SettingsFile.CPRO_ACCOUNT, context);
		data.put("device_id", id);
		SettingsManager.writeSettingsFile(SettingsManager.SettingsFile.CPRO_ACCOUNT, data, context);
		if (account.sessionId.length() == 0 || (!changed && currentTimestamp() - lastDeviceAppIdUpdate < 24 * 3600)) return;
		// Offline the login can only fail, and its error would clear the session.
		if (!isNetworkAvailable(context)) return;
		final Context appContext = context.getApplicationContext();
		final String username = account.username, password = account.password;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (performLogin(appContext, username, password).equals("ok")) {
					lastDeviceAppIdUpdate = currentTimestamp();
					SettingsManager.saveFilteringSettings(appContext);
				}
			}
		}).start();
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

	/**
	 * Keeps the background check of saved searches in step with them (SettingsManager calls this
	 * after every save): the periodic cProBackgroundWorker is enqueued while a saved search has
	 * notifications on, once (a running schedule is kept), and cancelled when none has.
	 */
	public static void syncSavedSearches(Context context) {
		boolean notifying = false;
		for (SavedSearch search : savedSearches) {
			if (search.enabled) notifying = true;
		}
		WorkManager workManager = WorkManager.getInstance(context);
		if (notifying) {
			PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(cProBackgroundWorker.class, notifierIntervalMinutes, TimeUnit.MINUTES).build();
			workManager.enqueueUniquePeriodicWork(notifierWork, ExistingPeriodicWorkPolicy.KEEP, request);
		} else {
			workManager.cancelUniqueWork(notifierWork);
		}
	}

	/**
	 * The photo server that holds the photos of a user or posting id. Every server is the one
	 * host setting here.
	 */
	public static String photoHost(int id) {
		return host;
	}

	public static String photoHost(String id) {
		return host;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public static long nowMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * The time since a moment given in seconds since the epoch, e.g. "5 minutes".
	 */
	public static String formatAge(int timestamp) {
		long age = Math.max(0, currentTimestamp() - timestamp);
		String unit = "second";
		if (age >= 86400) { age /= 86400; unit = "day"; }
		else if (age >= 3600) { age /= 3600; unit = "hour"; }
		else if (age >= 60) { age /= 60; unit = "minute"; }
		return age + " " + unit + (age == 1 ? "" : "s");
	}

	/**
	 * Date and time of a moment given in seconds since the epoch.
	 */
	public static String formatTimestamp(int timestamp) {
		return new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date(timestamp * 1000L));
	}

	/**
	 * A whole number with thousands separators ("12500" gives "12,500"); 0 when s is not a number.
	 */
	public static String formatCoins(String s) {
		return NumberFormat.getIntegerInstance(Locale.US).format(parseLongInRange(s, 0, 0, Long.MAX_VALUE));
	}

	public static int dpToPx(float dp) {
		return Math.round(dp * density);
	}

	public static int generateViewId() {
		return View.generateViewId();
	}

	/**
	 * The app's accent colour, used for highlights, links and swipe backgrounds.
	 */
	public static int accentColor(Context context) {
		return context.getResources().getColor(R.color.accent, null);
	}

	/**
	 * Hands back its argument unchanged: the app's hidden strings are not decoded here.
	 */
	public static String decodeString(String s, boolean flag) {
		return s;
	}

	/**
	 * URL-encodes (UTF-8) a text field, a packed request or a Base64 payload for the wire.
	 */
	public static String encodeField(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Undoes encodeField; text that isn't URL-encoded comes back as it is.
	 */
	public static String decodeField(String s) {
		if (s == null) return "";
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Styled text from HTML; "" for null.
	 */
	public static Spanned fromHtml(String html) {
		return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
	}

	public static int countWords(String text) {
		String trimmed = text == null ? "" : text.trim();
		return trimmed.length() == 0 ? 0 : trimmed.split("\\s+").length;
	}

	/**
	 * Random lower-case letters and digits.
	 */
	public static String randomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}

	/**
	 * The entries of a server reply: "key:value" entries separated by "#_$^", a key running to the
	 * first ':', values trimmed. Never null; "" or "exception" give an empty map.
	 */
	public static HashMap<String, String> parseResponse(String body) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (body == null) return map;
		for (String entry : body.split(Pattern.quote(RESPONSE_SEPARATOR))) {
			int colon = entry.indexOf(':');
			if (colon > 0) map.put(entry.substring(0, colon).trim(), entry.substring(colon + 1).trim());
		}
		return map;
	}

	/**
	 * The fields of a flat record "key":"value","key":value,... (values kept as sent).
	 */
	public static HashMap<String, String> parseEditPayload(String record) {
		HashMap<String, String> map = new HashMap<String, String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,]*))").matcher(record == null ? "" : record);
		while (m.find()) map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
		return map;
	}

	/**
	 * The label of a category code and subcategory code, from categoryLists ("code :: Label"
	 * entries): the subcategory's label, else the category's, else the code.
	 */
	public static String buildCategoryLabel(String category, String subcategory) {
		for (String key : categoryLists.keySet()) {
			if (!key.startsWith(category + " :: ")) continue;
			for (String entry : categoryLists.get(key)) {
				if (subcategory.length() > 0 && entry.startsWith(subcategory + " :: ")) return entry.substring(subcategory.length() + 4);
			}
			return key.substring(category.length() + 4);
		}
		return subcategory.length() > 0 ? subcategory : category;
	}

	/**
	 * True when the device's place is known.
	 */
	public static boolean hasLocation() {
		return deviceLatitude != 0 || deviceLongitude != 0;
	}

	public static double distanceMiles(double lat1, double lng1, double lat2, double lng2) {
		return distance(lat1, lng1, lat2, lng2) / 1.609344;
	}

	/**
	 * The licence of the app can't be confirmed here (there is no licence server), so access is
	 * refused.
	 */
	public static boolean isAccessAllowed(Context context) {
		return false;
	}

	/**
	 * Logs in (on the calling, background thread): POST https://serverHost/a/l_ssl.x with u, p and
	 * d. On success the account and its session are filled and saved, and "ok" comes back; else
	 * "ERROR:" with the server's message comes back, and the session is cleared when the server
	 * refused the login.
	 */
	public static String performLogin(Context context, String username, String password) {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("u", username);
		form.put("p", password);
		form.put("d", deviceId);
		HashMap<String, String> reply = parseResponse(HttpHelper.sendRequest("POST", "https://" + serverHost + "/a/l_ssl.x", form, false));
		if (reply.containsKey("error") || !reply.containsKey("user_id") || !reply.containsKey("session_id")) {
			if (reply.containsKey("error")) account.clearSession();
			String message = reply.containsKey("error") ? reply.get("error") : "";
			return "ERROR:" + (message.length() > 0 ? message : "Login error. Please try again.");
		}
		account.username = username;
		account.password = password;
		account.userId = reply.get("user_id");
		account.sessionId = reply.get("session_id");
		account.sessionIdTimestamp = parseLongInRange(reply.get("expiration_time"), 0, 0, Long.MAX_VALUE);
		account.key = reply.containsKey("key") ? reply.get("key") : "";
		account.fullName = decodeField(reply.get("full_name"));
		account.email = reply.containsKey("email") ? reply.get("email") : "";
		account.emailValidated = parseIntInRange(reply.get("email_validated"), 0, 0, 1);
		account.hasPhoto = parseIntInRange(reply.get("has_photo"), 0, 0, 1);
		account.cityState = decodeField(reply.get("location"));
		SettingsManager.saveSession(context);
		return "ok";
	}

	/**
	 * Clears the session before a silent re-login; with save, the cleared session is saved too.
	 */
	public static void resetSession(Context context, boolean save) {
		account.clearSession();
		if (save) SettingsManager.saveSession(context);
	}

	/**
	 * True when signed in. Otherwise opens the sign-in screen (log in when an account is known on
	 * this device, else sign up) with the message, for request code 9022; it returns the matching
	 * code as "return_code".
	 */
	public static boolean requireSignIn(Activity activity, int signUpCode, int loginCode, String message) {
		if (account.sessionId.length() > 0) return true;
		boolean known = account.username.length() > 0;
		Intent intent = new Intent(activity, SignUpLogin.class);
		intent.putExtra("type", known ? 2 : 1);
		intent.putExtra("success_return_code", known ? loginCode : signUpCode);
		intent.putExtra("top_message", message);
		activity.startActivityForResult(intent, 9022);
		return false;
	}

	/**
	 * Opens the e-mail validation step of the sign-in screen for a feature that needs a validated
	 * account; it returns code as "return_code" (request code 9022).
	 */
	public static void promptAccountSetup(Activity activity, String feature, int code) {
		Intent intent = new Intent(activity, SignUpLogin.class);
		intent.putExtra("type", 4);
		intent.putExtra("activation_type", feature);
		intent.putExtra("success_return_code", code);
		activity.startActivityForResult(intent, 9022);
	}

	/**
	 * Shows a short in-app alert over the activity in front, if any.
	 */
	public static void showNotificationAlert(Context context, final CharSequence text, final boolean longDuration) {
		final Activity activity = foregroundActivity;
		if (activity == null) return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	// permission codes used by the screens: 3 fine location, 4 coarse location, 6 camera, 7 storage
	private static final String[] PERMISSIONS = { null, null, null, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, null, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * True when the permission is granted; otherwise asks for it (the request code is the
	 * permission code) and returns false.
	 */
	public static boolean checkPermission(Activity activity, int code) {
		String permission = code >= 0 && code < PERMISSIONS.length ? PERMISSIONS[code] : null;
		if (permission == null || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
		ActivityCompat.requestPermissions(activity, new String[] { permission }, code);
		return false;
	}

	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	public static void showKeyboard(EditText editText, Activity activity) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Full screen: hides the status and navigation bars until the user swipes them in.
	 */
	public static void hideSystemUi(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	/**
	 * Sets the regular text face on the text view with this id under root, if there is one.
	 */
	public static void styleView(int id, View root) {
		View view = root.findViewById(id);
		if (view instanceof TextView && regularTypeface != null) ((TextView) view).setTypeface(regularTypeface);
	}

	public static void styleViewAlternate(int id, View root) {
		View view = root.findViewById(id);
		if (view instanceof TextView && boldFont != null) ((TextView) view).setTypeface(boldFont);
	}

	/**
	 * The folder of the app's own working images (camera shots, copies, chat photos).
	 */
	public static File getImageDir(Context context) {
		File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File dir = new File(base != null ? base : context.getFilesDir(), appDirectory);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The shared pictures folder where photos the user saves go.
	 */
	public static File getGalleryDir(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appDirectory);
		dir.mkdirs();
		return dir;
	}

	/**
	 * A new file path in the image folder, named tempMarker.seconds.n.jpg.
	 */
	public static String newImagePath(Context context) {
		String name = tempMarker + "." + currentTimestamp() + "." + new Random().nextInt(1000000) + ".jpg";
		return new File(getImageDir(context), name).getPath();
	}

	public static String localImagePath(Context context, String name) {
		return new File(getImageDir(context), name + ".jpg").getPath();
	}

	public static boolean copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copyStream(in, out);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) closeable.close();
		} catch (Exception e) {
		}
	}

	/**
	 * A bitmap read from the stream (which is closed), scaled down to fit maxWidth x maxHeight;
	 * null when it can't be read.
	 */
	public static Bitmap decodeBitmap(InputStream in, int maxWidth, int maxHeight) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copyStream(in, bytes);
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) sample *= 2;
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) return bitmap;
			float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		} catch (Exception e) {
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
		try {
			return decodeBitmap(new FileInputStream(path), maxWidth, maxHeight);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Downloads an image (on the calling, background thread); null on failure.
	 */
	public static Bitmap downloadBitmap(String url, int maxWidth, int maxHeight) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			return decodeBitmap(connection.getInputStream(), maxWidth, maxHeight);
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The centre square of a bitmap.
	 */
	public static Bitmap cropToSquare(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
	}

	/**
	 * The rotation, in degrees, that an image file's EXIF orientation asks for; 0 when none.
	 */
	public static int imageRotation(Context context, String path) {
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
			if (orientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Rewrites an image file turned by degrees (nothing to do for 0).
	 */
	public static void rotateImage(String path, int degrees) {
		if (degrees % 360 == 0) return;
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) saveBitmap(rotateBitmap(bitmap, degrees), path);
	}

	// coins, credits and offers

	/**
	 * The cP credits that a paid posting costs: the number that cpCreditSettings holds (kept with
	 * the ad settings), or 5 when it holds none.
	 */
	public static int getPostingCost() {
		return parseIntInRange(cpCreditSettings, 5, 0, 1000000);
	}

	// stories: the story lists of /st/ls.x, /st/rs.x and /st/user_s.x, and StoryEntry's
	// newStory record

	/** Between the story records of a story list. */
	private static final String STORY_SEPARATOR = "||";

	/**
	 * One story record: entries "key=::=value" separated by ENTRY_SEPARATOR, with story_id,
	 * user_id, full_name (the poster's first name, URL-encoded), story_text (URL-encoded),
	 * photo_id ("count:host" or ""), timestamp (seconds), n_likes, n_views, n_followers, n_comments
	 * and combined_comments (the latest comments, "id:userId:seconds:name:text" joined by "##").
	 * count holds the poster's user id.
	 */
	public static ListingInfo parseStoryRecord(String record) {
		ListingInfo story = new ListingInfo();
		HashMap<String, String> fields = new HashMap<String, String>();
		for (String entry : (record == null ? "" : record.trim()).split(Pattern.quote(ENTRY_SEPARATOR))) {
			int split = entry.indexOf("=::=");
			if (split > 0) fields.put(entry.substring(0, split), entry.substring(split + 4));
		}
		story.title = fields.containsKey("story_id") ? fields.get("story_id") : "";
		story.imageUrl = decodeField(fields.get("story_text"));
		story.email = decodeField(fields.get("full_name"));
		story.location = fields.containsKey("photo_id") ? fields.get("photo_id") : "";
		story.posterId = parseIntInRange(fields.get("user_id"), 0, 0, Integer.MAX_VALUE);
		story.count = story.posterId;
		story.timestamp = parseLongInRange(fields.get("timestamp"), 0, 0, Long.MAX_VALUE);
		story.widthPx = parseIntInRange(fields.get("n_likes"), 0, 0, Integer.MAX_VALUE);
		story.heightPx = parseIntInRange(fields.get("n_views"), 0, 0, Integer.MAX_VALUE);
		story.rank = parseIntInRange(fields.get("n_followers"), 0, 0, Integer.MAX_VALUE);
		story.retries = parseIntInRange(fields.get("n_comments"), 0, 0, Integer.MAX_VALUE);
		String comments = fields.containsKey("combined_comments") ? fields.get("combined_comments") : "";
		for (String comment : comments.split("##")) {
			if (comment.contains(":")) story.imageUrls.add(comment);
		}
		return story;
	}

	/**
	 * The stories of a story list: story records separated by "||"; text that holds none (an
	 * error, "") gives an empty list.
	 */
	public static ArrayList<ListingInfo> parseStoryList(String text) {
		ArrayList<ListingInfo> stories = new ArrayList<ListingInfo>();
		for (String record : (text == null ? "" : text.trim()).split(Pattern.quote(STORY_SEPARATOR))) {
			ListingInfo story = parseStoryRecord(record);
			if (story.title.length() > 0) stories.add(story);
		}
		return stories;
	}

	/**
	 * The stories of a user's page: a story list whose count holds each story's views.
	 */
	public static ArrayList<ListingInfo> parseStories(String text) {
		ArrayList<ListingInfo> stories = parseStoryList(text);
		for (ListingInfo story : stories) story.count = story.heightPx;
		return stories;
	}

	// posting: PostAnAd_cPro and MyPostings_cPro

	/**
	 * True for the subcategories whose posts must carry a photo of the poster's licence: real
	 * estate for sale ("rea"), where the seller needs a broker's licence.
	 */
	public static boolean requiresLicense(String subcategory) {
		return "rea".equals(subcategory);
	}

	/**
	 * Forgets the last photo that a camera screen handed back, before the posting form asks for a
	 * new one.
	 */
	public static void resetCapture(Activity activity) {
		profilePhoto = null;
	}

	/**
	 * The place My Postings shows for a posting: its location name (URL-encoded on the wire), else
	 * the label of its category code.
	 */
	public static String displayLocation(String bucket, String location) {
		String name = decodeField(location).trim();
		return name.length() > 0 ? name : buildCategoryLabel(bucket, "");
	}

	/**
	 * The client of the posting site's web session (httpClient): its https connections go through
	 * LayeredSslSocketFactory, which checks certificates against the platform's trust store.
	 */
	static DefaultHttpClient newHttpClient() {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemes.register(new Scheme("https", new LayeredSslSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
	}

	/**
	 * Opens the Datee app's page, whose address the server's ad parameters give in
	 * dateeBridgeSettings; nothing when they give none. (WebResult offers it only when
	 * showDateeOffer is set.)
	 */
	public static void openDatee(Context context) {
		if (!dateeBridgeSettings.startsWith("http")) return;
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(dateeBridgeSettings)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
		}
	}

	// Dating profile

	/**
	 * The questions of the dating profile, in the order the form shows them: the selector groups
	 * (partner's age, what I look for, relationship, kids, politics, ethnicity, music, sports,
	 * interests), then the texts (self description, perfect match, occupation).
	 */
	public static ArrayList<String> getSelectorEntries() {
		ArrayList<String> entries = new ArrayList<String>();
		for (String name : new String[] { "old", "dat", "rel", "hkd", "plt", "etn", "msc", "srt", "ins", "des", "ter", "occ" }) entries.add(name);
		return entries;
	}

	// Browse and search (the main screen's search)

	/**
	 * What every search request sends besides the search's own fields (the main screen's search
	 * and cProBackgroundWorker's): the kept search settings that narrow it, titles only ("st") and
	 * listings with photos ("hasPic").
	 */
	public static void addDefaultParams(HashMap<String, String> params, Context context) {
		if (searchFilters.searchTitlesOnly) params.put("st", "1");
		if (searchFilters.listingsWithPhotos) params.put("hasPic", "1");
	}

	// Saved searches and their background check, and the map

	/** The unique name of the saved searches' periodic background check, and its period (WorkManager's shortest). */
	public static final String notifierWork = "cProNotifier";
	public static final long notifierIntervalMinutes = 15;

	/**
	 * The "latitude,longitude" of a place written as text (an address or a city), from Google's
	 * geocoding service: its first result. "" when it finds none or can't be reached.
	 */
	public static String geocode(String address) {
		String response = HttpFetcher.downloadFlat("https://maps.googleapis.com/maps/api/geocode/json?address=" + encodeField(address) + "&sensor=false");
		try {
			JSONObject location = new JSONObject(response).getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
			return location.getDouble("lat") + "," + location.getDouble("lng");
		} catch (Exception e) {
			return "";
		}
	}
}
