/*
 * Part of the stand-in server (see Server): the app's messaging server. It keeps the conversations
 * between users and their messages (/m.x stores a message, which then shows in both sides' inbox
 * and chat), each user's archived conversations, and the photos sent in chats (uploaded to
 * /i/msg_pu.x, served from /mp/<name>.jpg). Whom a user blocks is the account server's (Accounts,
 * /a/b.x): a user who has blocked another neither sees nor gets that user's messages.
 *
 * It starts from stubs/server/data/messages.txt. Formats, as the app sends and parses them:
 * - /msg/msg.x (u, k, a=rc): one row per conversation of the user, its fields joined by "#_=#",
 *   rows by "\n", then ":done:". Fields: 0 conversation id (12 characters), 1 and 2 the two user
 *   ids, 3 when it started, 4 its last message's time, 5 and 6 when each user last read it, 7 the
 *   last message's sender, 8 the number of messages, 9 the listing id, 10 the listing title, 11 to
 *   13 the first user's name, location and GPS flag, 14 to 16 the same for the second user.
 * - /msg/arc.x: a=2 (u) lists the user's archived conversation ids, one a line, then ":done:";
 *   a=1 / a=0 (c, u) archives / restores a conversation for that user.
 * - /msg/cnv.x (u, k, o, c, a=r, s=skip): a page of a conversation's messages, newest first,
 *   skipping the s newest: lines "from#_=#to#_=#seconds#_=#text", a line
 *   "N_MESSAGES:<n>::TOTAL_MESSAGES:<total>", then ":done:".
 * - /m.x (p): the URL-encoded record "c:..#_=#u:..#_=#k:..#_=#o:..#_=#t:..#_=#p:..#_=#r:..#_=#y:..
 *   #_=#m:..#_=#i:..#_=#e:..#_=#n:.." (m and n URL-encoded once more). An empty c starts or
 *   continues the conversation of the two users about the listing that r links to
 *   (https://host/l/<id>/). Replies "result:ok" or "error:<message>".
 * - /i/msg_pu.x (image "data:image/jpeg;base64,...", id): stores the photo, replies
 *   "result:<name>"; the app then sends "#mms:<host>::<id>.<name>" and reads the photo back from
 *   /mp/<id>.<name>.jpg. Both take HTTPS only, as the photos are private.
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Messages {

	static final String FIELD = "#_=#";
	static final int PAGE = 20;

	public static class Message {
		public final String from, to, text;
		public final long seconds;

		Message(String from, String to, long seconds, String text) {
			this.from = from;
			this.to = to;
			this.seconds = seconds;
			this.text = text;
		}
	}

	public static class Conversation {
		public String id, userA, userB, listingId = "", listingTitle = "";
		public long started, seenA, seenB;
		public final List<Message> messages = new ArrayList<>();

		boolean has(String userId) {
			return userA.equals(userId) || userB.equals(userId);
		}

		long lastTime() {
			return messages.isEmpty() ? started : messages.get(messages.size() - 1).seconds;
		}
	}

	static final Map<String, Conversation> conversations = new LinkedHashMap<>();
	/** user id -> ids of the conversations that user archived */
	static final Map<String, Set<String>> archived = new ConcurrentHashMap<>();
	static final Map<String, byte[]> photos = new ConcurrentHashMap<>();
	private static final AtomicLong nextId = new AtomicLong(100000001001L);
	private static final AtomicLong nextPhoto = new AtomicLong(1);

	static void register() {
		long now = now();
		for (String line : Data.lines("messages.txt")) {
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "conversation": {
					Conversation c = new Conversation();
					c.id = f[1];
					c.userA = f[2];
					c.userB = f[3];
					c.listingId = f[4];
					c.listingTitle = f[5];
					c.started = now - Long.parseLong(f[6]);
					c.seenA = c.seenB = c.started;
					conversations.put(c.id, c);
					break;
				}
				case "message": {
					Conversation c = conversations.get(f[1]);
					String to = c.userA.equals(f[2]) ? c.userB : c.userA;
					long at = now - Long.parseLong(f[3]);
					c.messages.add(new Message(f[2], to, at, f[4]));
					if (c.userA.equals(f[2])) c.seenA = at;
					else c.seenB = at;
					break;
				}
				case "archived":
					setOf(archived, f[2]).add(f[1]);
					break;
			}
		}
		Server.route("/msg/msg.x", Messages::inbox);
		Server.route("/msg/arc.x", Messages::archive);
		Server.route("/msg/cnv.x", Messages::conversation);
		Server.route("/m.x", Messages::send);
		Server.route("/i/msg_pu.x", Messages::uploadPhoto);
		Server.route("/mp/*", Messages::photo);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Set<String> setOf(Map<String, Set<String>> map, String userId) {
		return map.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
	}

	/** True when either user has blocked the other. */
	static boolean blockedBetween(Accounts.Account a, Accounts.Account b) {
		return a.blocked.contains(b.userId) || b.blocked.contains(a.userId);
	}

	/** Text for one line of a reply: the app splits replies on line breaks. */
	static String oneLine(String text) {
		return text.replace("\r", " ").replace("\n", " ");
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static Reply inbox(Request request) {
		Accounts.Account me = Accounts.byKey(request);
		if (me == null) return Accounts.sessionExpired();
		StringBuilder sb = new StringBuilder();
		synchronized (conversations) {
			for (Conversation c : conversations.values()) {
				if (!c.has(me.userId) || c.messages.isEmpty()) continue;
				Accounts.Account a = Accounts.byId(c.userA), b = Accounts.byId(c.userB);
				Message last = c.messages.get(c.messages.size() - 1);
				String[] row = { c.id, c.userA, c.userB, "" + c.started, "" + c.lastTime(), "" + c.seenA, "" + c.seenB,
						last.from, "" + c.messages.size(), c.listingId, oneLine(c.listingTitle),
						a.fullName, a.location, "0", b.fullName, b.location, "0" };
				sb.append(String.join(FIELD, row)).append('\n');
			}
		}
		return Reply.text(sb.append(":done:").toString());
	}

	static Reply archive(Request request) {
		String userId = request.get("u").trim();
		if (Accounts.byId(userId) == null) return Reply.error("Unknown user.");
		String action = request.get("a");
		if (action.equals("2")) {
			StringBuilder sb = new StringBuilder();
			for (String id : setOf(archived, userId)) sb.append(id).append('\n');
			return Reply.text(sb.append(":done:").toString());
		}
		Conversation c;
		synchronized (conversations) {
			c = conversations.get(request.get("c").trim());
		}
		if (c == null || !c.has(userId)) return Reply.error("No such conversation.");
		if (action.equals("1")) setOf(archived, userId).add(c.id);
		else if (action.equals("0")) setOf(archived, userId).remove(c.id);
		else return Reply.error("Unknown action.");
		return Reply.text("result:ok");
	}

	static Reply conversation(Request request) {
		Accounts.Account me = Accounts.byKey(request);
		if (me == null) return Accounts.sessionExpired();
		List<Message> messages;
		synchronized (conversations) {
			Conversation c = conversations.get(request.get("c").trim());
			if (c == null || !c.has(me.userId) || !c.has(request.get("o").trim())) return Reply.error("No such conversation.");
			if (c.userA.equals(me.userId)) c.seenA = now();
			else c.seenB = now();
			messages = new ArrayList<>(c.messages);
		}
		int skip = (int) Math.max(0, request.number("s", 0));
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = messages.size() - 1 - skip; i >= 0 && n < PAGE; i--, n++) {
			Message m = messages.get(i);
			sb.append(String.join(FIELD, m.from, m.to, "" + m.seconds, oneLine(m.text))).append('\n');
		}
		sb.append("N_MESSAGES:").append(n).append("::TOTAL_MESSAGES:").append(messages.size()).append('\n');
		return Reply.text(sb.append(":done:").toString());
	}

	static Reply send(Request request) {
		Map<String, String> f = new LinkedHashMap<>();
		for (String entry : decode(request.get("p")).split(Pattern.quote(FIELD))) {
			int colon = entry.indexOf(':');
			if (colon > 0) f.put(entry.substring(0, colon), entry.substring(colon + 1));
		}
		Accounts.Account me = Accounts.byId(f.getOrDefault("u", ""));
		if (me == null || !me.key.equals(f.getOrDefault("k", ""))) return Accounts.sessionExpired();
		Accounts.Account other = Accounts.byId(f.getOrDefault("o", ""));
		if (other == null || other.userId.equals(me.userId)) return Reply.error("Unknown recipient.");
		String text = decode(f.getOrDefault("m", "")).trim();
		if (text.isEmpty() && f.getOrDefault("i", "").isEmpty()) return Reply.error("The message is empty.");
		if (blockedBetween(me, other)) return Reply.error("This user can't be contacted.");
		String listingId = "";
		Matcher link = Pattern.compile("/l/([^/]+)/").matcher(f.getOrDefault("r", ""));
		if (link.find()) listingId = link.group(1);
		long now = now();
		synchronized (conversations) {
			Conversation c = conversations.get(f.getOrDefault("c", ""));
			if (c == null) {
				for (Conversation known : conversations.values()) {
					if (known.has(me.userId) && known.has(other.userId) && known.listingId.equals(listingId)) c = known;
				}
			}
			if (c == null) {
				c = new Conversation();
				c.id = "" + nextId.getAndIncrement();
				c.userA = me.userId;
				c.userB = other.userId;
				c.listingId = listingId;
				c.started = now;
				conversations.put(c.id, c);
			}
			if (!c.has(me.userId) || !c.has(other.userId)) return Reply.error("No such conversation.");
			if (c.listingTitle.isEmpty() && !f.getOrDefault("p", "").isEmpty()) c.listingTitle = f.get("p");
			c.messages.add(new Message(me.userId, other.userId, now, text));
			if (c.userA.equals(me.userId)) c.seenA = now;
			else c.seenB = now;
		}
		return Reply.text("result:ok");
	}

	static Reply uploadPhoto(Request request) {
		if (!request.secure) return Reply.status(403);
		String image = request.get("image");
		String id = request.get("id").trim();
		int comma = image.indexOf(',');
		if (!image.startsWith("data:image/jpeg;base64,") || !id.matches("[a-z0-9]+")) return Reply.error("No photo.");
		byte[] jpeg;
		try {
			jpeg = Base64.getMimeDecoder().decode(image.substring(comma + 1));
		} catch (IllegalArgumentException e) {
			return Reply.error("No photo.");
		}
		if (jpeg.length < 3 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) return Reply.error("Not a JPEG photo.");
		String name = now() + "-" + nextPhoto.getAndIncrement();
		photos.put(id + "." + name, jpeg);
		return Reply.text("result:" + name);
	}

	static Reply photo(Request request) {
		if (!request.secure) return Reply.status(403);
		String name = request.path.substring("/mp/".length());
		byte[] jpeg = name.endsWith(".jpg") ? photos.get(name.substring(0, name.length() - 4)) : null;
		return jpeg == null ? Reply.status(404) : Reply.bytes(jpeg, "image/jpeg");
	}
}
