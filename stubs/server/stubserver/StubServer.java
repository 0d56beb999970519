// Part of the replacement server: its start, serving every host the app names (stubs/hosts).
package stubserver;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement server for every host the app names: plain HTTP on port 80, each request
 * handled by the host its Host header names, and www.google.com over TLS on port 443, at the
 * address that the hosts file gives the app's hosts. The
 * names resolve here through the hosts file stubs/hosts (-Djdk.net.hosts.file=stubs/hosts); data
 * files are read from stubs/data/ under the working directory.
 */
public class StubServer {
	static final Backend BACKEND = new Backend();
	static final Map<String, HttpHandler> HOSTS = new HashMap<String, HttpHandler>();

	static {
		HttpHandler images = new ImageHost();
		HttpHandler pages = new PagesHost();
		HOSTS.put("service.example", BACKEND);
		HOSTS.put("reader.service.example", new ReaderHost());
		HOSTS.put("images.example", images);
		HOSTS.put("image.newsreader.example", images);
		HOSTS.put("shortener.example", new ShortenerHost());
		HOSTS.put("company.example", pages);
		HOSTS.put("app.example", pages);
		HOSTS.put("api.twitter.example", new TwitterApi());
		HOSTS.put("localhost", new SiteHost());
	}

	private static boolean started, serving;

	/**
	 * Starts the server once per JVM. When port 80 is taken, a server started elsewhere (another
	 * JVM, or the start command) is assumed to be serving, and nothing is started here.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		InetAddress here;
		try {
			// the address the hosts file gives the app's hosts (127.0.0.1 in stubs/hosts)
			here = InetAddress.getByName("service.example");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(here, 80), 0);
			http.createContext("/", ex -> dispatch(HOSTS, ex));
			http.setExecutor(pool);
			http.start();
			serving = true;
		} catch (BindException e) {
			System.out.println("[stubserver] port 80 is taken; using the server already running");
			return;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		try {
			HttpsServer https = HttpsServer.create(new InetSocketAddress(here, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(GoogleReader.sslContext()));
			Map<String, HttpHandler> google = new HashMap<String, HttpHandler>();
			google.put("www.google.com", new GoogleReader());
			https.createContext("/", ex -> dispatch(google, ex));
			https.setExecutor(pool);
			https.start();
		} catch (Exception e) {
			System.err.println("[stubserver] no TLS on port 443: " + e);
		}
	}

	private static void dispatch(Map<String, HttpHandler> hosts, com.sun.net.httpserver.HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
		HttpHandler handler = hosts.get(host);
		try {
			if (handler == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				handler.handle(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException alreadySent) {
			}
		} finally {
			ex.close();
		}
	}

	/** Clears the backend's users, sessions, subscriptions, notes and counts (tests; the server of this JVM). */
	public static void reset() {
		BACKEND.reset();
		ReaderHost.versions = null;
	}

	/** Offers these versions from androidVersion.json until reset (tests, the server of this JVM). */
	public static void offerVersions(String supported, String partiallySupported) {
		ReaderHost.versions = ("{\"supported\":\"" + supported + "\",\"partiallySupported\":\"" + partiallySupported
				+ "\",\"url\":\"market://details?id=com.velrivik.android\"}").getBytes(StandardCharsets.UTF_8);
	}

	/** Marks an account paid, the only way upgradeAccount succeeds (tests, the server of this JVM; the app cannot do it). */
	public static void markPaid(String userName) {
		BACKEND.markPaid(userName);
	}

	/** The verification code last sent to this phone number or address (tests read it as a user reads the SMS). */
	public static String verificationCode(String info) {
		return BACKEND.verificationCode(info);
	}

	/** Adds count channels under tag to the catalogue, and tag as a topic if new, for listings longer than a page (tests, the server of this JVM; reset drops them). */
	public static void addCatalogueChannels(String tag, int count) {
		BACKEND.addCatalogueChannels(tag, count);
	}

	/** Times the app reported url as shared (shareToDigest; tests, the server of this JVM). */
	public static int shares(String url) {
		return BACKEND.shares(url);
	}

	/** Runs the server alone until the process is stopped. */
	public static void main(String[] args) throws InterruptedException {
		start();
		if (!serving) {
			return;
		}
		System.out.println("[stubserver] serving " + HOSTS.keySet() + " on 127.0.0.1:80 and www.google.com on 127.0.0.1:443");
		Thread.currentThread().join();
	}
}
