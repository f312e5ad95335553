/*
 * Part of the stand-in server (see Server): one request, with its query and form fields.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request {
	public final String method;
	public final String path;
	public final String host;
	/** The address the request came from. */
	public final String address;
	/** Whether it came over HTTPS. */
	public final boolean secure;
	public final byte[] body;
	/** The query's and the form body's fields, the form's winning. */
	public final Map<String, String> fields = new HashMap<>();

	Request(HttpExchange exchange) throws Exception {
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getRawPath();
		String hostHeader = exchange.getRequestHeaders().getFirst("Host");
		host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "");
		address = exchange.getRemoteAddress().getAddress().getHostAddress();
		secure = exchange instanceof com.sun.net.httpserver.HttpsExchange;
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			body = out.toByteArray();
		}
		parse(exchange.getRequestURI().getRawQuery());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (method.equals("POST") && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
			parse(new String(body, StandardCharsets.UTF_8));
		}
	}

	private void parse(String encoded) {
		if (encoded == null || encoded.isEmpty()) return;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(decode(key), decode(value));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The field's value, or "" when the request has none. */
	public String get(String name) {
		String value = fields.get(name);
		return value == null ? "" : value;
	}

	public long number(String name, long fallback) {
		try {
			return Long.parseLong(get(name).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
