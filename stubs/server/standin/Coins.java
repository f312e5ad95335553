/*
 * Part of the stand-in server (see Server): the coin server. It keeps the cP credits that each
 * user bought for paid postings and answers the credit requests from them, and tells whether an
 * account's e-mail address is validated. The coin requests (/c/...) carry payloads that the app
 * encrypts with hidden keys: they get the one refusal (Reply.sealed).
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Coins {

	static class Purse {
		long credits;
	}

	private static final Map<String, Purse> purses = new HashMap<>();
	private static final Map<String, String> creditOrders = new HashMap<>();

	static void register() {
		// user id | cP credits
		for (String line : Data.lines("coins.txt")) {
			String[] f = line.split("\\|", -1);
			purse(f[0]).credits = Long.parseLong(f[1]);
		}
		for (String path : new String[] { "/c/r.php", "/c/p1n.php", "/c/p2.php", "/c/s.php", "/c/transfer.php" }) {
			Server.route(path, Reply::sealed);
		}
		Server.route("/cp/r.php", Coins::creditBalance);
		Server.route("/cp/p.php", Coins::addCredits);
		Server.route("/a/evi.x", Coins::emailValidated);
	}

	private static Purse purse(String userId) {
		return purses.computeIfAbsent(userId.trim(), k -> new Purse());
	}

	/** The "name=value" fields of a "~"-joined payload. */
	static Map<String, String> fields(String plain) {
		Map<String, String> f = new HashMap<>();
		for (String part : plain.split("~")) {
			int eq = part.indexOf('=');
			if (eq > 0) f.put(part.substring(0, eq), part.substring(eq + 1));
		}
		return f;
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	// ---- cP credits (plain form fields u, k and p)

	/** The signed-in user's credits: "cp:<credits>". */
	static Reply creditBalance(Request request) {
		Accounts.Account a = Accounts.byKey(request);
		if (a == null) return Reply.error("Session expired");
		synchronized (Coins.class) {
			return Reply.text("cp:" + purse(a.userId).credits);
		}
	}

	/**
	 * A bought credit package, "n=<credits>~o=<order>~t=<time>", credited once per order:
	 * "cp:<credits>:::<order>".
	 */
	static Reply addCredits(Request request) {
		Accounts.Account a = Accounts.byKey(request);
		if (a == null) return Reply.error("Session expired");
		Map<String, String> f = fields(request.get("p"));
		String orderId = f.getOrDefault("o", "");
		long credits;
		try {
			credits = Long.parseLong(f.getOrDefault("n", ""));
		} catch (NumberFormatException e) {
			return Reply.error("No credits named.");
		}
		if (orderId.isEmpty() || credits <= 0) return Reply.error("No order named.");
		synchronized (Coins.class) {
			String owner = creditOrders.get(orderId);
			if (owner != null && !owner.equals(a.userId)) return Reply.error("The order belongs to another account.");
			Purse p = purse(a.userId);
			if (owner == null) {
				creditOrders.put(orderId, a.userId);
				p.credits += credits;
			}
			return Reply.text("cp:" + p.credits + ":::" + encode(orderId));
		}
	}

	/** GET ?u&k&t: whether the account's e-mail address is validated, "v:1" or "v:0". */
	static Reply emailValidated(Request request) {
		Accounts.Account a = Accounts.byKey(request);
		if (a == null) return Reply.error("Session expired");
		return Reply.text("v:" + a.emailValidated);
	}
}
