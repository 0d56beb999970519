// Part of the replacement server (StubServer) for www.google.com: Google Reader's sign-in and list.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * www.google.com over TLS, as CommManager's Google Reader import calls it: accounts/ClientLogin
 * (form Email, Passwd) answers SID=, LSID= and Auth= lines, and
 * reader/api/0/subscription/list?output=json lists the account's feeds for
 * "Authorization: GoogleLogin auth=...".
 * The accounts (e-mail, password) and each one's feeds are read from stubs/data/googlereader.json
 * at each request; the first is reader@example.com, password "reader-demo", subscribed to the
 * three feeds SiteHost serves.
 */
public class GoogleReader implements HttpHandler {
	/** Key store with the www.google.com key and certificate, and the trust store holding that certificate. */
	public static final String KEY_STORE = "target/stub-tls.p12", TRUST_STORE = "target/stub-trust.p12";
	/** Password of both stores; the trust store can also be read without it. */
	public static final String STORE_PASSWORD = "changeit";

	/** Account of each Auth token handed out. */
	private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();
	private static SSLContext context;

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.equals("/accounts/ClientLogin") && "POST".equals(ex.getRequestMethod())) {
			Map<String, String> p = HostIO.params(ex);
			String email = p.getOrDefault("Email", "").trim().toLowerCase();
			JSONObject account = accounts().get(email);
			// A wrong address or password gets status 200 here, while Google's ClientLogin
			// answered a failed sign-in with HTTP 403.
			if (account == null || !account.optString("password").equals(p.get("Passwd"))) {
				// 200, so that CommManager's BasicResponseHandler passes the Error line on to its parser
				HostIO.sendText(ex, 200, "text/plain", "Error=BadAuthentication\n");
				return;
			}
			String auth = token();
			SESSIONS.put(auth, email);
			HostIO.sendText(ex, 200, "text/plain", "SID=" + token() + "\nLSID=" + token() + "\nAuth=" + auth + "\n");
		} else if (path.equals("/reader/api/0/subscription/list")) {
			String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			String email = header.startsWith("GoogleLogin auth=") ? SESSIONS.get(header.substring(17).trim()) : null;
			if (email == null) {
				HostIO.sendText(ex, 401, "text/html", "<html><body>Unauthorized</body></html>");
				return;
			}
			JSONArray list = new JSONArray();
			try {
				JSONArray feeds = accounts().get(email).getJSONArray("subscriptions");
				for (int i = 0; i < feeds.length(); i++) {
					JSONObject feed = feeds.getJSONObject(i);
					list.put(new JSONObject().put("id", "feed/" + feed.getString("url")).put("title", feed.getString("title"))
							.put("categories", new JSONArray()).put("htmlUrl", "http://localhost/"));
				}
				HostIO.sendText(ex, 200, "application/json", new JSONObject().put("subscriptions", list).toString());
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} else {
			HostIO.sendText(ex, 404, "text/plain", "Not found");
		}
	}

	/** The accounts of stubs/data/googlereader.json by their lower-case e-mail address. */
	private static Map<String, JSONObject> accounts() {
		try {
			JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", "googlereader.json")), StandardCharsets.UTF_8))
					.getJSONArray("accounts");
			Map<String, JSONObject> accounts = new HashMap<String, JSONObject>();
			for (int i = 0; i < list.length(); i++) {
				accounts.put(list.getJSONObject(i).getString("email").toLowerCase(), list.getJSONObject(i));
			}
			return accounts;
		} catch (Exception e) {
			throw new IllegalStateException("cannot read stubs/data/googlereader.json", e);
		}
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * TLS context for www.google.com. On first use, keytool makes target/stub-tls.p12 (key pair,
	 * self-signed for www.google.com) and target/stub-trust.p12 (that certificate alone) unless
	 * both exist; the client JVMs trust it with -Djavax.net.ssl.trustStore=target/stub-trust.p12.
	 */
	public static synchronized SSLContext sslContext() {
		if (context != null) {
			return context;
		}
		try {
			File keys = new File(KEY_STORE), trust = new File(TRUST_STORE);
			if (!keys.isFile() || !trust.isFile()) {
				File cert = new File(keys.getParentFile(), "stub-tls.cer");
				keys.getParentFile().mkdirs();
				keys.delete();
				trust.delete();
				keytool("-genkeypair", "-alias", "www.google.com", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=www.google.com", "-ext", "SAN=dns:www.google.com", "-storetype", "PKCS12",
						"-keystore", KEY_STORE, "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
				keytool("-exportcert", "-alias", "www.google.com", "-keystore", KEY_STORE, "-storepass", STORE_PASSWORD,
						"-file", cert.getPath());
				// certificate unencrypted and no integrity MAC, so the JVMs can read it without a password
				keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE", "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
						"-importcert", "-noprompt", "-alias", "www.google.com", "-file", cert.getPath(), "-storetype", "PKCS12",
						"-keystore", TRUST_STORE, "-storepass", STORE_PASSWORD);
				cert.delete();
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keys)) {
				store.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, STORE_PASSWORD.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			context = ssl;
			return ssl;
		} catch (Exception e) {
			throw new IllegalStateException("TLS setup for www.google.com failed", e);
		}
	}

	private static void keytool(String... args) throws IOException, InterruptedException {
		String[] cmd = new String[args.length + 1];
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			throw new IOException("keytool failed: " + out);
		}
	}
}
