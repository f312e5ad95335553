/*
 * Part of the stand-in server (see Server): the stories server. It keeps the users' stories, their
 * photos, comments and likes, who follows whom, reports of stories and when a user last looked
 * at a followed user's page, and answers the app's /st/ requests in the app's formats (see
 * AppUtils.parseStoryList): a story record is "key=::=value" entries joined by "~=#:~", story
 * lists join records with "||", a comment is "id:userId:seconds:name:text" with name and text
 * URL-encoded. Seeded from data/stories.txt. A user's page also lists the user's listings, from the
 * listings store (Listings).
 *
 * Liking (/st/al.x), following (/st/nf.x), posting a story (/st/us.x) and replying (/st/urs.x)
 * carry their fields only inside the app's AES payload "e", whose key the app hides; this server
 * has no such key, so it can't read them and answers with an error.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class Stories {

	public static class Comment {
		public int id;
		public String userId, text;
		public long time;
	}

	public static class Story {
		public String id, userId, text;
		/** The image server named in the story's photo id; "" for the host the app asked. */
		public String photoHost = "";
		public long time;
		public boolean inDating;
		public int views;
		public final Set<String> likes = new LinkedHashSet<>();
		public final List<Comment> comments = new ArrayList<>();
	}

	private static final Object lock = new Object();
	public static final Map<String, Story> stories = new LinkedHashMap<>();
	/** Story photos by story id, uploaded before (or without) their story. */
	public static final Map<String, byte[]> photos = new LinkedHashMap<>();
	/** Whom each user follows, by user id. */
	public static final Map<String, Set<String>> following = new LinkedHashMap<>();
	/** Who reported each story, by story id. */
	public static final Map<String, Set<String>> reports = new LinkedHashMap<>();
	/** When each user last looked at a followed user's page, in seconds: user, followed user. */
	public static final Map<String, Map<String, Long>> lastChecks = new LinkedHashMap<>();
	private static int lastCommentId = 0;

	static void register() {
		load();
		Server.route("/st/ls.x", Stories::list);
		Server.route("/st/rs.x", Stories::myStories);
		Server.route("/st/ds.x", Stories::delete);
		Server.route("/st/user_s.x", Stories::userStories);
		Server.route("/st/lc.x", Stories::comments);
		Server.route("/st/fs.x", Stories::report);
		Server.route("/st/rf.x", Stories::following);
		Server.route("/st/flrs.x", Stories::followers);
		Server.route("/st/ulist_details.x", Stories::userDetails);
		Server.route("/st/slc.x", Stories::lastCheck);
		Server.route("/st/uq.x", Stories::unique);
		Server.route("/st/si.x", Stories::uploadPhoto);
		Server.route("/st/di.x", Stories::deletePhoto);
		Server.route("/si/*", Stories::photo);
		Server.route("/a/ut.x", Stories::userListings);
		// the profile photo on a user's page and in follower lists: the account server's photo
		Server.route("/fx/*", Accounts::photo);
		for (String path : new String[] { "/st/al.x", "/st/nf.x", "/st/us.x", "/st/urs.x" }) {
			Server.route(path, Reply::sealed);
		}
	}

	/**
	 * data/stories.txt: "story|id|user id|seconds ago|in dating (0/1)|photo colour (#rrggbb or -)|
	 * views|text", "comment|story id|user id|seconds ago|text", "comments|story id|count|user ids
	 * (comma-separated, taking turns)|text with {n} for the comment's number" (a run of comments a
	 * minute apart), "like|story id|user id", "follow|user id|followed user id".
	 */
	private static void load() {
		long now = now();
		for (String line : Data.lines("stories.txt")) {
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "story": {
					Story s = new Story();
					s.id = f[1];
					s.userId = f[2];
					s.time = now - Long.parseLong(f[3]);
					s.inDating = f[4].equals("1");
					if (!f[5].equals("-")) photos.put(s.id, jpeg(Color.decode(f[5])));
					s.views = Integer.parseInt(f[6]);
					s.text = f[7];
					stories.put(s.id, s);
					break;
				}
				case "comment":
					addComment(stories.get(f[1]), f[2], now - Long.parseLong(f[3]), f[4]);
					break;
				case "comments": {
					Story s = stories.get(f[1]);
					int count = Integer.parseInt(f[2]);
					String[] users = f[3].split(",");
					for (int n = 1; n <= count; n++) {
						addComment(s, users[(n - 1) % users.length], s.time + 60L * n, f[4].replace("{n}", "" + n));
					}
					break;
				}
				case "like":
					stories.get(f[1]).likes.add(f[2]);
					break;
				case "follow":
					following.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(f[2]);
					break;
			}
		}
	}

	private static void addComment(Story s, String userId, long time, String text) {
		Comment c = new Comment();
		c.id = ++lastCommentId;
		c.userId = userId;
		c.time = time;
		c.text = text;
		s.comments.add(c);
	}

	/** A small one-colour JPEG, the photo of a seeded story. */
	private static byte[] jpeg(Color color) {
		try {
			BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 320, 240);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException("can't make a story photo", e);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String encode(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	static String firstName(Accounts.Account a) {
		return a == null ? "Anonymous" : a.fullName.trim().split(" ")[0];
	}

	private static Set<String> followingOf(String userId) {
		Set<String> ids = following.get(userId);
		return ids == null ? Set.of() : ids;
	}

	private static List<String> followersOf(String userId) {
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, Set<String>> e : following.entrySet()) {
			if (e.getValue().contains(userId)) ids.add(e.getKey());
		}
		return ids;
	}

	/** ":id:id:", or ":" for none, as the app keeps its following list. */
	private static String idList(Iterable<String> ids) {
		StringBuilder sb = new StringBuilder(":");
		for (String id : ids) sb.append(id).append(':');
		return sb.toString();
	}

	static String comment(Comment c) {
		return c.id + ":" + c.userId + ":" + c.time + ":" + encode(firstName(Accounts.byId(c.userId))) + ":" + encode(c.text);
	}

	/** One story record, with at most maxComments of its latest comments. */
	static String record(Story s, int maxComments, String host) {
		List<String> latest = new ArrayList<>();
		for (int i = Math.max(0, s.comments.size() - maxComments); i < s.comments.size(); i++) latest.add(comment(s.comments.get(i)));
		Map<String, String> f = new LinkedHashMap<>();
		f.put("story_id", s.id);
		f.put("user_id", s.userId);
		f.put("full_name", encode(firstName(Accounts.byId(s.userId))));
		f.put("story_text", encode(s.text));
		f.put("photo_id", photos.containsKey(s.id) ? "1:" + (s.photoHost.isEmpty() ? host : s.photoHost) : "");
		f.put("timestamp", "" + s.time);
		f.put("in_dating", s.inDating ? "1" : "0");
		f.put("n_likes", "" + s.likes.size());
		f.put("n_views", "" + s.views);
		f.put("n_followers", "" + followersOf(s.userId).size());
		f.put("n_comments", "" + s.comments.size());
		f.put("combined_comments", String.join("##", latest));
		List<String> entries = new ArrayList<>();
		for (Map.Entry<String, String> e : f.entrySet()) entries.add(e.getKey() + "=::=" + e.getValue());
		return String.join("~=#:~", entries);
	}

	private static String storyList(List<Story> list, int maxComments, String host) {
		list.sort(Comparator.comparingLong((Story s) -> s.time).reversed());
		List<String> records = new ArrayList<>();
		for (Story s : list) records.add(record(s, maxComments, host));
		return "stories:" + String.join("||", records);
	}

	private static int maxComments(Request r) {
		return (int) Math.max(0, Math.min(100, r.number("max_comments", 2)));
	}

	/** The account of u whose session is s, or null (an unknown or expired session). */
	private static Accounts.Account session(Request r) {
		Accounts.Account a = Accounts.bySession(r.get("s"));
		return a != null && a.userId.equals(r.get("u").trim()) ? a : null;
	}

	/** The feed: f, n (a page, newest first); in_dating=1 keeps the stories posted in dating. */
	static Reply list(Request r) {
		synchronized (lock) {
			List<Story> all = new ArrayList<>();
			for (Story s : stories.values()) {
				if (s.inDating || !r.get("in_dating").equals("1")) all.add(s);
			}
			all.sort(Comparator.comparingLong((Story s) -> s.time).reversed());
			int from = (int) Math.max(0, r.number("f", 0));
			int count = (int) Math.max(0, Math.min(100, r.number("n", 100)));
			List<Story> page = new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + count, all.size())));
			return Reply.text(storyList(page, maxComments(r), r.host));
		}
	}

	/** The signed-in user's own stories (u, s). */
	static Reply myStories(Request r) {
		synchronized (lock) {
			Accounts.Account a = session(r);
			if (a == null) return Reply.error("Session expired. Please sign in again.");
			List<Story> mine = new ArrayList<>();
			for (Story s : stories.values()) {
				if (s.userId.equals(a.userId)) mine.add(s);
			}
			return Reply.text(storyList(mine, maxComments(r), r.host));
		}
	}

	/** Deletes one of the signed-in user's stories (u, s, i), with its photo. */
	static Reply delete(Request r) {
		synchronized (lock) {
			Accounts.Account a = session(r);
			if (a == null) return Reply.error("Session expired. Please sign in again.");
			Story s = stories.get(r.get("i"));
			if (s == null || !s.userId.equals(a.userId)) return Reply.error("No such story.");
			stories.remove(s.id);
			photos.remove(s.id);
			reports.remove(s.id);
			return Reply.text("result:ok");
		}
	}

	/** A user's page (u): all their stories, and how many follow them and whom they follow. */
	static Reply userStories(Request r) {
		synchronized (lock) {
			String userId = r.get("u").trim();
			if (Accounts.byId(userId) == null) return Reply.error("No such user.");
			List<Story> theirs = new ArrayList<>();
			for (Story s : stories.values()) {
				if (s.userId.equals(userId)) theirs.add(s);
			}
			return Reply.text(storyList(theirs, maxComments(r), r.host) + "\nn_followers:" + followersOf(userId).size()
					+ "\nn_following:" + followingOf(userId).size());
		}
	}

	/** A page of a story's comments (s, f, n), oldest first, joined by "##". */
	static Reply comments(Request r) {
		synchronized (lock) {
			Story s = stories.get(r.get("s"));
			if (s == null) return Reply.error("No such story.");
			int from = (int) Math.max(0, r.number("f", 0));
			int count = (int) Math.max(0, Math.min(100, r.number("n", 100)));
			List<String> page = new ArrayList<>();
			for (int i = from; i < s.comments.size() && i < from + count; i++) page.add(comment(s.comments.get(i)));
			return Reply.text("comments:" + String.join("##", page));
		}
	}

	/** u reports story s as inappropriate. */
	static Reply report(Request r) {
		synchronized (lock) {
			if (Accounts.byId(r.get("u")) == null) return Reply.error("Please sign in.");
			if (!stories.containsKey(r.get("s"))) return Reply.error("No such story.");
			reports.computeIfAbsent(r.get("s"), k -> new LinkedHashSet<>()).add(r.get("u").trim());
			return Reply.text("result:ok");
		}
	}

	/** Whom u follows. */
	static Reply following(Request r) {
		synchronized (lock) {
			return Reply.text("following:" + idList(followingOf(r.get("u").trim())));
		}
	}

	/** Who follows u. */
	static Reply followers(Request r) {
		synchronized (lock) {
			return Reply.text("followers:" + idList(followersOf(r.get("u").trim())));
		}
	}

	/** For each user of l ("id:id"), a line "info:id:#followers:#following:#name:#location". */
	static Reply userDetails(Request r) {
		synchronized (lock) {
			List<String> lines = new ArrayList<>();
			for (String id : r.get("l").split(":")) {
				Accounts.Account a = id.isEmpty() ? null : Accounts.byId(id);
				if (a == null) continue;
				lines.add("info:" + a.userId + ":#" + followersOf(a.userId).size() + ":#" + followingOf(a.userId).size() + ":#"
						+ encode(a.fullName) + ":#" + encode(a.location));
			}
			return Reply.text(String.join("\n", lines));
		}
	}

	/** u has looked at the page of f, whom u follows. */
	static Reply lastCheck(Request r) {
		synchronized (lock) {
			if (Accounts.byId(r.get("u")) == null || Accounts.byId(r.get("f")) == null) return Reply.error("No such user.");
			lastChecks.computeIfAbsent(r.get("u").trim(), k -> new TreeMap<>()).put(r.get("f").trim(), now());
			return Reply.text("result:ok");
		}
	}

	/** unique:1 when no story and no photo has story_id yet. */
	static Reply unique(Request r) {
		synchronized (lock) {
			String id = r.get("story_id");
			return Reply.text("unique:" + (id.isEmpty() || stories.containsKey(id) || photos.containsKey(id) ? 0 : 1));
		}
	}

	/** The photo of a story to come (story_id, image: a "data:image/jpeg;base64," URI). */
	static Reply uploadPhoto(Request r) {
		String id = r.get("story_id"), image = r.get("image");
		int comma = image.indexOf(',');
		if (id.isEmpty() || !image.startsWith("data:image/") || comma < 0) return Reply.error("No image.");
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(image.substring(comma + 1));
		} catch (IllegalArgumentException e) {
			return Reply.error("No image.");
		}
		if (data.length == 0) return Reply.error("No image.");
		synchronized (lock) {
			if (stories.containsKey(id)) return Reply.error("This story has its photo.");
			photos.put(id, data);
		}
		return Reply.text("result:ok");
	}

	/** Drops the photo of a story that was not posted (story_id). */
	static Reply deletePhoto(Request r) {
		synchronized (lock) {
			String id = r.get("story_id");
			if (stories.containsKey(id)) return Reply.error("The story is posted.");
			photos.remove(id);
			return Reply.text("result:ok");
		}
	}

	/** GET /si/<story id>/f/<n>: a story's photo. */
	static Reply photo(Request r) {
		String[] parts = r.path.split("/");
		synchronized (lock) {
			byte[] data = parts.length > 2 ? photos.get(parts[2]) : null;
			return data == null ? Reply.status(404) : Reply.bytes(data, "image/jpeg");
		}
	}

	/**
	 * GET /a/ut.x?u=: a user's active listings, newest first, one record per line ("key":"value"
	 * pairs, as listing.Listing reads them), then "location:" and the user's place. The page
	 * decodes a listing's title and text once more after Listing has, so they go URL-encoded twice.
	 */
	static Reply userListings(Request r) {
		Accounts.Account a = Accounts.byId(r.get("u"));
		if (a == null) return Reply.error("No such user.");
		List<Listings.Listing> theirs = new ArrayList<>();
		for (Listings.Listing l : Listings.all()) {
			if (l.userId.equals(a.userId)) theirs.add(l);
		}
		theirs.sort(Comparator.comparingLong((Listings.Listing l) -> l.updated).reversed());
		StringBuilder sb = new StringBuilder();
		for (Listings.Listing l : theirs) {
			Map<String, String> f = new LinkedHashMap<>();
			f.put("posting_id", l.postingId);
			f.put("title", encode(encode(l.title)));
			f.put("text", encode(encode(l.text)));
			f.put("price", l.price);
			f.put("location", encode(l.location));
			f.put("updated", "" + l.updated);
			f.put("photo_info", l.photos.size() + ":" + r.host);
			f.put("categ", l.category + "::" + l.subcategory);
			f.put("latitude", "" + l.latitude);
			f.put("longitude", "" + l.longitude);
			f.put("user_id", l.userId);
			f.put("full_name", encode(l.fullName));
			List<String> pairs = new ArrayList<>();
			for (Map.Entry<String, String> e : f.entrySet()) pairs.add("\"" + e.getKey() + "\":\"" + e.getValue() + "\"");
			sb.append(String.join(",", pairs)).append('\n');
		}
		return Reply.text(sb + "location:" + encode(a.location));
	}
}
