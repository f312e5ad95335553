/*
 * Sends one blocking HTTP request and returns the body as a string, or a string starting with
 * "error:" instead of throwing. sendRequest refuses to run on the main thread. For POST only, it
 * writes the params as a form-encoded body built by encodeParams. It reads the reply only on
 * status 200, so any other status yields an empty string.
 */
package talmelia.pro.library.account;

import android.os.Looper;

import talmelia.pro.library.commons.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {
	/**
	 * Joins entries as key=value pairs separated by "&", with each side URL-encoded in UTF-8. Pair
	 * order follows the HashMap's iteration order, and an empty map gives "". Example: {q: "a b"}
	 * gives "q=a+b".
	 */
	public static String encodeParams(HashMap<String,String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (first) { first = false; }
			else { result.append("&"); }
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	public static String sendRequest(String method, String targetUrl, HashMap<String,String> params, boolean sendAgent) {
		// Returns a marker instead of doing network I/O on the main thread, where Android throws
		// NetworkOnMainThreadException.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			return "error:UIThread";
		}
		String response;
		try {
			URL url = new URL(targetUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(120000);
			connection.setConnectTimeout(30000);
			connection.setRequestMethod(method);
			connection.setDoInput(true);
			// Only POST sends a body, so for GET or any other method the params are never
			// transmitted.
			connection.setDoOutput(method.equals("POST"));
			connection.setInstanceFollowRedirects(true);
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			if (sendAgent) {
				connection.setRequestProperty("User-Agent", AppUtils.userAgent);
			}

			if (method.equals("POST")) {
				OutputStream outputStream = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				try {
					writer.write(encodeParams(params));
					writer.flush();
				} finally {
					writer.close();
					outputStream.close();
				}
			}
			int responseCode = connection.getResponseCode();
			response = "";
			// A non-200 status leaves the response as "", so an empty 200 body and a failed status
			// look alike to the caller.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						// Each line gets a trailing newline, so a non-empty body always ends with
						// "\n" even if the server's did not.
						response += (line+"\n");
					}
				} finally {
					reader.close();
				}
			}
			connection.disconnect();
		}
		catch (Exception ex) {
			// A bad URL, a timeout or an I/O error becomes "error:" plus the exception text, which
			// shares its prefix with the main-thread marker.
			response = "error:"+ex.toString();
		}
		return response;
	}
}
