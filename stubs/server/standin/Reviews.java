/*
 * Part of the stand-in server (see Server): reviews of posters (Reviews_cPro) at /a/r.x, a
 * listing's average review score at https://s<center>.shop.example/l/ul.x. Names and review
 * texts stay URL-encoded as the app sends them; the app decodes them.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Reviews {

	public static class Review {
		public String posterId, reviewerId, name, content;
		public int score;
		public long time;

		/** The "::" record that the app reads: reviewer, name, score, text, ip, time. */
		String record() {
			return reviewerId + "::" + name + "::" + score + "::" + content + "::1.1.1.1::" + time;
		}
	}

	public static final List<Review> reviews = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** A listing's average score and number of reviews, as its poster's reviewers last sent them. */
	public static final Map<String, String> listingScores = new java.util.concurrent.ConcurrentHashMap<>();

	static void register() {
		// poster id | reviewer id | reviewer name | score | review | time (epoch seconds)
		for (String line : Data.lines("reviews.txt")) {
			String[] f = line.split("\\|", -1);
			Review r = new Review();
			r.posterId = f[0];
			r.reviewerId = f[1];
			r.name = encode(f[2]);
			r.score = Integer.parseInt(f[3]);
			r.content = encode(f[4]);
			r.time = Long.parseLong(f[5]);
			reviews.add(r);
		}
		Server.route("/a/r.x", Reviews::handle);
		Server.route("/l/ul.x", Reviews::listingScore);
	}

	static synchronized Reply handle(Request request) {
		String action = request.get("a");
		if (action.startsWith("r:")) return read(request.get("o"));
		if (!action.startsWith("x:")) return Reply.error("Unknown request.");
		Accounts.Account account = Accounts.byKey(request);
		if (account == null) return Reply.error("Please sign in again.");
		// "x:s:<score>=_#t:<text>"
		int score = -1;
		String content = "";
		for (String field : action.substring(2).split("=_#")) {
			if (field.startsWith("s:")) score = parse(field.substring(2));
			if (field.startsWith("t:")) content = field.substring(2);
		}
		if (score < 1 || score > 5) return Reply.error("Please rate the poster from 1 to 5 stars.");
		String posterId = request.get("o");
		if (Accounts.byId(posterId) == null) return Reply.error("This poster is no longer here.");
		if (posterId.equals(account.userId)) return Reply.error("You can't review yourself.");
		Review review = null;
		for (Review r : reviews) {
			if (r.posterId.equals(posterId) && r.reviewerId.equals(account.userId)) review = r;
		}
		if (review == null) {
			review = new Review();
			review.posterId = posterId;
			review.reviewerId = account.userId;
			reviews.add(review);
		}
		review.name = request.get("n");
		review.score = score;
		review.content = content;
		review.time = System.currentTimeMillis() / 1000;
		return Reply.text("result:ok");
	}

	/** The poster's reviews, one record a line. */
	static Reply read(String posterId) {
		StringBuilder sb = new StringBuilder();
		for (Review r : reviews) {
			if (r.posterId.equals(posterId)) sb.append(r.record()).append('\n');
		}
		return Reply.text(sb.toString());
	}

	static synchronized Reply listingScore(Request request) {
		if (Accounts.byKey(request) == null) return Reply.error("Please sign in again.");
		listingScores.put(request.get("p"), request.get("s") + ":" + request.get("r"));
		return Reply.text("result:ok");
	}


	static int parse(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Text as the app sends it: URL-encoded (AppUtils.encodeField). */
	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
