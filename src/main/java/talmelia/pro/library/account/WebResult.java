/*
 * Shows either inline HTML or a URL, both passed in the launching intent, in a WebView and watches
 * each finished page for posting outcomes. onCreate reads the extras and starts CookieSetupTask.
 * The task's onPostExecute installs the shared login cookie when its domain covers the target,
 * configures the WebView and loads the content. After each page load, two named cookies are copied
 * back into the shared HTTP client and the page text is checked. Confirmation text sets posted and
 * shows an alert, while image-upload text hands the text back to the caller. The posted flag then
 * changes what the button and the Back key do.
 */
package talmelia.pro.library.account;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import talmelia.pro.library.ActivityWebViewClient;
import talmelia.pro.library.LayoutIds;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.ViewIds;
import talmelia.pro.library.commons.AlertDialogFragment;
import talmelia.pro.library.commons.AppUtils;
import talmelia.pro.library.commons.DialogResultListener;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.Locale;

public class WebResult extends FragmentActivity implements View.OnClickListener, DialogResultListener {	
	WebView webView;
	String action = "", data = "";
	Button actionButton;
	boolean fromUrl = false;
	boolean posted = false;
	private boolean redirectOnResume = false;
	
	/**
	 * The numeric id travels in the fragment tag as "alert:<n>", which onDialogResult parses back.
	 * commitAllowingStateLoss and the swallowed exception keep the call from failing after state
	 * is saved.
	 */
	private void showAlert(int tag, String title, String msg, boolean showClose, boolean showYesNo) {
		DialogFragment newFragment = AlertDialogFragment.newAlertWithFlags(title, msg, showClose, showYesNo);
		try {
			getSupportFragmentManager().beginTransaction().add(newFragment, "alert:"+tag).commitAllowingStateLoss();
		} catch (Exception ex) { }
	}
	
	/**
	 * True when the URL's host equals the domain or is a subdomain of it, ignoring case and one
	 * leading dot on the domain. Example: host "sub.example.org" against ".example.org" becomes
	 * "example.org" and matches through the suffix ".example.org". "badexample.org" does not
	 * match, because the suffix includes the dot.
	 */
	private static boolean hostMatchesDomain(String url, String domain) {
		if (url == null || domain == null) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		// A domain that is empty after stripping the dot is rejected outright.
		return d.length() > 0 && (host.equals(d) || host.endsWith("." + d));
	}
	
	private void returnToMain() {
		Intent i = new Intent(this, MainScreen_Integrated.class);
		// With CLEAR_TOP plus SINGLE_TOP, an existing main screen comes forward and the activities
		// above it, this one included, are closed instead of stacking a new copy.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	
	@Override
	public void onDialogResult(String tag, boolean canceled, CharSequence enteredText) {
		// resultTag stays -1 when the tag holds no parsable number, and the switch treats that as
		// nothing to do.
		int resultTag = -1, value;
		if (!canceled && tag.startsWith("alert:")) {
			try {
				resultTag = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) { }
			
			// A confirmed tag 0 (the thank-you alert) goes to main. A confirmed tag 8 opens the
			// offered app and sets redirectOnResume, so coming back here leads to main. Other
			// numbers fall through with no effect.
			switch (resultTag) {
				case -1:
					return;
				case 0:
					returnToMain();
					return;
				case 8:	// Datee post request
					AppUtils.openDatee(this);
					redirectOnResume = true;
					return;
			}
		}
		else if (canceled && tag.startsWith("alert:")) {
			// On cancel only the offer alert (8) reacts, going straight to main. An unparsable tag
			// becomes 0 and is ignored.
			try {
				value = Integer.parseInt(tag.split(":")[1]);
			} catch (Exception ex) { value = 0; }
			
			if (value == 8) {	// Datee post request
				returnToMain();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.actionButton) {
			// Before a post is detected, the button just closes this screen and returns to
			// whatever launched it; after a post it goes to the main screen.
			if (!posted) {
				finish();
			}
			else {
				returnToMain();
			}
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.webResult);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			data = extras.getString("data");
			action = extras.getString("action");
			// fromUrl is true only when the int extra is exactly 1, and a missing extra reads as
			// 0.
			if (extras.getInt("fromUrl") == 1) {
				fromUrl = true;
			}
			else {
				fromUrl = false;
			}
		}
		actionButton = (Button)findViewById(ViewIds.actionButton);
		actionButton.setOnClickListener(this);
		webView = (WebView)findViewById(ViewIds.webView);
		// onPreExecute runs immediately on this thread, and doInBackground does nothing. Cookie
		// installation and page loading therefore happen in onPostExecute, after onCreate has
		// returned.
		new CookieSetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private class CookieSetupTask extends AsyncTask<Void, Void, Boolean> {
		CookieManager cookieManager;
		/**
		 * cookieHeader stays null when there is no shared login cookie, which skips both the
		 * session-cookie removal and the cookie install.
		 */
		String cookieHeader;
		String cookieDomain;
		@Override
		protected Boolean doInBackground(Void... params) {
			return false;
		}
		
		@Override
		protected void onPreExecute() {
			CookieSyncManager.createInstance(WebResult.this);
			cookieManager = CookieManager.getInstance();
			if (AppUtils.loginCookie != null) {
				// Builds a value such as "name=value; domain=.example.org" from the shared login
				// cookie.
				cookieHeader = AppUtils.loginCookie.getName() + "=" + AppUtils.loginCookie.getValue() + "; domain=" + AppUtils.loginCookie.getDomain();
				cookieDomain = AppUtils.loginCookie.getDomain();
			}
			if (cookieHeader != null) {
				// Session cookies are cleared only when a replacement is about to be set, so an
				// absent login cookie leaves the WebView's existing cookies alone.
				cookieManager.removeSessionCookie();
			}
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// The login cookie is written only for a target whose host lies within the cookie's
			// domain. With an empty action (inline HTML) the host is null, so nothing is set.
			if (cookieHeader != null && hostMatchesDomain(action, cookieDomain)) {
				cookieManager.setCookie(action, cookieHeader);
				CookieSyncManager.getInstance().sync();
			}
	
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setBuiltInZoomControls(true);
			webView.setWebViewClient(new ActivityWebViewClient(WebResult.this) {
				@Override
				public void onPageFinished(WebView view, String url) {		
					super.onPageFinished(view, url);
					// Reads the cookies the WebView now holds for this page and keeps only the two
					// session names, giving each a fixed domain. It then replaces the shared
					// client's cookie store, even with an empty one when neither cookie is
					// present, so later client requests carry the same session.
					String rCookieHeader = cookieManager.getCookie(url);
					BasicCookieStore cookieStore = new BasicCookieStore();
					
					if (rCookieHeader != null) {
						String [] tokenArrayFull = rCookieHeader.split(";");
						for (String token : tokenArrayFull) {
							// Requiring exactly two parts after splitting on "=" skips any cookie
							// whose value is empty or itself contains "=".
							String [] tokenArray = token.trim().split("=");
							if (tokenArray.length == 2) {
								BasicClientCookie aCookie;
								if (tokenArray[0].trim().equals("cl_login_cookie")) {
									aCookie = new BasicClientCookie(tokenArray[0], tokenArray[1]);
									aCookie.setDomain(".craigslist.org");
									cookieStore.addCookie(aCookie);
								}
								else if (tokenArray[0].trim().equals("cl_session")) {
									aCookie = new BasicClientCookie(tokenArray[0], tokenArray[1]);
									aCookie.setDomain(".craigslist.org");
									cookieStore.addCookie(aCookie);
								}
							}
						}
					}
					AppUtils.httpClient.setCookieStore(cookieStore);
					String bodyText = PostingTextParser.extractText(url);
					// Either set of confirmation phrases sets posted. The further-action phrase
					// shows only the offer alert (tag 8), and only when the offer is enabled. The
					// published phrases fall back to the thank-you alert (tag 0) when the offer is
					// off.
					if (bodyText.contains("IMPORTANT - FURTHER ACTION IS REQUIRED TO COMPLETE YOUR REQUEST")) {
						posted = true;
						if (AppUtils.showDateeOffer) {
							showAlert(8, "", "Thanks for posting to Craigslist.\n\nWould you like to post your ad to Datee too? This will increase your chances of finding the perfect match, and it is absolutely free.", true, true);
						}
					}
					else {
						if (bodyText.contains("posting can be seen at") || bodyText.contains("Edit this Posting")) {
							posted = true;
							if (AppUtils.showDateeOffer) {
								showAlert(8, "", "Thanks for posting to Craigslist.\n\nWould you like to post your ad to Datee too? This will increase your chances of finding the perfect match, and it is absolutely free.", true, true);
							}
							else {
								showAlert(0, "", "Thank you for posting with us, we really appreciate it!", true, false);
							}
						}
					}
			
					// Image-upload text ends this activity with RESULT_OK and the page text under
					// "returnStr". This check runs independently of the posted checks above.
					if (bodyText.contains("add image:") || bodyText.contains("images to be displayed")) {
			        	Intent i = new Intent();
			        	i.putExtra("returnStr", bodyText);
			            setResult(RESULT_OK, i);
			            finish();
					}
				}
			});
			// A scale of 0 leaves the WebView at its default initial zoom.
			webView.setInitialScale(0);
			// With fromUrl, action is loaded as a URL. Otherwise data is HTML, rendered with
			// action as both base and history URL so relative links resolve against it, or with no
			// base when action is empty.
			if (fromUrl) {
				webView.loadUrl(action);
			}
			else {
				if (action.length()>0) {
					webView.loadDataWithBaseURL(action, data, "text/html", "utf-8", action);
				}
				else {
					webView.loadData(data, "text/html", "utf-8");
				}
			}
		}
	}
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// After a post, Back goes to the main screen instead of back to the form; otherwise
		// default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && posted) {
			returnToMain();
			return true;
		}
		else {
			return super.onKeyUp(keyCode, keyEvent);
		}
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		
		// The flag is set when the offered app was opened. It stays set, so this resume and each
		// later one redirect to main.
		if (redirectOnResume) {
			returnToMain();
		}
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppUtils.onActivityResumed(this);
	}
}
