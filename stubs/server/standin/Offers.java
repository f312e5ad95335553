/*
 * Part of the stand-in server (see Server): the offers server. It keeps the coin offers that
 * buyers make on listings (with the coin offer's message, /mcn.x), their state (offered, accepted,
 * rejected, retracted, completed), each offer's transactions (type, time and place), and the last
 * place each user reported while meeting, and answers the offer requests from them; it also
 * answers whether a user may contact a poster (/a/c.x, from the users' blocks).
 *
 * Formats, as the app sends and parses them:
 * - /a/c.x (u, k, o): "r:ok", "r:b1" (o blocks u) or "r:b2" (u blocks o).
 * - /mcn.x (p): the URL-encoded record "u:..#_=#o:..#_=#k:..#_=#t:3#_=#p:<title>#_=#r:<listing
 *   url>#_=#y:<image host>#_=#m:<message>#_=#i:<coins>#_=#e:..#_=#n:<name>#_=#g:<lat>,<lng>#_=#d:.."
 *   (m, n and d URL-encoded once more): a new offer of i coins by u on o's listing; the message
 *   goes to the messaging server. "result:ok" or "error:<message>".
 * - /o/*.php (e: the "~"-joined request, encrypted; see decrypt): ol lists the user's offers
 *   ("offers:" and one line each: buyer flag, other user's id, name, time, listing id, status,
 *   coins, listing url, title, -, image host, offer id, joined by "_=::-"); ao accepts, ro rejects,
 *   ko retracts, tr gives the transactions ("transactions:type#time#lat#lng,..."), exl stores the
 *   user's place and gives the other's ("ol:lat#lng#time"), oc tells whether an offer is complete.
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Offers {

	/** The hidden key texts of the offer requests (Offers and Offer_Details use one, Offer_Action the other) and their IV text. */
	static final String[] KEY_TEXTS = { "fk64O68cbXW2RjI6BcIxLEk1WLneGndUKsszTQo5JLR=", "fk56K05fcFE5OzI1NzJpNDc7UTkyNztRNztiVDg5UTI=" };
	static final String IV_TEXT = "dmN0dH8iJykgKGF4dCIpIQ==";
	static final String FIELD = "_=::-";
	/** A user's place is shown for this long after it was reported. */
	static final long PLACE_SECONDS = 900;

	static class Offer {
		String id, buyerId, sellerId, listingId, title, imageHost, status = "ini_offer";
		long coins, time;
		final List<String> transactions = new ArrayList<>();
	}

	static final Map<String, Offer> offers = new LinkedHashMap<>();
	/** user id -> "lat#lng#time" */
	static final Map<String, String> places = new LinkedHashMap<>();
	private static long nextId = 5001;

	static void register() {
		long now = Coins.now();
		// id | buyer | seller | listing id | title | coins | status | seconds ago | image host | transactions (type:seconds ago:lat:lng,...)
		for (String line : Data.lines("offers.txt")) {
			String[] f = line.split("\\|", -1);
			Offer o = new Offer();
			o.id = f[0];
			o.buyerId = f[1];
			o.sellerId = f[2];
			o.listingId = f[3];
			o.title = f[4];
			o.coins = Long.parseLong(f[5]);
			o.status = f[6];
			o.time = now - Long.parseLong(f[7]);
			o.imageHost = f[8];
			for (String t : f[9].split(",")) {
				String[] e = t.split(":");
				if (e.length == 4) o.transactions.add(e[0] + "#" + (now - Long.parseLong(e[1])) + "#" + e[2] + "#" + e[3]);
			}
			offers.put(o.id, o);
		}
		Server.route("/a/c.x", Offers::contactCheck);
		Server.route("/mcn.x", Offers::coinOffer);
		Server.route("/o/ol.php", Offers::list);
		Server.route("/o/ao.php", Offers::accept);
		Server.route("/o/ro.php", Offers::reject);
		Server.route("/o/ko.php", Offers::retract);
		Server.route("/o/tr.php", Offers::transactions);
		Server.route("/o/exl.php", Offers::exchangePlace);
		Server.route("/o/oc.php", Offers::completion);
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** The "~"-separated fields of an encrypted offer request, or null when it can't be read. */
	static String[] decrypt(Request request) {
		for (String key : KEY_TEXTS) {
			String plain = Coins.decrypt(request.get("e"), key, IV_TEXT);
			if (plain != null) return plain.split("~", -1);
		}
		return null;
	}

	/** The signed-in user of a request whose first fields are the user id and a key or session. */
	static Accounts.Account signedIn(String[] f) {
		if (f == null || f.length < 2) return null;
		Accounts.Account a = Accounts.byId(f[0]);
		if (a == null) return null;
		Accounts.Account bySession = Accounts.bySession(f[1]);
		return a.key.equals(f[1].trim()) || (bySession != null && bySession.userId.equals(a.userId)) ? a : null;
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

	/** A coin offer: the offer is kept and its message delivered like any other. */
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
		Matcher link = Pattern.compile("/l/([^/]+)/").matcher(f.getOrDefault("r", ""));
		if (coins <= 0 || !link.find()) return Reply.error("No listing or amount named.");
		if (!decode(f.getOrDefault("m", "")).trim().isEmpty()) {
			Reply delivered = Messages.send(request);
			if (!new String(delivered.body, StandardCharsets.UTF_8).startsWith("result:ok")) return delivered;
		}
		String[] place = f.getOrDefault("g", "0,0").split(",");
		synchronized (offers) {
			Offer o = new Offer();
			o.id = "" + nextId++;
			o.buyerId = buyer.userId;
			o.sellerId = seller.userId;
			o.listingId = link.group(1);
			o.title = f.getOrDefault("p", "");
			o.imageHost = f.getOrDefault("y", "");
			o.coins = coins;
			o.time = Coins.now();
			o.transactions.add("ini_offer#" + o.time + "#" + place[0] + "#" + (place.length > 1 ? place[1] : "0"));
			offers.put(o.id, o);
		}
		Coins.earn(buyer.userId, "cnt");
		return Reply.text("result:ok");
	}

	static String line(Offer o, String userId) {
		boolean buyer = o.buyerId.equals(userId);
		Accounts.Account other = Accounts.byId(buyer ? o.sellerId : o.buyerId);
		String name = other == null ? "" : other.fullName.split(" ")[0];
		String url = "https://s" + o.sellerId + ".shopboard.example/l/" + o.listingId + "/";
		return String.join(FIELD, buyer ? "1" : "0", other == null ? "" : other.userId, encode(name), "" + o.time, o.listingId,
				o.status, "" + o.coins, url, encode(o.title), "", o.imageHost, o.id);
	}

	/** "userId~key": the user's open and accepted offers. */
	static Reply list(Request request) {
		Accounts.Account me = signedIn(decrypt(request));
		if (me == null) return Reply.error("Session expired");
		StringBuilder sb = new StringBuilder("offers:");
		synchronized (offers) {
			for (Offer o : offers.values()) {
				if ((o.buyerId.equals(me.userId) || o.sellerId.equals(me.userId)) && (o.status.equals("ini_offer") || o.status.equals("accepted"))) {
					sb.append('\n').append(line(o, me.userId));
				}
			}
		}
		return Reply.text(sb.toString());
	}

	static Offer offerOf(String[] f, int index) {
		return f.length > index ? offers.get(f[index].trim()) : null;
	}

	/** "userId~key~offerId~buyerId~lat,lng~place": the seller accepts. */
	static Reply accept(Request request) {
		String[] f = decrypt(request);
		Accounts.Account me = signedIn(f);
		if (me == null) return Reply.error("Session expired");
		synchronized (offers) {
			Offer o = offerOf(f, 2);
			if (o == null || !o.sellerId.equals(me.userId)) return Reply.error("no_match");
			if (!o.status.equals("ini_offer")) return Reply.text("already accepted");
			String[] place = f.length > 4 ? f[4].split(",") : new String[0];
			o.status = "accepted";
			o.transactions.add("accepted#" + Coins.now() + "#" + (place.length == 2 ? place[0] + "#" + place[1] : "0#0"));
		}
		return Reply.text("offer_accepted:ok");
	}

	/** "userId~key~offerId~buyerId": the seller rejects. */
	static Reply reject(Request request) {
		String[] f = decrypt(request);
		Accounts.Account me = signedIn(f);
		if (me == null) return Reply.error("Session expired");
		synchronized (offers) {
			Offer o = offerOf(f, 2);
			if (o == null || !o.sellerId.equals(me.userId) || !o.status.equals("ini_offer")) return Reply.error("no_match");
			o.status = "rejected";
			o.transactions.add("rejected#" + Coins.now() + "#0#0");
		}
		return Reply.text("offer_rejected:ok");
	}

	/** "userId~key~offerId": the buyer retracts, unless the seller has accepted. */
	static Reply retract(Request request) {
		String[] f = decrypt(request);
		Accounts.Account me = signedIn(f);
		if (me == null) return Reply.error("Session expired");
		synchronized (offers) {
			Offer o = offerOf(f, 2);
			if (o == null || !o.buyerId.equals(me.userId)) return Reply.error("no_match");
			if (o.status.equals("accepted")) return Reply.text("already accepted");
			if (!o.status.equals("ini_offer")) return Reply.error("no_match");
			o.status = "retracted";
			o.transactions.add("retracted#" + Coins.now() + "#0#0");
		}
		return Reply.text("offer_retracted:ok");
	}

	/** "userId~key or session~offerId": the offer's transactions. */
	static Reply transactions(Request request) {
		String[] f = decrypt(request);
		Accounts.Account me = signedIn(f);
		if (me == null) return Reply.error("Session expired");
		synchronized (offers) {
			Offer o = offerOf(f, 2);
			if (o == null || !(o.buyerId.equals(me.userId) || o.sellerId.equals(me.userId))) return Reply.error("no_match");
			return Reply.text("transactions:" + String.join(",", o.transactions));
		}
	}

	/** "userId~key~otherUserId~lat,lng": keeps the user's place, gives the other's. */
	static Reply exchangePlace(Request request) {
		String[] f = decrypt(request);
		Accounts.Account me = signedIn(f);
		if (me == null || f.length < 4) return Reply.error("Session expired");
		String[] place = f[3].split(",");
		synchronized (offers) {
			if (place.length == 2) places.put(me.userId, place[0] + "#" + place[1] + "#" + Coins.now());
			String other = places.get(f[2].trim());
			if (other == null || Coins.now() - Long.parseLong(other.split("#")[2]) > PLACE_SECONDS) return Reply.error("offline");
			return Reply.text("ol:" + other);
		}
	}

	/** "userId~key~offerId": whether the buyer has completed the purchase. */
	static Reply completion(Request request) {
		String[] f = decrypt(request);
		Accounts.Account me = signedIn(f);
		if (me == null) return Reply.error("Session expired");
		synchronized (offers) {
			Offer o = offerOf(f, 2);
			if (o == null || !(o.buyerId.equals(me.userId) || o.sellerId.equals(me.userId))) return Reply.error("no_match");
			return Reply.text(o.status.equals("completed") ? "offer_completed:ok" : "offer_completed:no");
		}
	}
}
