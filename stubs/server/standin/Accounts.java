/*
 * Part of the stand-in server (see Server): accounts and sessions, the app's account server.
 */
package standin;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Accounts {

	public static class Account {
		public String userId, username, password, email, fullName, location, key;
		public int emailValidated, hasPhoto;
	}

	/** Sessions last a day. */
	static final long SESSION_SECONDS = 24 * 3600;
	static final Map<String, Account> byId = new ConcurrentHashMap<>();
	static final Map<String, String> sessions = new ConcurrentHashMap<>();
	static final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>();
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
		Server.route("/a/l_ssl.x", Accounts::login);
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

	static String newSession(Account a) {
		String session = token(20);
		sessions.put(session, a.userId);
		sessionExpiry.put(session, System.currentTimeMillis() / 1000 + SESSION_SECONDS);
		return session;
	}

	/** The fields that describe a signed-in account, as the app reads them after a login. */
	static Map<String, String> sessionFields(Account a, String session) {
		Map<String, String> f = new LinkedHashMap<>();
		f.put("user_id", a.userId);
		f.put("session_id", session);
		f.put("expiration_time", "" + sessionExpiry.get(session));
		f.put("key", a.key);
		f.put("full_name", a.fullName);
		f.put("email", a.email);
		f.put("email_validated", "" + a.emailValidated);
		f.put("has_photo", "" + a.hasPhoto);
		f.put("location", a.location);
		return f;
	}

	static Reply login(Request request) {
		Account a = byUsername(request.get("u"));
		if (a == null || !a.password.equals(request.get("p"))) return Reply.error("Wrong username or password.");
		return Reply.fields(sessionFields(a, newSession(a)));
	}

	static List<Account> all() {
		return List.copyOf(byId.values());
	}
}
