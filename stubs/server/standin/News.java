/*
 * Part of the stand-in server (see Server): the news feed (News, FullNewsView). The feed's items
 * come from stubs/server/data/news.txt; each has a picture, drawn here, and an article page.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class News {

	static class Item {
		String id, title, source, details;
		long published;
		Color color;
	}

	static final List<Item> items = new ArrayList<>();

	static void register() {
		// id | published (epoch seconds) | source | title | details (with literal \n for a new line) | picture colour
		for (String line : Data.lines("news.txt")) {
			String[] f = line.split("\\|");
			Item item = new Item();
			item.id = f[0];
			item.published = Long.parseLong(f[1]);
			item.source = f[2];
			item.title = f[3];
			item.details = f[4];
			item.color = Color.decode(f[5]);
			items.add(item);
		}
		Server.route("/nw/news.x", News::feed);
		Server.route("/nw/img/*", News::picture);
		Server.route("/nw/a/*", News::article);
	}

	static Item byId(String id) {
		for (Item item : items) {
			if (item.id.equals(id)) return item;
		}
		return null;
	}

	/**
	 * The feed, newest first: items joined by "==", each the lines "title:", "source:", "image:",
	 * "url:" and "details:" that News reads.
	 */
	static Reply feed(Request request) {
		List<Item> sorted = new ArrayList<>(items);
		sorted.sort((a, b) -> Long.compare(b.published, a.published));
		String base = "https://" + request.host;
		StringBuilder sb = new StringBuilder();
		for (Item item : sorted) {
			if (sb.length() > 0) sb.append("==\n");
			sb.append("title:").append(item.title).append('\n');
			sb.append("source:").append(item.source).append('\n');
			sb.append("image:").append(base).append("/nw/img/").append(item.id).append(".png\n");
			sb.append("url:").append(base).append("/nw/a/").append(item.id).append('\n');
			sb.append("details:").append(item.details).append('\n');
		}
		return Reply.text(sb.toString());
	}

	/** The item's picture: a 320 x 180 PNG in its colour with a lighter band. */
	static Reply picture(Request request) throws Exception {
		Item item = byId(request.path.replaceAll("^/nw/img/", "").replaceAll("\\.png$", ""));
		if (item == null) return Reply.status(404);
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(item.color);
		g.fillRect(0, 0, 320, 180);
		g.setColor(item.color.brighter());
		g.fillRect(0, 120, 320, 60);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return Reply.bytes(out.toByteArray(), "image/png");
	}

	/** The article page that FullNewsView shows. */
	static Reply article(Request request) {
		Item item = byId(request.path.replaceAll("^/nw/a/", ""));
		if (item == null) return Reply.status(404);
		String html = "<html><head><title>" + item.title + "</title></head><body><h1>" + item.title + "</h1><p><i>"
				+ item.source + "</i></p><p>" + item.details.replace("\\n", "<br>") + "</p></body></html>";
		return Reply.bytes(html.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
