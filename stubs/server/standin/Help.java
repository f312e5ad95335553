/*
 * Part of the stand-in server (see Server): the app's help site, whose FAQ page the app shows
 * (Faq, http://help-site.example/support).
 */
package standin;

import java.nio.charset.StandardCharsets;

public class Help {

	static void register() {
		Server.route("/support", Help::faq);
	}

	static Reply faq(Request request) {
		return Reply.bytes(String.join("\n", Data.lines("faq.html")).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}
}
