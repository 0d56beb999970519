// Part of the replacement server (StubServer) for api.twitter.example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * api.twitter.example, as twitter4j reaches it through src/main/resources/twitter4j.properties:
 * OAuth request and access tokens and statuses/update.json.
 * Sign-in needs no browser step: every request token handed out may be exchanged for an access
 * token of the server's one account, @reader_demo (id 1001). Posted statuses are kept.
 */
public class TwitterApi implements HttpHandler {
	private static final long USER_ID = 1001;
	private static final String SCREEN_NAME = "reader_demo";
	private static final Set<String> REQUEST_TOKENS = ConcurrentHashMap.newKeySet();
	private static final Set<String> ACCESS_TOKENS = ConcurrentHashMap.newKeySet();
	private static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());
	private static final AtomicLong NEXT_STATUS_ID = new AtomicLong(1);
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = HostIO.params(ex);
		// Only oauth_token is read from the Authorization header. The consumer key, nonce,
		// timestamp and oauth_signature are never checked, whereas Twitter rejects a request whose
		// signature does not verify.
		String token = oauth(ex).get("oauth_token");
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/oauth/request_token")) {
				String t = newToken();
				REQUEST_TOKENS.add(t);
				form(ex, "oauth_token=" + t + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token")) {
				if (token == null || !REQUEST_TOKENS.remove(token)) {
					HostIO.sendText(ex, 401, "text/plain", "Invalid request token.");
					return;
				}
				String t = USER_ID + "-" + newToken();
				ACCESS_TOKENS.add(t);
				form(ex, "oauth_token=" + t + "&oauth_token_secret=" + newToken() + "&user_id=" + USER_ID
						+ "&screen_name=" + SCREEN_NAME);
			} else if (!path.equals("/1.1/statuses/update.json")) {
				error(ex, 404, 34, "Sorry, that page does not exist.");
			} else if (token == null || !ACCESS_TOKENS.contains(token)) {
				error(ex, 401, 89, "Invalid or expired token.");
			} else if (!"POST".equals(ex.getRequestMethod())) {
				error(ex, 400, 86, "This method requires a POST.");
			} else {
				String text = p.getOrDefault("status", "");
				if (text.trim().isEmpty()) {
					error(ex, 403, 170, "Missing required parameter: status.");
					return;
				}
				// Any non-blank text is kept and echoed back. That includes a repeat of an earlier
				// status and text over Twitter's length limit, which Twitter refuses with errors
				// 187 and 186.
				STATUSES.add(text);
				long id = NEXT_STATUS_ID.getAndIncrement();
				JSONObject status = new JSONObject().put("id", id).put("id_str", String.valueOf(id))
						.put("text", text).put("created_at", date(new Date())).put("source", "web")
						.put("truncated", false).put("favorited", false).put("retweeted", false)
						.put("retweet_count", 0).put("favorite_count", 0).put("user", user());
				HostIO.sendText(ex, 200, "application/json", status.toString());
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Texts of the statuses posted so far, oldest first. */
	public static List<String> postedStatuses() {
		synchronized (STATUSES) {
			return new ArrayList<String>(STATUSES);
		}
	}

	private static JSONObject user() throws JSONException {
		return new JSONObject().put("id", USER_ID).put("id_str", String.valueOf(USER_ID)).put("name", "Reader Demo")
				.put("screen_name", SCREEN_NAME).put("location", "").put("description", "").put("protected", false)
				.put("followers_count", 0).put("friends_count", 0).put("favourites_count", 0)
				.put("statuses_count", STATUSES.size()).put("created_at", date(new Date(1352678400000L)))
				.put("lang", "en").put("verified", false);
	}

	/** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
	private static Map<String, String> oauth(HttpExchange ex) {
		Map<String, String> m = new HashMap<String, String>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.startsWith("OAuth ")) {
			for (Matcher mt = OAUTH_PARAM.matcher(h); mt.find();) {
				m.put(mt.group(1), HostIO.decode(mt.group(2)));
			}
		}
		return m;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static void form(HttpExchange ex, String body) throws IOException {
		HostIO.sendText(ex, 200, "text/html", body);
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException, JSONException {
		JSONObject e = new JSONObject().put("code", code).put("message", message);
		HostIO.sendText(ex, status, "application/json", "{\"errors\":[" + e + "]}");
	}
}
