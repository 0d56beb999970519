// Part of the replacement server (StubServer) for service.example: what its backend fetches.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jsoup.Jsoup;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/** Fetching pages and reading RSS 2.0, RSS 1.0 and Atom feeds, for the backend. */
final class Feeds {
	private Feeds() {
	}

	/** A parsed feed: its title, description, image and entries in document order. */
	static final class Feed {
		String title = "", desc = "", image = "";
		final List<Entry> entries = new ArrayList<Entry>();
	}

	/** One item or entry; html is its description as the feed gives it. */
	static final class Entry {
		String guid = "", title = "", link = "", html = "", image = "", date = "";
		int width, height;
		long time;
	}

	/** Body of a GET to an http(s) url, redirects followed; IOException unless it ends in 2xx. */
	static byte[] fetch(String url) throws IOException {
		URL u = new URL(url);
		if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
			throw new IOException("not a web address: " + url);
		}
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(20000);
		c.setRequestProperty("User-Agent", "Mozilla/5.0 (stubserver)");
		if (c.getResponseCode() / 100 != 2) {
			c.disconnect();
			throw new IOException(url + ": HTTP " + c.getResponseCode());
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** The feed in xml; throws when it is not XML or not RSS or Atom. */
	static Feed parse(byte[] xml, String baseUrl) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = f.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // not XML: an exception, without the default report on stderr
		Element root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		String kind = root.getLocalName();
		Element head = "feed".equals(kind) ? root : child(root, "channel");
		if (head == null || !("rss".equals(kind) || "RDF".equals(kind) || "feed".equals(kind))) {
			throw new IOException("not a feed: " + baseUrl);
		}
		Feed feed = new Feed();
		feed.title = text(child(head, "title"));
		feed.desc = text(child(head, "description", "subtitle"));
		Element image = child(head, "image");
		feed.image = image != null && child(image, "url") != null ? text(child(image, "url")) : text(child(head, "logo", "icon"));
		Element list = "RDF".equals(kind) ? root : head;
		for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ("item".equals(n.getLocalName()) || "entry".equals(n.getLocalName()))) {
				feed.entries.add(entry((Element) n, baseUrl));
			}
		}
		return feed;
	}

	private static Entry entry(Element item, String baseUrl) {
		Entry e = new Entry();
		e.title = Jsoup.parse(text(child(item, "title"))).text();
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"link".equals(n.getLocalName())) {
				continue;
			}
			Element link = (Element) n;
			String rel = link.getAttribute("rel");
			if (!link.hasAttribute("href")) {
				e.link = text(link);
			} else if (e.link.isEmpty() && (rel.isEmpty() || rel.equals("alternate"))) {
				e.link = link.getAttribute("href");
			}
		}
		e.guid = text(child(item, "guid", "id"));
		e.html = text(child(item, "description", "summary", "encoded", "content"));
		e.date = text(child(item, "pubDate", "published", "updated", "date"));
		e.time = time(e.date);
		for (Node n = item.getFirstChild(); n != null && e.image.isEmpty(); n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element m = (Element) n;
			boolean enclosure = "enclosure".equals(m.getLocalName()) && m.getAttribute("type").startsWith("image");
			boolean media = ("content".equals(m.getLocalName()) || "thumbnail".equals(m.getLocalName()))
					&& m.hasAttribute("url") && !m.getAttribute("medium").matches("video|audio");
			if (enclosure || media) {
				e.image = m.getAttribute("url");
				e.width = number(m.getAttribute("width"));
				e.height = number(m.getAttribute("height"));
			}
		}
		if (e.image.isEmpty()) {
			org.jsoup.nodes.Element img = Jsoup.parse(e.html, e.link.isEmpty() ? baseUrl : e.link).selectFirst("img[src]");
			e.image = img == null ? "" : img.absUrl("src");
		}
		return e;
	}

	/** The first child element whose local name is one of names, or null. */
	static Element child(Element parent, String... names) {
		for (String name : names) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && name.equals(n.getLocalName())) {
					return (Element) n;
				}
			}
		}
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent().trim();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Milliseconds of an RFC 822 or ISO 8601 date, 0 when it is neither. */
	static long time(String s) {
		if (s.isEmpty()) {
			return 0;
		}
		try {
			return ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
		} catch (Exception e) {
		}
		try {
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (Exception e) {
		}
		try {
			return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception e) {
		}
		try {
			return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception e) {
		}
		try {
			return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US).parse(s).getTime();
		} catch (Exception e) {
			return 0;
		}
	}
}
