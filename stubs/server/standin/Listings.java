/*
 * Part of the stand-in server (see Server): the listings store, standing in for the app's search
 * server (POST /search.x), its listing server (GET /l/<id>.x), its photo servers
 * (GET /ph/<id>/<n>w and /ph/<id>/<n>m) and the listing site's pages (GET / and /l/<id>/). It starts from data/listings.txt and draws each listing's
 * photos at start as plain solid-colour JPEGs; the posting handlers add, update and remove
 * listings through put, remove and setPhoto.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class Listings {

	/** One listing. Numeric attributes (price included) answer the min_<name>/max_<name> filters. */
	public static class Listing {
		public String postingId = "", userId = "", fullName = "", category = "", subcategory = "";
		public String title = "", text = "", price = "", location = "";
		public double latitude, longitude;
		/** Seconds since the epoch. */
		public long updated;
		public final Map<String, Double> attributes = new ConcurrentHashMap<>();
		/** The photos, full size, as JPEG bytes. */
		public final List<byte[]> photos = new ArrayList<>();
	}

	/** Results per search request; the app asks for more with an offset. */
	static final int PAGE = 5;
	/** A search finds the listings within this many km of its place. */
	static final double RADIUS_KM = 50;
	static final String RECORD_SEPARATOR = "#^$=-_";
	/** The one listings centre (the s<n>.listings.example host) that holds every listing here. */
	static final int CENTER = 1;

	private static final Map<String, Listing> byId = new ConcurrentHashMap<>();
	private static final AtomicLong lastId = new AtomicLong(100);

	static void register() {
		System.setProperty("java.awt.headless", "true");
		long now = System.currentTimeMillis() / 1000;
		for (String line : Data.lines("listings.txt")) {
			String[] f = line.split("\\|", -1);
			Listing l = new Listing();
			l.postingId = f[0];
			l.userId = f[1];
			Accounts.Account poster = Accounts.byId(f[1]);
			l.fullName = poster == null ? "" : poster.fullName;
			l.category = f[2].split("::")[0];
			l.subcategory = f[2].split("::")[1];
			l.title = f[3];
			l.price = f[4];
			l.location = f[5];
			l.latitude = Double.parseDouble(f[6]);
			l.longitude = Double.parseDouble(f[7]);
			l.updated = now - Long.parseLong(f[9]) * 3600;
			for (String attribute : f[11].split(",")) {
				String[] kv = attribute.split("=");
				if (kv.length == 2) l.attributes.put(kv[0], Double.parseDouble(kv[1]));
			}
			l.text = f[12];
			int colour = f[10].isEmpty() ? 0x888888 : Integer.parseInt(f[10], 16);
			Color shade = new Color(colour);
			for (int n = 0; n < Integer.parseInt(f[8]); n++) {
				l.photos.add(solidJpeg(shade, 640, 480));
				shade = shade.darker();
			}
			put(l);
			lastId.accumulateAndGet(Long.parseLong(l.postingId), Math::max);
		}
		Server.route("/search.x", Listings::search);
		Server.route("/l/*", Listings::detail);
		Server.route("/ph/*", Listings::photo);
		Server.route("/", Listings::home);
		// The outside hosts that place the cities searched in belong to this area too.
		Cities.register();
	}

	/** A new posting id, above every id in the store. */
	public static String newId() {
		return "" + lastId.incrementAndGet();
	}

	/** Adds the listing, or replaces the one with its posting id. */
	public static void put(Listing listing) {
		if (!listing.price.isEmpty()) {
			try {
				listing.attributes.put("price", Double.parseDouble(listing.price));
			} catch (NumberFormatException e) {
				listing.attributes.remove("price");
			}
		}
		byId.put(listing.postingId, listing);
	}

	public static Listing remove(String postingId) {
		return byId.remove(postingId.trim());
	}

	public static Listing byId(String postingId) {
		return byId.get(postingId.trim());
	}

	public static List<Listing> all() {
		return new ArrayList<>(byId.values());
	}

	/** Sets photo n (counted from 1) of a listing from any image ImageIO reads; false if it reads none. */
	public static boolean setPhoto(Listing listing, int n, byte[] image) {
		try {
			BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
			if (read == null || n < 1) return false;
			byte[] jpeg = jpeg(read);
			synchronized (listing.photos) {
				while (listing.photos.size() < n) listing.photos.add(jpeg);
				listing.photos.set(n - 1, jpeg);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static byte[] solidJpeg(Color colour, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return jpeg(image);
	}

	static byte[] jpeg(BufferedImage image) {
		try {
			BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(rgb, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The listing as the app's Listing class parses it: "key":"value" pairs joined by ",", text
	 * fields URL-encoded. Photos are on the host that answered (photo_info is "count:host").
	 */
	public static String line(Listing l, String photoHost) {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("posting_id", l.postingId);
		f.put("center_id", "" + CENTER);
		f.put("user_id", l.userId);
		f.put("full_name", l.fullName.replace("\"", ""));
		f.put("categ", l.category + "::" + l.subcategory);
		f.put("title", encode(l.title));
		f.put("price", l.price);
		f.put("location", encode(l.location));
		f.put("latitude", "" + l.latitude);
		f.put("longitude", "" + l.longitude);
		f.put("updated", "" + l.updated);
		f.put("photo_info", l.photos.size() + ":" + photoHost);
		f.put("listing_url", "https://" + photoHost + "/l/" + l.postingId + "/");
		f.put("text", encode(l.text));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : f.entrySet()) {
			if (sb.length() > 0) sb.append(',');
			sb.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
		}
		return sb.toString();
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * POST /search.x: c (category or subcategory code), u ("lat,lng"), q (words, all of which the
	 * title or text must hold; the title alone with st=1), hasPic=1, min_<name>/max_<name>, o (offset).
	 * Newest first, PAGE at a time: "{listing line}" records joined by RECORD_SEPARATOR, nothing
	 * when none is left.
	 */
	static Reply search(Request request) {
		String[] place = request.get("u").split(",");
		double lat, lng;
		try {
			lat = Double.parseDouble(place[0].trim());
			lng = Double.parseDouble(place[1].trim());
		} catch (Exception e) {
			return Reply.error("No search location.");
		}
		String category = request.get("c").trim();
		String[] words = request.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+");
		boolean titlesOnly = request.get("st").equals("1");
		List<Listing> found = new ArrayList<>();
		for (Listing l : byId.values()) {
			if (!category.isEmpty() && !category.equals(l.category) && !category.equals(l.subcategory)) continue;
			if (distanceKm(lat, lng, l.latitude, l.longitude) > RADIUS_KM) continue;
			if (request.get("hasPic").equals("1") && l.photos.isEmpty()) continue;
			String haystack = (l.title + (titlesOnly ? "" : " " + l.text)).toLowerCase(Locale.ROOT);
			boolean matches = true;
			for (String word : words) {
				if (!word.isEmpty() && !haystack.contains(word)) matches = false;
			}
			if (matches && withinLimits(l, request)) found.add(l);
		}
		found.sort(Comparator.comparingLong((Listing l) -> l.updated).reversed().thenComparing(l -> l.postingId));
		int offset = (int) Math.max(0, request.number("o", 0));
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < Math.min(found.size(), offset + PAGE); i++) {
			if (sb.length() > 0) sb.append(RECORD_SEPARATOR);
			sb.append('{').append(line(found.get(i), request.host)).append('}');
		}
		return Reply.text(sb.toString());
	}

	/** Every min_<name>/max_<name> field with a number holds for the listing's attribute <name>. */
	static boolean withinLimits(Listing l, Request request) {
		for (Map.Entry<String, String> field : request.fields.entrySet()) {
			String key = field.getKey();
			boolean min = key.startsWith("min_"), max = key.startsWith("max_");
			if (!min && !max) continue;
			double limit;
			try {
				limit = Double.parseDouble(field.getValue().trim().replaceAll("\\+$", ""));
			} catch (NumberFormatException e) {
				continue;
			}
			Double value = l.attributes.get(key.substring(4));
			if (value == null || (min && value < limit) || (max && value > limit)) return false;
		}
		return true;
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * GET /l/<id>.x: the listing's line, or an error when there is no such listing. GET /l/<id>/:
	 * the listing's page on the site.
	 */
	static Reply detail(Request request) {
		String name = request.path.substring("/l/".length());
		if (name.matches("[^/]+/")) return page(byId(name.substring(0, name.length() - 1)));
		if (!name.endsWith(".x") || name.contains("/")) return Reply.status(404);
		Listing l = byId(Request.decode(name.substring(0, name.length() - 2)));
		return l == null ? Reply.error("This listing is no longer available.") : Reply.text(line(l, request.host));
	}

	/** GET /: the listing site's home page, the newest listings, each linking to its page. */
	static Reply home(Request request) {
		List<Listing> newest = new ArrayList<>(byId.values());
		newest.sort(Comparator.comparingLong((Listing l) -> l.updated).reversed());
		StringBuilder sb = new StringBuilder("<html><body><h1>Newest listings</h1>");
		for (Listing l : newest) {
			sb.append("<p><a href=\"/l/").append(l.postingId).append("/\">").append(html(l.title)).append("</a> ")
					.append(l.price.isEmpty() ? "" : "$" + l.price + " ").append(html(l.location)).append("</p>");
		}
		return htmlPage(sb.append("</body></html>"));
	}

	/** A listing's page: its title, price, place, text, poster and photos. */
	static Reply page(Listing l) {
		if (l == null) return Reply.status(404);
		StringBuilder sb = new StringBuilder("<html><body><h1>").append(html(l.title)).append("</h1><p>")
				.append(l.price.isEmpty() ? "" : "$" + l.price + " ").append(html(l.location)).append("</p><p>")
				.append(html(l.text)).append("</p><p>Posted by ").append(html(l.fullName)).append("</p>");
		for (int n = 1; n <= l.photos.size(); n++) sb.append("<img src=\"/ph/").append(l.postingId).append('/').append(n).append("w\">");
		return htmlPage(sb.append("</body></html>"));
	}

	static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Reply htmlPage(StringBuilder page) {
		return Reply.bytes(page.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	/** GET /ph/<id>/<n>w (full size) or <n>m (thumbnail); anything after "&" is ignored. */
	static Reply photo(Request request) throws Exception {
		String[] parts = request.path.split("&")[0].split("/");
		if (parts.length != 4 || !parts[3].matches("\\d+[wm]")) return Reply.status(404);
		Listing l = byId(parts[2]);
		if (l == null) return Reply.status(404);
		int n = Integer.parseInt(parts[3].substring(0, parts[3].length() - 1));
		byte[] photo;
		synchronized (l.photos) {
			if (n < 1 || n > l.photos.size()) return Reply.status(404);
			photo = l.photos.get(n - 1);
		}
		if (parts[3].endsWith("m")) {
			BufferedImage full = ImageIO.read(new ByteArrayInputStream(photo));
			BufferedImage thumb = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.drawImage(full, 0, 0, 160, 120, null);
			g.dispose();
			photo = jpeg(thumb);
		}
		return Reply.bytes(photo, "image/jpeg");
	}
}
