/*
 * Part of the stand-in server (see Server): the offers server. It takes the coin offers that
 * buyers make on listings (/mcn.x), delivering each offer's message through the messaging server,
 * and answers whether a user may contact a poster (/a/c.x, from the users' blocks). The other
 * offer requests (/o/*.php) carry payloads that the app encrypts with hidden keys: they get the
 * one refusal (Reply.sealed).
 *
 * Formats, as the app sends and parses them:
 * - /a/c.x (u, k, o): "r:ok", "r:b1" (o blocks u) or "r:b2" (u blocks o).
 * - /mcn.x (p): the URL-encoded record "u:..#_=#o:..#_=#k:..#_=#t:3#_=#p:<title>#_=#r:<listing
 *   url>#_=#y:<image host>#_=#m:<message>#_=#i:<coins>#_=#e:..#_=#n:<name>#_=#g:<lat>,<lng>#_=#d:.."
 *   (m, n and d URL-encoded once more): an offer of i coins by u on o's listing; the message
 *   goes to the messaging server. "result:ok" or "error:<message>".
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Offers {

	static void register() {
		Server.route("/a/c.x", Offers::contactCheck);
		Server.route("/mcn.x", Offers::coinOffer);
		for (String path : new String[] { "/o/ol.php", "/o/ao.php", "/o/ro.php", "/o/ko.php", "/o/tr.php", "/o/exl.php", "/o/oc.php" }) {
			Server.route(path, Reply::sealed);
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static Reply contactCheck(Request request) {
		Accounts.Account me = Accounts.byKey(request);
		if (me == null) return Reply.error("Session expired");
		Accounts.Account poster = Accounts.byId(request.get("o"));
		if (poster == null) return Reply.error("No such user.");
		if (blocks(poster, me)) return Reply.text("r:b1");
		if (blocks(me, poster)) return Reply.text("r:b2");
		return Reply.text("r:ok");
	}

	/** Whether a blocks b (the account's block list). */
	static boolean blocks(Accounts.Account a, Accounts.Account b) {
		return a.blocked.contains(b.userId);
	}

	/** A coin offer: its message is delivered like any other. */
	static Reply coinOffer(Request request) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String entry : decode(request.get("p")).split(Pattern.quote("#_=#"))) {
			int colon = entry.indexOf(':');
			if (colon > 0) f.put(entry.substring(0, colon), entry.substring(colon + 1));
		}
		Accounts.Account buyer = Accounts.byId(f.getOrDefault("u", ""));
		if (buyer == null || !buyer.key.equals(f.getOrDefault("k", ""))) return Reply.error("Please log in again.");
		Accounts.Account seller = Accounts.byId(f.getOrDefault("o", ""));
		if (seller == null || seller.userId.equals(buyer.userId)) return Reply.error("Unknown recipient.");
		long coins;
		try {
			coins = Long.parseLong(f.getOrDefault("i", ""));
		} catch (NumberFormatException e) {
			return Reply.error("No amount named.");
		}
		if (coins <= 0 || !Pattern.compile("/l/([^/]+)/").matcher(f.getOrDefault("r", "")).find()) return Reply.error("No listing or amount named.");
		if (!decode(f.getOrDefault("m", "")).trim().isEmpty()) {
			Reply delivered = Messages.send(request);
			if (!new String(delivered.body, StandardCharsets.UTF_8).startsWith("result:ok")) return delivered;
		}
		return Reply.text("result:ok");
	}
}
