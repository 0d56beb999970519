// Part of the replacement server (StubServer) for reader.service.example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;

/**
 * reader.service.example: readable pages of articles (r/index.php, r/batch.php), article and
 * channel view counters (r/ivc.php, r/icoc.php) and the supported app versions.
 */
public class ReaderHost implements HttpHandler {
	private static final Map<String, Integer> ARTICLE_VIEWS = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, Integer> CHANNEL_VIEWS = new ConcurrentHashMap<String, Integer>();
	/** What androidVersion.json answers in place of the data file (tests); null: the file. */
	static volatile byte[] versions;

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = HostIO.params(ex);
		switch (ex.getRequestURI().getPath()) {
		case "/r/index.php":
			page(ex, HostIO.pageUrl(p, "url"));
			break;
		case "/r/batch.php":
			batch(ex, p);
			break;
		case "/r/ivc.php":
			count(ex, ARTICLE_VIEWS, HostIO.pageUrl(p, "url"));
			break;
		case "/r/icoc.php":
			count(ex, CHANNEL_VIEWS, p.get("ccid"));
			break;
		case "/phone/androidVersion.json":
			byte[] v = versions != null ? versions : Files.readAllBytes(HostIO.SITE.resolve("phone/androidVersion.json"));
			HostIO.send(ex, 200, "application/json; charset=utf-8", v);
			break;
		default:
			HostIO.sendText(ex, 404, "text/plain", "Not found");
		}
	}

	/** Times r/ivc.php reported the article at url as read. */
	public static int articleViews(String url) {
		return ARTICLE_VIEWS.getOrDefault(url, 0);
	}

	/** Times r/icoc.php reported the channel ccid as opened. */
	public static int channelViews(String ccid) {
		return CHANNEL_VIEWS.getOrDefault(ccid, 0);
	}

	private static void count(HttpExchange ex, Map<String, Integer> counts, String key) throws IOException {
		if (key == null || key.isEmpty()) {
			HostIO.sendText(ex, 400, "application/json", "{\"confirm\":\"0\",\"errorMsg\":\"missing parameter\"}");
			return;
		}
		int n = counts.merge(key, 1, Integer::sum);
		HostIO.sendText(ex, 200, "application/json", "{\"confirm\":\"1\",\"count\":" + n + ",\"errorMsg\":\"\"}");
	}

	/** One page as retrieveReadabilityPage reads it: images is an object keyed "0", "1", ... */
	private static void page(HttpExchange ex, String url) throws IOException {
		JSONObject page = url == null ? null : extract(url);
		JSONObject reply = new JSONObject();
		try {
			if (page == null) {
				reply.put("confirm", "0").put("errorMsg", "The page could not be made readable.");
			} else {
				JSONObject images = new JSONObject();
				JSONArray list = page.getJSONArray("images");
				for (int i = 0; i < list.length(); i++) {
					images.put(String.valueOf(i), list.getString(i));
				}
				reply.put("confirm", "1").put("title", page.getString("title"))
						.put("content", page.getString("content")).put("images", images).put("errorMsg", "");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		HostIO.sendText(ex, 200, "application/json", reply.toString());
	}

	/**
	 * Pages surl0..surl(number-1) as batchGetReadabilityContent reads them: a gzipped array whose
	 * url echoes each input, images an array.
	 */
	private static void batch(HttpExchange ex, Map<String, String> p) throws IOException {
		JSONArray reply = new JSONArray();
		try {
			int number = Integer.parseInt(p.getOrDefault("number", "0").trim());
			for (int i = 0; i < number; i++) {
				String url = HostIO.pageUrl(p, "url" + i);
				if (url == null) {
					continue;
				}
				JSONObject page = extract(url);
				if (page == null) {
					page = new JSONObject().put("title", "").put("content", "").put("images", new JSONArray());
				}
				reply.put(page.put("url", url).put("success", page.getString("content").length() > 0));
			}
		} catch (NumberFormatException | JSONException e) {
			HostIO.sendText(ex, 400, "text/plain", "bad request");
			return;
		}
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Encoding", "gzip");
		HostIO.send(ex, 200, "application/json; charset=utf-8", gz.toByteArray());
	}

	/**
	 * Fetches the page at url and keeps its readable part: {title, content, images}, where content
	 * is a whole HTML page (the text block with the most paragraph text, cleaned, with absolute
	 * links; each image a thumbnail linking to the original) and images the src of each image in it,
	 * each occurring verbatim in content. Null when the page cannot be fetched or has no paragraphs
	 * of text.
	 */
	public static JSONObject extract(String url) {
		Document doc;
		try {
			doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (stubserver)").timeout(20000).get();
		} catch (Exception e) {
			return null;
		}
		String title = doc.title().trim();
		Element h1 = doc.selectFirst("h1");
		if (h1 != null && (title.isEmpty() || title.startsWith(h1.text().trim()))) {
			title = h1.text().trim();
		}
		doc.select("script, style, noscript, nav, header, footer, aside, form, iframe").remove();

		// Each paragraph's text counts for its parent, half for its grandparent; link text counts against.
		Map<Element, Double> score = new HashMap<Element, Double>();
		for (Element para : doc.select("p")) {
			int length = para.text().length();
			if (length < 25 || para.parent() == null) {
				continue;
			}
			score.merge(para.parent(), (double) length, Double::sum);
			if (para.parent().parent() != null) {
				score.merge(para.parent().parent(), length / 2.0, Double::sum);
			}
		}
		Element best = null;
		double bestScore = 0;
		for (Map.Entry<Element, Double> e : score.entrySet()) {
			int text = Math.max(1, e.getKey().text().length());
			double s = e.getValue() * (1 - (double) e.getKey().select("a").text().length() / text);
			if (s > bestScore) {
				best = e.getKey();
				bestScore = s;
			}
		}
		if (best == null) {
			return null;
		}
		for (Element h : best.select("h1")) {
			if (h.text().trim().equals(title)) {
				h.remove();
			}
		}
		Document content = Jsoup.parseBodyFragment(Jsoup.clean(best.html(), url, Safelist.relaxed()), url);
		// Each image is shown through the thumbnail host and links to the original, as the reader
		// expects: a tap on the link finds the image in the list by the original's address.
		Set<String> images = new LinkedHashSet<String>();
		for (Element img : content.select("img[src]")) {
			String src = img.attr("src");
			String thumbnail = "http://images.example/image/getThumbnail.php?url=" + URLEncoder.encode(src, StandardCharsets.UTF_8);
			img.attr("src", thumbnail);
			if (img.closest("a") == null) {
				Element link = new Element("a").attr("href", src);
				img.before(link);
				link.appendChild(img);
			}
			images.add(thumbnail);
		}
		String host = "";
		try {
			host = new URL(url).getHost();
		} catch (Exception e) {
		}
		String html = "<!DOCTYPE html><html><head>"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+ "<meta name=\"viewport\" content=\"width = device-width, initial-scale = 1.0, maximum-scale = 1.0, user-scalable = no\">"
				+ "<link rel=\"stylesheet\" href=\"http://readability.newsreader.example/r/mobile.css\" media=\"all\" type=\"text/css\">"
				+ "<title>" + Entities.escape(title) + "</title></head>"
				+ "<body id=\"readabilityBody\"><div id=\"readOverlay\"><div id=\"readInner\">"
				+ "<div id=\"hostname\">" + Entities.escape(host) + "</div>"
				+ "<h1>" + Entities.escape(title) + "</h1>"
				+ "<div id=\"miniweb-content\">" + content.body().html() + "</div>"
				+ "<div id=\"orginalLink\"><a href=\"" + Entities.escape(url) + "\" id=\"linkToOriginal\">View Original Page</a></div>"
				+ "</div></div></body></html>";
		try {
			return new JSONObject().put("title", title).put("content", html).put("images", new JSONArray(images));
		} catch (JSONException e) {
			return null;
		}
	}
}
