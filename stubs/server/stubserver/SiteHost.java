// Part of the replacement server (StubServer) for localhost: the project's feeds, pages, images.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * localhost: the feeds, article pages and images made for the project, as static files from
 * stubs/data/site/ (http://localhost/feeds/news.xml is stubs/data/site/feeds/news.xml).
 */
public class SiteHost implements HttpHandler {
	public void handle(HttpExchange ex) throws IOException {
		Path root = HostIO.SITE.toAbsolutePath().normalize();
		Path file = root.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			HostIO.sendText(ex, 404, "text/plain", "Not found");
			return;
		}
		HostIO.send(ex, 200, type(file.getFileName().toString()), Files.readAllBytes(file));
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "xml":
			return "application/rss+xml; charset=utf-8";
		case "html":
			return "text/html; charset=utf-8";
		case "json":
			return "application/json; charset=utf-8";
		case "png":
			return "image/png";
		case "ico":
			return "image/x-icon";
		default:
			return "application/octet-stream";
		}
	}
}
