// Part of the replacement server (StubServer): request parsing and replies for its hosts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request parsing, replies and fetching shared by the hosts. */
final class HostIO {
	/** Files served by SiteHost and read by the other hosts, relative to the project directory. */
	static final Path SITE = Paths.get("stubs", "data", "site");

	private HostIO() {
	}

	/** Query parameters, then form parameters of a request body, decoded as UTF-8. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
			parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String raw, Map<String, String> p) {
		if (raw == null) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			p.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	/** Percent-decoding that keeps text it cannot decode (the app sends some values raw). */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** The inverse of URLUtils.encryptCaesarCipher: shifts '-'..'z' back by 3 within that range. */
	static String decrypt(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			b.append(c >= '-' && c <= 'z' ? (char) ((c - '-' - 3 + 78) % 78 + '-') : c);
		}
		return b.toString();
	}

	/** The page URL a request names, as "surl" (ciphered by the app) or as plain "url". */
	static String pageUrl(Map<String, String> p, String key) {
		String s = p.get("s" + key);
		return s != null ? decrypt(s) : p.get(key);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	static void sendText(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
