/*
 * Stand-in for the app's own servers and for the outside hosts that it names (see the README): one
 * small HTTP (port 80) and HTTPS (port 443) server on this machine that answers the app's requests
 * from its own state. Each area of the app has its handlers in its own class, registered below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Server {

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** Paths answered, exact or, when the key ends with "*", by prefix. */
	private static final Map<String, Handler> routes = new LinkedHashMap<>();
	private static boolean started;

	static {
		Accounts.register();
		Coins.register();
		Offers.register();
		Help.register();
		Messages.register();
		Stories.register();
		Listings.register();
		Postings.register();
		News.register();
		Questions.register();
		Reviews.register();
		Dating.register();
	}

	public static void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	/** Starts the server once per JVM; later calls return at once. */
	public static synchronized void start() {
		if (started) return;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(Integer.getInteger("standin.http.port", 80)), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(Integer.getInteger("standin.https.port", 443)), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			for (HttpServer server : new HttpServer[]{http, https}) {
				server.createContext("/", Server::serve);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "standin");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			started = true;
			warmUp(https.getAddress().getPort());
		} catch (Exception e) {
			throw new IllegalStateException("the stand-in server can't start", e);
		}
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, "standin".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * One request to itself over TLS, so that the JDK's TLS classes are set up before Robolectric
	 * puts its own security providers first (they break that set-up when it comes later).
	 */
	private static void warmUp(int port) throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("standin.truststore", "target/standin/trust.p12"))) {
			trust.load(in, "standin".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:" + port + "/").openConnection();
		connection.setSSLSocketFactory(context.getSocketFactory());
		connection.getResponseCode();
		connection.disconnect();
	}

	private static void serve(HttpExchange exchange) {
		Reply reply;
		try {
			Request request = new Request(exchange);
			Handler handler = find(request.path);
			reply = handler == null ? Reply.status(404) : handler.handle(request);
		} catch (Exception e) {
			reply = Reply.status(500);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", reply.type);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}

	private static Handler find(String path) {
		Handler handler = routes.get(path);
		if (handler != null) return handler;
		for (Map.Entry<String, Handler> route : routes.entrySet()) {
			String key = route.getKey();
			if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))) return route.getValue();
		}
		return null;
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in server on ports 80 and 443");
		Thread.currentThread().join();
	}
}
