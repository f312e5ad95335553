/*
 * Part of the stand-in server (see Server): the app's account server. Accounts and sessions, sign
 * up, log in, password reset and username reminder, the account's profile and e-mail validation,
 * its profile photo, its status level, the users it blocks and its notification settings. Mail
 * that the real server would send goes to an outbox and is printed.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Accounts {

	public static class Account {
		public String userId, username, password, email, fullName, location, key;
		public int emailValidated, hasPhoto;
		/** The push id of the device that last signed in or registered. */
		public volatile String deviceId = "";
		public volatile byte[] photo;
		/** The users this account blocks, by id. */
		public final Set<String> blocked = Collections.synchronizedSet(new LinkedHashSet<>());
		/** Notification settings, "channel:value:key:title" each. */
		public final List<String> notificationSettings = Collections.synchronizedList(new ArrayList<>());
		/** How often the account did each of the status level's steps (keys 0..20). */
		public final int[] progress = new int[STEPS];
	}

	/** A mail the account server sends. */
	public static class Mail {
		public final String to, subject, body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	/** Sessions last a day. */
	static final long SESSION_SECONDS = 24 * 3600;
	/** The status level's steps (Penguin_Stats' table of actions), and its levels 0..5. */
	static final int STEPS = 21, TOP_LEVEL = 5;
	public static final int STEP_PROFILE_PHOTO = 3, STEP_INSTALL = 10;
	static final Map<String, Account> byId = new ConcurrentHashMap<>();
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	static final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
	/** One-time tokens of the links in mails: token -> "v:<user id>:<email>" or "r:<user id>". */
	static final Map<String, String> mailTokens = new ConcurrentHashMap<>();
	public static final List<Mail> outbox = Collections.synchronizedList(new ArrayList<>());
	/** What each level asks for: "lvlN__count-key|key,count-key,...". */
	static final List<String> levelRules = new ArrayList<>();
	static final List<String> defaultNotificationSettings = new ArrayList<>();
	private static final SecureRandom random = new SecureRandom();

	static void register() {
		for (String line : Data.lines("accounts.txt")) {
			String[] f = line.split("\\|");
			Account a = new Account();
			a.userId = f[0];
			a.username = f[1];
			a.password = f[2];
			a.email = f[3];
			a.fullName = f[4];
			a.location = f[5];
			a.emailValidated = Integer.parseInt(f[6]);
			a.hasPhoto = Integer.parseInt(f[7]);
			a.key = token(16);
			byId.put(a.userId, a);
		}
		levelRules.addAll(Data.lines("levels.txt"));
		defaultNotificationSettings.addAll(Data.lines("notification_settings.txt"));
		for (Account a : byId.values()) a.notificationSettings.addAll(defaultNotificationSettings);
		for (String line : Data.lines("account_state.txt")) {
			String[] f = line.split("\\|", -1);
			Account a = byId.get(f[0]);
			for (String step : f[1].split(",")) {
				if (step.contains("=")) a.progress[Integer.parseInt(step.split("=")[0])] = Integer.parseInt(step.split("=")[1]);
			}
			for (String other : f[2].split(",")) {
				if (!other.isEmpty()) a.blocked.add(other);
			}
		}
		Server.route("/a/l_ssl.x", Accounts::login);
		Server.route("/a/n_ssl.x", Accounts::signUp);
		Server.route("/a/pr.x", Accounts::passwordReset);
		Server.route("/a/rp.x", Accounts::newPassword);
		Server.route("/a/ue.x", Accounts::usernameReminder);
		Server.route("/a/ui.x", Accounts::userInfo);
		Server.route("/a/sp.x", Accounts::saveProfile);
		Server.route("/a/ev.x", Accounts::sendValidation);
		Server.route("/a/v.x", Accounts::validate);
		Server.route("/s/xr.x", Accounts::status);
		Server.route("/s/r.x", Accounts::status);
		Server.route("/i/pu.x", Accounts::uploadPhoto);
		Server.route("/ff/*", Accounts::photo);
		Server.route("/a/b.x", Accounts::blocking);
		Server.route("/a/not_sets.x", Accounts::notificationSettings);
		Server.route("/a/not_save.x", Accounts::saveNotificationSettings);
	}

	static String token(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
		return sb.toString();
	}

	public static Account byUsername(String username) {
		for (Account a : byId.values()) {
			if (a.username.equalsIgnoreCase(username)) return a;
		}
		return null;
	}

	public static Account byEmail(String email) {
		for (Account a : byId.values()) {
			if (a.email.equalsIgnoreCase(email.trim())) return a;
		}
		return null;
	}

	public static Account byId(String userId) {
		return byId.get(userId.trim());
	}

	/** The account of a live session, or null when the session is unknown or expired. */
	public static Account bySession(String sessionId) {
		String userId = sessions.get(sessionId.trim());
		Long expiry = sessionExpiry.get(sessionId.trim());
		if (userId == null || expiry == null || expiry < System.currentTimeMillis() / 1000) return null;
		return byId.get(userId);
	}

	/** The account whose id and key the request carries ("u" and "k"), or null. */
	public static Account byKey(Request request) {
		Account a = byId(request.get("u"));
		return a != null && a.key.equals(request.get("k").trim()) ? a : null;
	}

	/** Counts one more of a status level step (Penguin_Stats' keys) for the account. */
	public static void recordStep(Account a, int step) {
		synchronized (a.progress) {
			a.progress[step]++;
		}
	}

	static String newSession(Account a) {
		String session = token(20);
		sessions.put(session, a.userId);
		sessionExpiry.put(session, System.currentTimeMillis() / 1000 + SESSION_SECONDS);
		return session;
	}

	/** URL-encoded text, as AppUtils.decodeField reads names and places. */
	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * The entries of a packed "p" request: "key=value#_$^" or "key-:!:-value#_$^" pairs.
	 */
	static Map<String, String> packed(Request request) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : request.get("p").split("#_\\$\\^")) {
			int sep = pair.indexOf("-:!:-");
			int eq = pair.indexOf('=');
			if (sep >= 0) fields.put(pair.substring(0, sep), pair.substring(sep + 5));
			else if (eq >= 0) fields.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return fields;
	}

	static String field(Map<String, String> fields, String key) {
		String value = fields.get(key);
		return value == null ? "" : value.trim();
	}

	static void mail(Account a, String subject, String body) {
		Mail mail = new Mail(a.email, subject, body);
		outbox.add(mail);
		System.out.println("mail to " + mail.to + ": " + subject + "\n" + body + "\n");
	}

	/** A link of a mail, on the host the request came to. */
	static String link(Request request, String path, String purpose) {
		String token = token(16);
		mailTokens.put(token, purpose);
		return "https://" + (request.host.isEmpty() ? "localhost" : request.host) + path + "?t=" + token;
	}

	/** The fields that describe a signed-in account, as the app reads them after a login. */
	static Map<String, String> sessionFields(Account a, String session) {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("user_id", a.userId);
		f.put("session_id", session);
		f.put("expiration_time", "" + sessionExpiry.get(session));
		f.put("key", a.key);
		f.put("full_name", encode(a.fullName));
		f.put("email", a.email);
		f.put("email_validated", "" + a.emailValidated);
		f.put("has_photo", "" + a.hasPhoto);
		f.put("location", encode(a.location));
		return f;
	}

	/** Log in ("u", "p") from the device "d", whose push id the account keeps. */
	static Reply login(Request request) {
		Account a = byUsername(request.get("u"));
		if (a == null || !a.password.equals(request.get("p"))) return Reply.error("Wrong username or password.");
		String device = request.get("d").trim();
		if (!device.isEmpty() && !device.equals(a.deviceId)) {
			if (a.deviceId.isEmpty() && a.progress[STEP_INSTALL] == 0) recordStep(a, STEP_INSTALL);
			a.deviceId = device;
		}
		return Reply.fields(sessionFields(a, newSession(a)));
	}

	/**
	 * Sign up: "e" is the registration, AES-encrypted with a key that the app hides (and that the
	 * stand-in doesn't have either), Base64 and URL-encoded. The app can't encrypt it here and
	 * sends it empty, so it is refused.
	 */
	static Reply signUp(Request request) {
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(Request.decode(request.get("e")));
		} catch (IllegalArgumentException e) {
			data = new byte[0];
		}
		if (data.length == 0 || data.length % 16 != 0) return Reply.error("Your registration could not be read. Please try again.");
		return Reply.error("Your registration could not be decrypted. Please update the app and try again.");
	}

	static Reply noAccountForEmail() {
		return Reply.error("There is no account using this email. You will be able to sign up with it.");
	}

	/** Password reset ("p": e=email): mails a link that gives the account a new password. */
	static Reply passwordReset(Request request) {
		Account a = byEmail(field(packed(request), "e"));
		if (a == null) return noAccountForEmail();
		mail(a, "Your password", "Hi " + a.fullName + ",\n\nfollow this link to get a new password for " + a.username + ":\n" + link(request, "/a/rp.x", "r:" + a.userId));
		return Reply.text("result:ok");
	}

	/** The password reset link: the account gets a new password, shown on the page. */
	static Reply newPassword(Request request) {
		String purpose = mailTokens.remove(request.get("t").trim());
		if (purpose == null || !purpose.startsWith("r:")) return page("This link has expired.");
		Account a = byId(purpose.substring(2));
		a.password = token(5);
		return page("The new password of " + a.username + " is " + a.password);
	}

	/** Username reminder ("p": e=email): mails the username. */
	static Reply usernameReminder(Request request) {
		Account a = byEmail(field(packed(request), "e"));
		if (a == null) return noAccountForEmail();
		mail(a, "Your username", "Hi " + a.fullName + ",\n\nyour username is " + a.username + ".");
		return Reply.text("result:ok");
	}

	/** A small web page, for the links in mails. */
	static Reply page(String text) {
		return Reply.bytes(("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	static Reply sessionExpired() {
		return Reply.error("Session expired. Please log in again.");
	}

	/** The signed-in account's profile ("p": s=session, u=-999 for the account itself). */
	static Reply userInfo(Request request) {
		Account a = bySession(field(packed(request), "s"));
		if (a == null) return sessionExpired();
		Map<String, String> f = new LinkedHashMap<>();
		f.put("user_id", a.userId);
		f.put("email", a.email);
		f.put("full_name", encode(a.fullName));
		f.put("location", encode(a.location));
		f.put("email_validated", "" + a.emailValidated);
		f.put("has_photo", "" + a.hasPhoto);
		return Reply.fields(f);
	}

	/**
	 * Saves the profile ("p": s, full_name, location and, when changed, email). A new e-mail
	 * address is not validated until its owner follows the link mailed to it.
	 */
	static Reply saveProfile(Request request) {
		Map<String, String> fields = packed(request);
		Account a = bySession(field(fields, "s"));
		if (a == null) return sessionExpired();
		if (fields.containsKey("email")) {
			String email = field(fields, "email");
			if (email.isEmpty() || !email.contains("@") || !email.contains(".")) return Reply.error("Please enter your email address.");
			Account owner = byEmail(email);
			if (owner != null && owner != a) return Reply.error("Another account uses this email.");
			if (!email.equalsIgnoreCase(a.email)) {
				a.email = email;
				a.emailValidated = 0;
			}
		}
		a.fullName = field(fields, "full_name");
		a.location = field(fields, "location");
		return Reply.text("result:ok");
	}

	/** Mails the validation link for the account's e-mail address ("s": session). */
	static Reply sendValidation(Request request) {
		Account a = bySession(request.get("s"));
		if (a == null) return sessionExpired();
		mail(a, "Validate your email", "Hi " + a.fullName + ",\n\nfollow this link to validate your email address:\n" + link(request, "/a/v.x", "v:" + a.userId + ":" + a.email));
		return Reply.text("result:ok");
	}

	/** The validation link: the address it was mailed to is validated, if the account still has it. */
	static Reply validate(Request request) {
		String purpose = mailTokens.remove(request.get("t").trim());
		if (purpose == null || !purpose.startsWith("v:")) return page("This link has expired.");
		String[] f = purpose.split(":", 3);
		Account a = byId(f[1]);
		if (!a.email.equalsIgnoreCase(f[2])) return page("This link has expired.");
		a.emailValidated = 1;
		return page("Your email address " + a.email + " is validated.");
	}

	/**
	 * The status level of the user "u": "s" the level reached (each level asks for all of its
	 * steps), "r" the count of each step (":_"-separated), "l" what each level asks for.
	 */
	static Reply status(Request request) {
		Account a = byId(request.get("u"));
		if (a == null) return Reply.error("No such user.");
		int[] done;
		synchronized (a.progress) {
			done = a.progress.clone();
		}
		int level = 0;
		while (level < TOP_LEVEL && levelReached(level + 1, done)) level++;
		StringBuilder counts = new StringBuilder();
		for (int i = 0; i < STEPS; i++) counts.append(i == 0 ? "" : ":_").append(done[i]);
		Map<String, String> f = new LinkedHashMap<>();
		f.put("s", "" + level);
		f.put("r", counts.toString());
		f.put("l", String.join(";", levelRules));
		return Reply.fields(f);
	}

	static boolean levelReached(int level, int[] done) {
		for (String rule : levelRules) {
			String[] parts = rule.split("__");
			if (!parts[0].equals("lvl" + level)) continue;
			for (String step : parts[1].split(",")) {
				String[] countKeys = step.split("-");
				int sum = 0;
				for (String key : countKeys[1].split("\\|")) sum += done[Integer.parseInt(key)];
				if (sum < Integer.parseInt(countKeys[0])) return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * The profile photo of the user "u": "image" is a JPEG data URI; without it the photo is
	 * removed. An image without a face is refused; the stand-in has no face detector, so it takes
	 * a picture of one flat colour for such an image.
	 */
	static Reply uploadPhoto(Request request) throws Exception {
		Account a = byId(request.get("u"));
		if (a == null) return Reply.text("error:no such user");
		String image = request.get("image");
		if (image.isEmpty()) {
			a.photo = null;
			a.hasPhoto = 0;
			return Reply.text("u:1");
		}
		byte[] jpeg = Base64.getMimeDecoder().decode(image.substring(image.indexOf(',') + 1));
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
		if (picture == null) return Reply.text("error:not an image");
		if (flat(picture)) return Reply.text("no face");
		a.photo = jpeg;
		a.hasPhoto = 1;
		recordStep(a, STEP_PROFILE_PHOTO);
		return Reply.text("u:1");
	}

	static boolean flat(BufferedImage picture) {
		int first = picture.getRGB(0, 0);
		for (int y = 0; y < picture.getHeight(); y += 2) {
			for (int x = 0; x < picture.getWidth(); x += 2) {
				int rgb = picture.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8) {
					if (Math.abs(((rgb >> shift) & 255) - ((first >> shift) & 255)) > 24) return false;
				}
			}
		}
		return true;
	}

	/** The profile photo of a user: /ff/<user id>/<anything>. */
	static Reply photo(Request request) {
		String[] parts = request.path.split("/");
		Account a = parts.length > 2 ? byId(parts[2]) : null;
		byte[] jpeg = a == null ? null : a.photo;
		return jpeg == null ? Reply.status(404) : Reply.bytes(jpeg, "image/jpeg");
	}

	/**
	 * The users that the account ("u", "k") blocks: "a" r lists them (":id,name,email::...:"),
	 * b blocks and u unblocks the user "o".
	 */
	static Reply blocking(Request request) {
		Account a = byKey(request);
		if (a == null) return sessionExpired();
		String action = request.get("a"), other = request.get("o").trim();
		if (action.equals("r")) {
			List<String> rows = new ArrayList<>();
			for (String id : a.blocked.toArray(new String[0])) {
				Account b = byId(id);
				if (b != null) rows.add(b.userId + "," + encode(b.fullName) + "," + b.email);
			}
			return Reply.text(rows.isEmpty() ? "" : ":" + String.join("::", rows) + ":");
		}
		if (byId(other) == null) return Reply.error("No such user.");
		if (action.equals("b") && !other.equals(a.userId)) a.blocked.add(other);
		else if (action.equals("u")) a.blocked.remove(other);
		else return Reply.error("Unknown action.");
		return Reply.text("result:ok");
	}

	/** The account's ("u", "k") notification settings, one "channel:value:key:title" a line. */
	static Reply notificationSettings(Request request) {
		Account a = byKey(request);
		if (a == null) return sessionExpired();
		return Reply.text(String.join("\n", a.notificationSettings.toArray(new String[0])));
	}

	/** Saves the values ("s": the lines as loaded, values changed) of the settings it knows. */
	static Reply saveNotificationSettings(Request request) {
		Account a = byKey(request);
		if (a == null) return sessionExpired();
		synchronized (a.notificationSettings) {
			for (String line : request.get("s").split("\n")) {
				String[] f = line.trim().split(":", 4);
				if (f.length < 4 || !(f[1].equals("0") || f[1].equals("1"))) continue;
				for (int i = 0; i < a.notificationSettings.size(); i++) {
					String[] known = a.notificationSettings.get(i).split(":", 4);
					if (known[0].equals(f[0]) && known[2].equals(f[2])) {
						a.notificationSettings.set(i, known[0] + ":" + f[1] + ":" + known[2] + ":" + known[3]);
					}
				}
			}
		}
		return Reply.text("result:ok");
	}

	static List<Account> all() {
		return List.copyOf(byId.values());
	}
}
