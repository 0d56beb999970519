// Part of the replacement server (StubServer) for shortener.example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * shortener.example: u/yourls-api.php?action=shorturl&url=... hands out a short URL (one per long
 * URL, keywords counting up in base 36) and GET u/&lt;keyword&gt; redirects to the long URL.
 */
public class ShortenerHost implements HttpHandler {
	private static final String PREFIX = "http://shortener.example/u/";
	private static final Map<String, String> LONG_BY_KEYWORD = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> KEYWORD_BY_LONG = new ConcurrentHashMap<String, String>();

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/u/yourls-api.php")) {
			api(ex, HostIO.params(ex));
			return;
		}
		String target = path.startsWith("/u/") ? LONG_BY_KEYWORD.get(path.substring(3)) : null;
		if (target == null) {
			HostIO.sendText(ex, 404, "text/plain", "Not found");
			return;
		}
		ex.getResponseHeaders().set("Location", target);
		HostIO.send(ex, 301, null, new byte[0]);
	}

	private static void api(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			String url = p.get("url");
			if (!"shorturl".equals(p.get("action"))) {
				reply.put("errorCode", 400).put("message", "Unknown or missing \"action\" parameter");
			} else if (url == null || !url.matches("(?i)https?://.+")) {
				reply.put("status", "fail").put("code", "error:nourl").put("message", "Missing or malformed URL")
						.put("statusCode", 400);
			} else {
				String keyword;
				synchronized (KEYWORD_BY_LONG) {
					keyword = KEYWORD_BY_LONG.get(url);
					// A URL sent again gets its stored keyword back with status success. YOURLS,
					// with unique URLs on, answers fail with code error:url instead.
					if (keyword == null) {
						keyword = Integer.toString(LONG_BY_KEYWORD.size() + 1, 36);
						LONG_BY_KEYWORD.put(keyword, url);
						KEYWORD_BY_LONG.put(url, keyword);
					}
				}
				reply.put("status", "success").put("statusCode", 200).put("message", url + " added to database")
						.put("url", new JSONObject().put("keyword", keyword).put("url", url))
						.put("shorturl", PREFIX + keyword);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// The reply is always JSON and no login or signature is checked. YOURLS answers in XML
		// unless format=json is given.
		HostIO.sendText(ex, 200, "application/json", reply.toString());
	}
}
