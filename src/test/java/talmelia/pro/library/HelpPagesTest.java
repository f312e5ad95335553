/*
 * Opens the help, about and web pages from the main screen's menu or a listing link, and checks
 * what each shows or sends to other apps. app.outside records intents sent to other apps in order,
 * so tests read them by index in the order their actions sent them.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;

import talmelia.pro.library.account.FullScreenWebView;

/**
 * About, the FAQ page with its mail and phone links, the other web pages, and sharing or rating
 * the app from the main screen.
 */
@RunWith(AppTestRunner.class)
public class HelpPagesTest {

	static AppDriver menu(String item) {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click(item);
		return app;
	}

	@Test
	public void theFaqOpensFromTheMainScreenAndItsLinksGoToMailAndPhone() {
		AppDriver app = menu("FAQ");
		app.waitFor(Faq.class);
		app.waitForText("[titleText] FAQ\n[faqWebView] (web page http://help-site.example/support)");
		WebView page = (WebView) app.find("@faqWebView");
		// Each link is passed to the page's WebViewClient as if tapped. The mailto and tel links
		// leave as intents, outside 0 and 1, while the http link loads in the page itself.
		for (String link : new String[] { "mailto:support@help-site.example?subject=Help&body=[please specify your question]", "tel:+15550100", "http://help-site.example/support#levels" }) {
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
			app.settle();
		}
		Intent mail = app.outside.get(0);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@help-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\n[please specify your question]\n\n--\nSent from cPro\n\nAndroid: "));
		assertEquals("tel:+15550100", app.outside.get(1).getDataString());
		assertEquals("http://help-site.example/support#levels", shadowOf(page).getLastLoadedUrl());
		// Back closes the FAQ and returns to the main screen.
		app.click("Back");
		app.waitFor(MainScreen_Integrated.class);
	}

	@Test
	public void aboutClosesWhileTheLicenceCantBeConfirmed() {
		AppDriver app = menu("About");
		app.waitFor(MainScreen_Integrated.class);
		// The About screen has already closed by the time the main screen shows. It is therefore
		// taken from the list of started activities and checked to be finishing.
		Activity about = app.started.get(app.started.size() - 1);
		assertTrue(about instanceof Info && about.isFinishing());
	}

	@Test
	public void theAppIsSharedWithALinkToItsStorePage() {
		AppDriver app = menu("Share the app");
		// Sharing goes through a chooser whose EXTRA_INTENT holds the share.
		Intent chooser = app.outside.get(0);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=talmelia.pro.library"));
		app.click("Menu");
		app.click("Rate the app");
		assertEquals("market://details?id=talmelia.pro.library", app.outside.get(1).getDataString());
	}

	@Test
	public void theOriginalPostingShowsTheListingsPage() {
		// Launched with a view intent for a listing link, as opening the link from outside would.
		AppDriver app = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/l/102/")));
		app.waitForText("[titleText] Road bike, 54 cm frame");
		app.click("Original posting");
		app.waitFor(OriginalPosting.class);
		app.waitForText("[webView] (web page https://localhost/l/102/)");
		app.click("Back");
		app.waitFor(CProListingDisplay.class);
	}

	@Test
	public void theWebPageShowsTheListingSite() {
		AppDriver app = menu("Web page");
		app.waitFor(FullScreenWebView.class);
		app.waitForText("[web_view] (web page https://localhost/)");
	}
}
