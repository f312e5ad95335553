/*
 * Part of the stand-in server (see Server): the coin server. It keeps each user's cPro Coins
 * (available and pending), when the user last earned coins each way, the coin-pack orders that the
 * app records and then activates, and the cP credits bought for paid postings, and answers the
 * coin requests from them. Other areas move coins through the public methods (gifts, Photo
 * Upload).
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Coins {

	/** The hidden key and IV texts of the coin requests, as the app's decoder hands them back. */
	static final String KEY_TEXT = "ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=";
	static final String IV_TEXT = "c31kdCIpIygpIH5jcH92dA==";

	/** The ways to earn coins (the wallet's table): reward and how often, in seconds (0: once). */
	static final Map<String, long[]> EARNING = new LinkedHashMap<>();

	static {
		EARNING.put("pst", new long[]{10, 86400});
		EARNING.put("cnt", new long[]{5, 3600});
		EARNING.put("rev", new long[]{5, 3600});
		EARNING.put("shr", new long[]{20, 86400});
		EARNING.put("app", new long[]{100, 0});
	}

	static class Purse {
		long coins, pending, credits;
		final Map<String, Long> earned = new LinkedHashMap<>();
	}

	static class Order {
		String userId, orderId, sku;
		long coins;
		boolean active;
	}

	private static final Map<String, Purse> purses = new HashMap<>();
	private static final Map<String, Order> orders = new HashMap<>();
	private static final Map<String, String> creditOrders = new HashMap<>();

	static void register() {
		long now = now();
		// user id | coins | pending | cP credits | earned: key:seconds ago,...
		for (String line : Data.lines("coins.txt")) {
			String[] f = line.split("\\|", -1);
			Purse p = purse(f[0]);
			p.coins = Long.parseLong(f[1]);
			p.pending = Long.parseLong(f[2]);
			p.credits = Long.parseLong(f[3]);
			for (String e : f[4].split(",")) {
				if (e.contains(":")) p.earned.put(e.split(":")[0], now - Long.parseLong(e.split(":")[1]));
			}
		}
		Server.route("/c/r.php", Coins::balanceRequest);
		Server.route("/c/p1n.php", Coins::recordPurchase);
		Server.route("/c/p2.php", Coins::activatePurchase);
		Server.route("/c/s.php", Coins::spendRequest);
		Server.route("/c/transfer.php", Coins::transferRequest);
		Server.route("/cp/r.php", Coins::creditBalance);
		Server.route("/cp/p.php", Coins::addCredits);
		Server.route("/a/evi.x", Coins::emailValidated);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static Purse purse(String userId) {
		return purses.computeIfAbsent(userId.trim(), k -> new Purse());
	}

	// ---- what other areas use

	public static synchronized long balance(String userId) {
		return purse(userId).coins;
	}

	public static synchronized long pending(String userId) {
		return purse(userId).pending;
	}

	public static synchronized long add(String userId, long coins) {
		return purse(userId).coins += coins;
	}

	/** Takes coins from a user: the new balance, or -1 (and nothing taken) when they are short. */
	public static synchronized long spend(String userId, long coins) {
		Purse p = purse(userId);
		if (coins < 0 || p.coins < coins) return -1;
		return p.coins -= coins;
	}

	/** Moves coins between users: the giver's new balance, or -1 when the giver is short. */
	public static synchronized long transfer(String fromUserId, String toUserId, long coins) {
		long left = spend(fromUserId, coins);
		if (left >= 0) add(toUserId, coins);
		return left;
	}

	/**
	 * A user did something that earns coins (a key of EARNING): the reward is paid when its wait
	 * since the last time is over (or, for a once-only way, the first time). The coins paid.
	 */
	public static synchronized long earn(String userId, String way) {
		long[] rule = EARNING.get(way);
		if (rule == null) return 0;
		Purse p = purse(userId);
		Long last = p.earned.get(way);
		if (last != null && (rule[1] == 0 || now() - last < rule[1])) return 0;
		p.earned.put(way, now());
		p.coins += rule[0];
		return rule[0];
	}

	/**
	 * The plain text of an encrypted field as the app makes it (AES/CBC/PKCS5 with the first 16
	 * characters of the key text and the bytes of the IV text, Base64, URL-encoded), or null when
	 * it can't be decrypted with them.
	 */
	public static String decrypt(String field, String keyText, String ivText) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(URLDecoder.decode(field, StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyText.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
					new IvParameterSpec(ivText.getBytes(StandardCharsets.UTF_8)));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The account whose id and key open a payload, or null. */
	static Accounts.Account signedIn(String userId, String key) {
		Accounts.Account a = Accounts.byId(userId);
		return a != null && a.key.equals(key.trim()) ? a : null;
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

	// ---- coin requests (payload "e", encrypted)

	/**
	 * "userId~key~freeBonus": "cc:<coins>,pc:<pending>"; with free bonus 1 also the server time
	 * and when each way to earn was last used (";t:<now>;e:<way>#t:<time>..."). The other party of
	 * an offer asks with 7315 in place of the key, for the balance alone.
	 */
	static Reply balanceRequest(Request request) {
		String plain = decrypt(request.get("e"), KEY_TEXT, IV_TEXT);
		if (plain == null) return Reply.error("The request can't be read.");
		String[] f = plain.split("~", -1);
		if (f.length < 3) return Reply.error("The request can't be read.");
		if (signedIn(f[0], f[1]) == null && !(f[1].equals("7315") && Accounts.byId(f[0]) != null)) {
			return Reply.error("Session expired");
		}
		synchronized (Coins.class) {
			Purse p = purse(f[0]);
			StringBuilder sb = new StringBuilder("cc:" + p.coins + ",pc:" + p.pending);
			if (f[2].equals("1") && signedIn(f[0], f[1]) != null) {
				sb.append(";t:").append(now());
				for (Map.Entry<String, Long> e : p.earned.entrySet()) sb.append(";e:").append(e.getKey()).append("#t:").append(e.getValue());
			}
			return Reply.text(sb.toString());
		}
	}

	/** "u=..~k=..~n=<coins>~o=<order>~t=..~x=..~p=<sku>": the order is kept, its coins pending. */
	static Reply recordPurchase(Request request) {
		String plain = decrypt(request.get("e"), KEY_TEXT, IV_TEXT);
		if (plain == null) return Reply.error("The request can't be read.");
		Map<String, String> f = fields(plain);
		if (signedIn(f.getOrDefault("u", ""), f.getOrDefault("k", "")) == null) return Reply.error("Session expired");
		long coins;
		try {
			coins = Long.parseLong(f.getOrDefault("n", ""));
		} catch (NumberFormatException e) {
			return Reply.error("No coins named.");
		}
		String orderId = f.getOrDefault("o", "");
		if (orderId.isEmpty()) return Reply.error("No order named.");
		synchronized (Coins.class) {
			Order known = orders.get(orderId);
			if (known != null && !known.userId.equals(f.get("u"))) return Reply.error("The order belongs to another account.");
			if (known == null) {
				Order o = new Order();
				o.userId = f.get("u");
				o.orderId = orderId;
				o.sku = f.getOrDefault("p", "");
				o.coins = coins;
				orders.put(orderId, o);
				purse(o.userId).pending += coins;
			}
		}
		return Reply.text("p1:ok:" + encode(orderId));
	}

	/** "u=..~k=..~o=<order>": the order's coins become available once: "p2:<balance>:<order>". */
	static Reply activatePurchase(Request request) {
		String plain = decrypt(request.get("e"), KEY_TEXT, IV_TEXT);
		if (plain == null) return Reply.error("The request can't be read.");
		Map<String, String> f = fields(plain);
		if (signedIn(f.getOrDefault("u", ""), f.getOrDefault("k", "")) == null) return Reply.error("Session expired");
		synchronized (Coins.class) {
			Order o = orders.get(f.getOrDefault("o", ""));
			if (o == null || !o.userId.equals(f.get("u"))) return Reply.error("No such order.");
			Purse p = purse(o.userId);
			if (!o.active) {
				o.active = true;
				p.pending -= o.coins;
				p.coins += o.coins;
			}
			return Reply.text("p2:" + p.coins + ":" + encode(o.orderId));
		}
	}

	/** "u=..~k=..~p=<price>~i=<posting>~c=<center>": a paid top-post: "s:<balance>:ok". */
	static Reply spendRequest(Request request) {
		String plain = decrypt(request.get("e"), KEY_TEXT, IV_TEXT);
		if (plain == null) return Reply.error("The request can't be read.");
		Map<String, String> f = fields(plain);
		if (signedIn(f.getOrDefault("u", ""), f.getOrDefault("k", "")) == null) return Reply.error("Session expired");
		long price;
		try {
			price = Long.parseLong(f.getOrDefault("p", ""));
		} catch (NumberFormatException e) {
			return Reply.error("No price named.");
		}
		long left = spend(f.get("u"), price);
		if (left < 0) return Reply.error("Insufficient balance");
		return Reply.text("s:" + left + ":ok");
	}

	/** "from~key~to~coins~reference~posting~1": a gift of coins: "transfer:ok:<balance>". */
	static Reply transferRequest(Request request) {
		String plain = decrypt(request.get("e"), KEY_TEXT, IV_TEXT);
		if (plain == null) return Reply.error("The request can't be read.");
		String[] f = plain.split("~", -1);
		if (f.length < 4 || signedIn(f[0], f[1]) == null) return Reply.error("Session expired");
		if (Accounts.byId(f[2]) == null) return Reply.error("No such user.");
		long coins;
		try {
			coins = Long.parseLong(f[3]);
		} catch (NumberFormatException e) {
			return Reply.error("No amount named.");
		}
		if (coins <= 0) return Reply.error("No amount named.");
		long left = transfer(f[0], f[2], coins);
		if (left < 0) return Reply.error("Insufficient balance");
		return Reply.text("transfer:ok:" + left);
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
