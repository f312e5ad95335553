/*
 * Part of the stand-in server (see Server): questions about a listing and its poster's answers
 * (Questions_cPro), at https://s<center>.listings.example/l/q.x. Names, questions and answers
 * stay URL-encoded as the app sends them; the app decodes them.
 */
package standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Questions {

	public static class Question {
		public int id;
		public String postingId, askerId, name, text, posterId, answer = "";
		public long asked, answered;

		/** The "::" record that the app reads: asker, name, question, ip, time, id, poster, answer, answer time. */
		String record() {
			return askerId + "::" + name + "::" + text + "::1.1.1.1::" + asked + "::" + id + "::" + posterId + "::" + answer + "::"
					+ (answered > 0 ? answered : "");
		}
	}

	public static final List<Question> questions = new java.util.concurrent.CopyOnWriteArrayList<>();
	static int nextId = 1;

	static void register() {
		// posting id | asker id | asker name | question | poster id | asked (epoch seconds) | answer | answered
		for (String line : Data.lines("questions.txt")) {
			String[] f = line.split("\\|", -1);
			Question q = new Question();
			q.id = nextId++;
			q.postingId = f[0];
			q.askerId = f[1];
			q.name = encode(f[2]);
			q.text = encode(f[3]);
			q.posterId = f[4];
			q.asked = Long.parseLong(f[5]);
			q.answer = encode(f[6]);
			q.answered = f[7].isEmpty() ? 0 : Long.parseLong(f[7]);
			questions.add(q);
		}
		Server.route("/l/q.x", Questions::handle);
	}

	static synchronized Reply handle(Request request) {
		String action = request.get("a");
		if (action.startsWith("r:")) return read(request.get("p"));
		Accounts.Account account = Accounts.byKey(request);
		if (account == null) return Reply.error("Please sign in again.");
		if (action.startsWith("q:")) return ask(request, account, action.substring(2));
		if (action.startsWith("a:")) return answer(request, account, action.substring(2));
		return Reply.error("Unknown request.");
	}

	/** The posting's questions, one record a line. */
	static Reply read(String postingId) {
		StringBuilder sb = new StringBuilder();
		for (Question q : questions) {
			if (q.postingId.equals(postingId)) sb.append(q.record()).append('\n');
		}
		return Reply.text(sb.toString());
	}

	static Reply ask(Request request, Accounts.Account account, String text) {
		if (Request.decode(text).trim().isEmpty()) return Reply.error("Please type a question.");
		if (account.userId.equals(request.get("o"))) return Reply.error("This is your own listing.");
		Question q = new Question();
		q.id = nextId++;
		q.postingId = request.get("p");
		q.askerId = account.userId;
		q.name = request.get("n");
		q.text = text;
		q.posterId = request.get("o");
		q.asked = System.currentTimeMillis() / 1000;
		questions.add(q);
		return Reply.text("result:ok");
	}

	static Reply answer(Request request, Accounts.Account account, String text) {
		Question q = null;
		for (Question each : questions) {
			if (String.valueOf(each.id).equals(request.get("q")) && each.postingId.equals(request.get("p"))) q = each;
		}
		if (q == null) return Reply.error("This question is no longer there.");
		if (!q.posterId.equals(account.userId)) return Reply.error("Only the poster can answer this question.");
		if (Request.decode(text).trim().isEmpty()) return Reply.error("Please type an answer.");
		q.answer = text;
		q.answered = System.currentTimeMillis() / 1000;
		return Reply.text("result:ok");
	}

	/** Text as the app sends it: URL-encoded (AppUtils.encodeField). */
	static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
