/*
 * Intercepts every link the WebView tries to follow. A mailto link becomes an email send intent
 * whose body is extended with app and device details, a tel link opens the dialer, and anything
 * else is loaded back into the same WebView. Because true is returned in every case, the WebView
 * never handles navigation on its own.
 */
package talmelia.pro.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import talmelia.pro.library.commons.AppUtils;

public class ActivityWebViewClient extends WebViewClient {
	public Activity activity;
	public ActivityWebViewClient(Activity activity) {
	      this.activity = activity;
	      activity.getPackageName();
	}
	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// MailTo.parse separates the address, subject and body. A missing body becomes an empty
		// string so the appends below never work on null.
		if (url.startsWith("mailto:")) {
			MailTo mt = MailTo.parse(url);
			String emailAddress = mt.getTo();
			String subject = mt.getSubject();
			String body = mt.getBody();
			if (body == null) {
				body = "";
			}
			String productName = "";
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ emailAddress } );
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			try {
				// Reads the versionName of this package. If the lookup fails, the footer carries
				// an empty version instead.
				productName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				productName = "";
			}
			String productType = "cPro";
			// Only links containing this marker get the Premium tier and version in the footer.
			// Every other link keeps the bare label.
			if(url.contains("cpro.android")){
				if (AppUtils.paidVersion) {
					productType += " Premium";
				} 
				productType += " version " + productName;
			} 
			// Add 2nd line here for device info
			String deviceDetails = "Android: " + AppUtils.deviceInfo 
					+ "\niPhone: " + AppUtils.iphoneInfo ;
			// Moves any "[please specify" placeholder two lines down so it stands apart from the
			// text before it.
			body = body.replaceAll("\\[please specify", "\n\n[please specify");
			body += "\n\n--\nSent from " + productType + "\n\n" + deviceDetails + "\n\n";
			if (url.contains("cpro.android")) {
				body += Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE;
			}
			i.putExtra(Intent.EXTRA_TEXT   , body);
			// The rfc822 MIME type asks for apps that handle email messages.
			i.setType("message/rfc822");
			try {
				activity.startActivity(i);
			} catch (ActivityNotFoundException ex) {
				// When no app can take the intent, a short toast is shown and the link still
				// counts as handled.
				Toast.makeText(activity, "The activity is not supported in this Android version",
						Toast.LENGTH_SHORT).show();
			}
		}else 
		if(url.startsWith("tel:")){
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(activity, "The activity is not supported in this Android version",
						Toast.LENGTH_SHORT).show();
			}
		}		
		else {
			// Ordinary URLs are loaded here, and returning true keeps navigation inside this
			// WebView.
			webView.loadUrl(url);
		}
		return true;
	}
}
