// Part of the replacement server (StubServer) for company.example and app.example.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;

/**
 * company.example and app.example: the terms and acknowledgement pages the settings and sign-up
 * screens open, and the VAS terms the VAS subscription opens, from stubs/data/site/pages/.
 */
public class PagesHost implements HttpHandler {
	public void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
		String path = ex.getRequestURI().getPath();
		String file = null;
		if (path.equals("/m/terms.jsp")) {
			file = "terms.html";
		} else if (path.equals("/m/acknowledgement.jsp") && host.equals("company.example")) {
			file = "acknowledgement.html";
		} else if (path.equals("/m/vas_terms.jsp") && host.equals("company.example")) {
			file = "vas_terms.html";
		}
		if (file == null) {
			HostIO.sendText(ex, 404, "text/plain", "Not found");
			return;
		}
		HostIO.send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(HostIO.SITE.resolve("pages").resolve(file)));
	}
}
