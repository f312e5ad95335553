/*
 * Part of the stand-in server (see Server): posting an ad and my postings. It stands in for the
 * app's API server (/a/bkp.x, /a/mp.x, /a/up.x, /a/dp.x), its image servers (/i/pi.x, /i/lcns.x,
 * /i/pd.x; Listings serves the photos) and its posting servers s<center>.posting-server.example
 * (/t/dt.x, /g/rp.x, /g/dp.x), and the posting site's page of a user's newest posting (/posted.x,
 * which WebResult shows). The postings are the listings of the Listings store, where search finds
 * them; data/postings.txt adds a few older ones. The posting itself (/t/np_ssl.x) is encrypted
 * with the app's hidden key, and /a/nup.x only follows it: both get the one refusal (Reply.sealed).
 */
package standin;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Postings {

	/** A posting may be top-posted for free this long after its last update. */
	static final long FREE_TOP_POST_SECONDS = 48 * 3600;
	static final String RECORD_SEPARATOR = "_::_=:", FIELD_SEPARATOR = "#_=#";

	/** What the image servers hold for a posting id: photos by number, and the licence photo. */
	public static class Upload {
		public final Map<Integer, byte[]> photos = new ConcurrentHashMap<>();
		public byte[] licence;
	}

	/** The photo list registered for a posting on its way (/i/pd.x): new photos and kept ones. */
	public static class Registration {
		public String userId;
		public List<Integer> fresh, kept;
	}

	/** The last posting that the preflight let through, per user id: title, text, category. */
	public static final Map<String, String[]> preflights = new ConcurrentHashMap<>();
	public static final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	public static final Map<String, Registration> registrations = new ConcurrentHashMap<>();
	/** The update time that /g/rp.x gave each posting being top-posted, awaiting /a/up.x. */
	static final Map<String, Long> topPosts = new ConcurrentHashMap<>();

	static void register() {
		long now = now();
		for (String line : Data.lines("postings.txt")) {
			String[] f = line.split("\\|", -1);
			Listings.Listing l = new Listings.Listing();
			l.postingId = f[0];
			l.userId = f[1];
			l.fullName = Accounts.byId(f[1]).fullName;
			l.category = f[2].split("::")[0];
			l.subcategory = f[2].split("::")[1];
			l.title = f[3];
			l.price = f[4];
			l.location = f[5];
			l.latitude = Double.parseDouble(f[6]);
			l.longitude = Double.parseDouble(f[7]);
			Color shade = new Color(f[10].isEmpty() ? 0x888888 : Integer.parseInt(f[10], 16));
			for (int n = 0; n < Integer.parseInt(f[8]); n++) {
				l.photos.add(Listings.solidJpeg(shade, 640, 480));
				shade = shade.darker();
			}
			l.updated = now - Long.parseLong(f[9]) * 3600;
			if (!f[11].isEmpty()) l.attributes.put("bedrooms", Double.parseDouble(f[11]));
			l.text = f[12];
			Listings.put(l);
		}
		Server.route("/a/bkp.x", Postings::preflight);
		Server.route("/i/pi.x", Postings::photo);
		Server.route("/i/lcns.x", Postings::licence);
		Server.route("/i/pd.x", Postings::photoList);
		Server.route("/t/np_ssl.x", Reply::sealed);
		Server.route("/a/nup.x", Reply::sealed);
		Server.route("/a/mp.x", Postings::myPostings);
		Server.route("/t/dt.x", Postings::forEditing);
		Server.route("/g/rp.x", Postings::topPost);
		Server.route("/a/up.x", Postings::topPostDone);
		Server.route("/g/dp.x", Postings::delete);
		Server.route("/a/dp.x", Postings::deleteDone);
		Server.route("/posted.x", Postings::postedPage);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Reply sessionExpired() {
		return Reply.error("Session expired. Please log in again.");
	}

	/** The listing with the request's posting_id if the user owns it, else null. */
	static Listings.Listing owned(Request request, String userId) {
		Listings.Listing l = Listings.byId(request.get("posting_id"));
		return l != null && l.userId.equals(userId) ? l : null;
	}

	/** True when the request came to the posting server (s<center>.posting-server.example) that holds the postings. */
	static boolean atPostingServer(Request request) {
		return request.host.equals("s" + Listings.CENTER + ".posting-server.example");
	}

	/** POST /a/bkp.x: title, text, cat, user_id; whether a new posting may go ahead. */
	static Reply preflight(Request request) {
		Accounts.Account a = Accounts.byId(request.get("user_id"));
		if (a == null) return Reply.error("Please log in to post an ad.");
		preflights.put(a.userId, new String[] { request.get("title"), request.get("text"), request.get("cat") });
		return Reply.text("result:ok");
	}

	/** The JPEG of a "data:image/jpeg;base64,..." field, or null when it holds no readable image. */
	static byte[] image(String field) {
		String prefix = "data:image/jpeg;base64,";
		if (!field.startsWith(prefix)) return null;
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(field.substring(prefix.length()));
			return ImageIO.read(new ByteArrayInputStream(bytes)) == null ? null : bytes;
		} catch (Exception e) {
			return null;
		}
	}

	/** POST /i/pi.x: posting_id, image, tag ("image<n>"); keeps photo n of the posting. */
	static Reply photo(Request request) {
		String id = request.get("posting_id").trim();
		if (id.isEmpty() || !request.get("tag").matches("image[1-4]")) return Reply.error("No posting id or photo number.");
		byte[] jpeg = image(request.get("image"));
		if (jpeg == null) return Reply.error("The photo could not be read.");
		uploads.computeIfAbsent(id, k -> new Upload()).photos.put(request.get("tag").charAt(5) - '0', jpeg);
		return Reply.text("result:ok");
	}

	/** POST /i/lcns.x: posting_id, image; keeps the posting's licence photo. */
	static Reply licence(Request request) {
		String id = request.get("posting_id").trim();
		byte[] jpeg = image(request.get("image"));
		if (id.isEmpty() || jpeg == null) return Reply.error("The licence photo could not be read.");
		uploads.computeIfAbsent(id, k -> new Upload()).licence = jpeg;
		return Reply.text("result:ok");
	}

	static List<Integer> numbers(String list) {
		List<Integer> numbers = new ArrayList<>();
		for (String n : list.trim().split(":")) {
			if (n.matches("\\d+")) numbers.add(Integer.parseInt(n));
		}
		return numbers;
	}

	/**
	 * POST /i/pd.x: photo_list (the new photos, "1:3"), save_ph_list (the posting's photos kept
	 * while editing), posting_id, user_id, user_has_photo; registers them for the posting.
	 */
	static Reply photoList(Request request) {
		Accounts.Account a = Accounts.byId(request.get("user_id"));
		if (a == null) return Reply.error("Please log in to post an ad.");
		String id = request.get("posting_id").trim();
		Listings.Listing existing = Listings.byId(id);
		if (existing != null && !existing.userId.equals(a.userId)) return Reply.error("This posting belongs to another account.");
		Registration r = new Registration();
		r.userId = a.userId;
		r.fresh = numbers(request.get("photo_list"));
		r.kept = numbers(request.get("save_ph_list"));
		Upload upload = uploads.get(id);
		for (int n : r.fresh) {
			if (upload == null || !upload.photos.containsKey(n)) return Reply.error("Photo " + n + " did not arrive.");
		}
		for (int n : r.kept) {
			if (existing == null || n > existing.photos.size()) return Reply.error("Photo " + n + " is not one of this posting's photos.");
		}
		registrations.put(id, r);
		return Reply.text("result:ok");
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * GET /a/mp.x?s=&t=: the user's postings, newest first, as "postings:" records joined by
	 * "_::_=:": server_t:<now>, uid:<user id>, then per posting "<cat>::<location>#_=#<title>#_=#
	 * <posted>#_=#<updated>#_=#<price>#_=#<status>#_=#<center>#_=#<posting id>".
	 */
	static Reply myPostings(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null) return sessionExpired();
		List<Listings.Listing> mine = new ArrayList<>();
		for (Listings.Listing l : Listings.all()) {
			if (l.userId.equals(a.userId)) mine.add(l);
		}
		mine.sort(Comparator.comparingLong((Listings.Listing l) -> l.updated).reversed());
		StringBuilder sb = new StringBuilder("server_t:" + now() + RECORD_SEPARATOR + "uid:" + a.userId);
		for (Listings.Listing l : mine) {
			sb.append(RECORD_SEPARATOR).append(String.join(FIELD_SEPARATOR, l.category + "::" + Listings.encode(l.location),
					html(l.title), "" + l.updated, "" + l.updated, l.price, "1",
					"" + Listings.CENTER, l.postingId));
		}
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("postings", sb.toString());
		return Reply.fields(fields);
	}

	/**
	 * POST /t/dt.x at the posting server: posting_id, user_id; the posting for the edit form as
	 * result:{"key":"value",...}, text fields URL-encoded.
	 */
	static Reply forEditing(Request request) {
		Listings.Listing l = owned(request, request.get("user_id").trim());
		if (l == null || !atPostingServer(request)) return Reply.error("No such posting.");
		Map<String, String> f = new LinkedHashMap<>();
		f.put("posting_id", l.postingId);
		f.put("categ", l.category);
		f.put("subcat", l.subcategory);
		f.put("title", Listings.encode(l.title));
		f.put("text", Listings.encode(l.text));
		f.put("price", l.price);
		Double bedrooms = l.attributes.get("bedrooms");
		f.put("bedrooms", bedrooms == null ? "" : "" + bedrooms.intValue());
		f.put("bathrooms", "");
		f.put("photo_info", l.photos.size() + ":" + request.host);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (sb.length() > 0) sb.append(',');
			sb.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
		}
		return Reply.text("result:{" + sb + "}");
	}

	/**
	 * POST /g/rp.x at the posting server: s, posting_id, user_id, p ("p" when paid with coins, else
	 * "0", free only 48 hours after the last update); the new update time as result:<seconds>.
	 */
	static Reply topPost(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null) return sessionExpired();
		Listings.Listing l = owned(request, a.userId);
		if (l == null || !atPostingServer(request)) return Reply.error("No such posting.");
		long now = now();
		if (!request.get("p").equals("p") && now - l.updated < FREE_TOP_POST_SECONDS) {
			return Reply.error("This posting can be top-posted for free 48 hours after its last update.");
		}
		topPosts.put(l.postingId, now);
		return Reply.text("result:" + now);
	}

	/** POST /a/up.x: s, posting_id, timestamp (from /g/rp.x); the posting moves to the top. */
	static Reply topPostDone(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null) return sessionExpired();
		Listings.Listing l = owned(request, a.userId);
		Long time = l == null ? null : topPosts.get(l.postingId);
		if (time == null || time != request.number("timestamp", -1)) return Reply.error("This posting is not being top-posted.");
		topPosts.remove(l.postingId);
		l.updated = time;
		return Reply.text("result:ok");
	}

	/** POST /g/dp.x at the posting server: s, posting_id, user_id; deletes the posting. */
	static Reply delete(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null) return sessionExpired();
		if (owned(request, a.userId) == null || !atPostingServer(request)) return Reply.error("No such posting.");
		Listings.remove(request.get("posting_id"));
		return Reply.text("result:ok");
	}

	/** POST /a/dp.x: s, posting_id; takes the posting off the user's account (and the store). */
	static Reply deleteDone(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null) return sessionExpired();
		Listings.Listing l = Listings.byId(request.get("posting_id"));
		if (l != null && !l.userId.equals(a.userId)) return Reply.error("No such posting.");
		if (l != null) Listings.remove(l.postingId);
		return Reply.text("result:ok");
	}

	/**
	 * GET /posted.x?s=: the posting site's page of the user's newest posting, telling where it can
	 * be seen.
	 */
	static Reply postedPage(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		Listings.Listing newest = null;
		for (Listings.Listing l : Listings.all()) {
			if (a != null && l.userId.equals(a.userId) && (newest == null || l.updated > newest.updated)) newest = l;
		}
		String body;
		if (a == null) body = "<p>Please log in to see your postings.</p>";
		else if (newest == null) body = "<p>You have no postings yet.</p>";
		else {
			String url = "https://" + request.host + "/l/" + newest.postingId + "/";
			body = "<h1>" + html(newest.title) + "</h1><p>Your posting can be seen at <a href=\"" + url + "\">" + url + "</a>.</p>";
		}
		return Reply.bytes(("<html><body>" + body + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
