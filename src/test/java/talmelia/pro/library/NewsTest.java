/*
 * Opens the news feed from the main menu and checks its cards, their pictures and an article page,
 * and what happens when the feed request fails. The failure test points the static AppUtils.host
 * at a port where the request fails and restores it afterwards, because that value is shared by
 * every later test.
 */
package talmelia.pro.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;

import talmelia.pro.library.commons.AppUtils;

@RunWith(AppTestRunner.class)
public class NewsTest {

	@Test
	public void newsFeedShowsCardsWithPicturesAndOpensAnArticle() {
		AppDriver app = AppDriver.launch(null);
		app.waitFor(MainScreen_Integrated.class);
		app.click("Menu");
		app.click("News");
		app.waitFor(News.class);
		app.waitForText("Furniture swaps are the new weekend market");
		// Screen text labels each view by its id in brackets, so this checks the card's source
		// field.
		assertTrue(app.screenText().contains("[newsSource] Local Market Report"));
		// the feed is newest first, and each card gets its picture from the feed's image address
		app.waitUntil(() -> ((ImageView) app.find("@newsImage")).getDrawable() instanceof BitmapDrawable, 20000);
		app.click("Furniture swaps are the new weekend market");
		app.waitFor(FullNewsView.class);
		WebView page = (WebView) app.find("@newsWebView");
		// The article opens as its own page on the news host.
		assertEquals("https://localhost/nw/a/n2", shadowOf(page).getLastLoadedUrl());
		app.click("Close");
		app.waitFor(News.class);
	}

	@Test
	public void aFailedFeedRequestShowsNoRecentNews() {
		String host = AppUtils.host;
		AppUtils.host = "localhost:9";
		try {
			AppDriver app = AppDriver.launch(null);
			app.waitFor(MainScreen_Integrated.class);
			app.click("Menu");
			app.click("News");
			app.waitForText("[emptyText] No recent news.");
			// The empty-state text is clickable and leads back to the main screen.
			app.click("No recent news.");
			app.waitFor(MainScreen_Integrated.class);
		} finally {
			// Restored in finally, because the static host is read by every later test.
			AppUtils.host = host;
		}
	}
}
