package talmelia.pro.library.account;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import talmelia.pro.library.commons.AppUtils;

/**
 * The text of a posting site's page, which WebResult searches for the words that tell how a
 * posting went.
 */
public class PostingTextParser {

	/**
	 * The visible text of the page at url, fetched in the posting site's session
	 * (AppUtils.httpClient): scripts, styles and tags dropped, entities decoded, white space
	 * reduced to single spaces; "" when the page can't be had. The page is fetched on a worker
	 * thread, as Android allows no network on the main thread that WebResult calls this from.
	 */
	public static String extractText(final String url) {
		final String[] text = { "" };
		Thread fetch = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse response = AppUtils.httpClient.execute(new HttpGet(url));
					String html = EntityUtils.toString(response.getEntity(), "UTF-8");
					if (response.getStatusLine().getStatusCode() == 200) {
						html = html.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ");
						text[0] = AppUtils.fromHtml(html).toString().replaceAll("\\s+", " ").trim();
					}
				} catch (Exception ex) {
				}
			}
		});
		fetch.start();
		try {
			fetch.join();
		} catch (InterruptedException ex) {
		}
		return text[0];
	}
}
