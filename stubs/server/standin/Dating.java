/*
 * Part of the stand-in server (see Server): the dating profiles. It keeps each user's dating
 * answers and GPS place, answers the dating profile's reads (/dt/rd.x) with them and with the
 * account's profile photo (which Accounts takes at /i/pu.x and serves at /ff/...), records the
 * device's place (/a/u_gps.x), tells whether a user has bought Photo Upload (/a/upph_r1.x) and
 * screens gallery photos (/a/check_nsfw.x).
 *
 * The profile's own save (/dt/up.x) and the Photo Upload purchase (/c/photoupload.php) carry
 * payloads that the app encrypts with hidden keys; the app can't build them here (see the
 * README), so no such request arrives and they have no handler.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Dating {

	/** The entry separator of the dating profile's reply (AppUtils.ENTRY_SEPARATOR). */
	static final String SEPARATOR = "~=#:~";
	static final String[] SELECTORS = { "old", "dat", "rel", "hkd", "plt", "etn", "msc", "srt", "ins" };
	static final String[] TEXTS = { "des", "ter", "occ" };
	/** The selector groups and texts that a complete profile must have, with the texts' least words. */
	static final String[] REQUIRED_SELECTORS = { "old", "dat", "rel", "hkd", "msc", "srt", "ins" };
	static final Map<String, Integer> MIN_WORDS = Map.of("des", 5, "ter", 15);

	public static class Profile {
		/** The answers as the app reads them: birthday, gender_self, gender_other, dating_active, selectors, texts. */
		public final Map<String, String> values = new ConcurrentHashMap<>();
		public volatile double latitude, longitude;
		public volatile String place = "";
		public volatile boolean photoUpload;
	}

	static final Map<String, Profile> profiles = new ConcurrentHashMap<>();

	static void register() {
		for (String line : Data.lines("dating.txt")) {
			String[] f = line.split("\\|", 3);
			Profile p = profile(f[0]);
			if (f[1].equals("photo_upload")) p.photoUpload = f[2].equals("1");
			else if (f[1].equals("gps")) place(p, f[2]);
			else if (f[1].equals("photo")) {
				Accounts.Account a = Accounts.byId(f[0]);
				a.photo = Data.bytes(f[2]);
				a.hasPhoto = 1;
			}
			else p.values.put(f[1], f[2]);
		}
		Server.route("/dt/rd.x", Dating::read);
		Server.route("/a/u_gps.x", Dating::gps);
		Server.route("/a/upph_r1.x", Dating::photoUploadStatus);
		Server.route("/a/check_nsfw.x", Dating::screen);
	}

	public static Profile profile(String userId) {
		return profiles.computeIfAbsent(userId.trim(), id -> new Profile());
	}

	/** "lat::lng::place name" */
	static boolean place(Profile p, String gps) {
		String[] f = gps.split("::", 3);
		if (f.length < 3) return false;
		try {
			p.latitude = Double.parseDouble(f[0].trim());
			p.longitude = Double.parseDouble(f[1].trim());
		} catch (NumberFormatException e) {
			return false;
		}
		p.place = f[2].trim();
		return true;
	}

	static boolean complete(Accounts.Account a, Profile p) {
		if (a.photo == null || p.place.isEmpty() || !"1".equals(p.values.get("dating_active"))) return false;
		for (String key : new String[] { "birthday", "gender_self", "gender_other" }) {
			if (p.values.getOrDefault(key, "").isEmpty()) return false;
		}
		for (String key : REQUIRED_SELECTORS) {
			if (p.values.getOrDefault(key, "").replace(":", "").isEmpty()) return false;
		}
		for (Map.Entry<String, Integer> text : MIN_WORDS.entrySet()) {
			String value = p.values.getOrDefault(text.getKey(), "").trim();
			if ((value.isEmpty() ? 0 : value.split("\\s+").length) < text.getValue()) return false;
		}
		return true;
	}

	/** GET /dt/rd.x?s=<session id>&u=<user id>: "result:" and the profile's key=value entries. */
	static Reply read(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null || !a.userId.equals(request.get("u").trim())) return Reply.text("Session expired. Please log in again.");
		Profile p = profile(a.userId);
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put("hph", a.photo != null ? "1" : "0");
		for (String key : new String[] { "dating_active", "birthday", "gender_self", "gender_other" }) {
			if (p.values.containsKey(key)) entries.put(key, p.values.get(key));
		}
		for (String key : SELECTORS) {
			if (p.values.containsKey(key)) entries.put(key, p.values.get(key));
		}
		for (String key : TEXTS) {
			if (p.values.containsKey(key)) entries.put(key, p.values.get(key));
		}
		entries.put("profile_complete", complete(a, p) ? "1" : "0");
		StringBuilder sb = new StringBuilder("result:");
		for (Map.Entry<String, String> e : entries.entrySet()) {
			if (sb.length() > 7) sb.append(SEPARATOR);
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return Reply.text(sb.toString());
	}

	/** A "data:image/jpeg;base64,..." field's image bytes, or null. */
	static byte[] dataUri(String value) {
		int comma = value.indexOf(',');
		if (!value.startsWith("data:image/") || comma < 0) return null;
		try {
			return Base64.getMimeDecoder().decode(value.substring(comma + 1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static BufferedImage image(byte[] bytes) {
		try {
			return bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			return null;
		}
	}

	/** POST /a/u_gps.x (u, k, g = "lat::lng::place"): where the user's device is. */
	static Reply gps(Request request) {
		Accounts.Account a = Accounts.byKey(request);
		if (a == null) return Reply.error("Session expired.");
		if (!place(profile(a.userId), request.get("g"))) return Reply.error("Bad location.");
		return Reply.text("result:ok");
	}

	/** GET /a/upph_r1.x?u=<user id>&k=<key>: "p:1" when the user has bought Photo Upload, else "p:0". */
	static Reply photoUploadStatus(Request request) {
		Accounts.Account a = Accounts.byKey(request);
		if (a == null) return Reply.error("Session expired.");
		return Reply.text(profile(a.userId).photoUpload ? "p:1" : "p:0");
	}

	/**
	 * POST /a/check_nsfw.x (u = user id, s = session id, image): "nsfw:1" for a photo to refuse,
	 * else "nsfw:0". The stand-in's screening is a plain skin-colour count: a photo more than
	 * half of whose pixels have skin colour (the RGB rule of Kovac, Peer and Solina) is refused.
	 */
	static Reply screen(Request request) {
		Accounts.Account a = Accounts.bySession(request.get("s"));
		if (a == null || !a.userId.equals(request.get("u").trim())) return Reply.error("Session expired.");
		BufferedImage img = image(dataUri(request.get("image")));
		if (img == null) return Reply.error("The photo can't be read.");
		long skin = 0, total = 0;
		for (int y = 0; y < img.getHeight(); y += 2) {
			for (int x = 0; x < img.getWidth(); x += 2) {
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
				if (r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b) skin++;
				total++;
			}
		}
		return Reply.text(skin * 2 > total ? "nsfw:1" : "nsfw:0");
	}
}
