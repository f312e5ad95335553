/*
 * Part of the stand-in server (see Server): what a handler answers.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Reply {
	public final int status;
	public final String type;
	public final byte[] body;

	private Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	public static Reply text(String text) {
		return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(byte[] body, String type) {
		return new Reply(200, type, body);
	}

	public static Reply status(int status) {
		return new Reply(status, "text/plain", new byte[0]);
	}

	/** Entries "key:value" joined by "#_$^", as AppUtils.parseResponse reads them. */
	public static Reply fields(Map<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			if (sb.length() > 0) sb.append("#_$^");
			sb.append(e.getKey()).append(':').append(e.getValue());
		}
		return text(sb.toString());
	}

	public static Reply error(String message) {
		return text("error:" + message);
	}

	/** A request whose fields are inside the app's AES payload, which this server can't decrypt. */
	static Reply sealed(Request r) {
		return error("The request could not be read.");
	}
}
