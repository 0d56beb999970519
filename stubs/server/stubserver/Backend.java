// Part of the replacement server (StubServer) for service.example: the app's backend, /m/*.action.
package stubserver;

import static stubserver.HostIO.decrypt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * service.example/m/*.action: the app's own backend, as CommManager calls and parses it. Users,
 * sessions, the catalogue, subscriptions, channel content and notes are kept in memory; the
 * catalogue's categories and channels come from stubs/data/catalogue.json.
 */
public class Backend implements HttpHandler {
	/** Channels past this many are sent with enable 0 to free accounts (status 0). */
	static final int FREE_CHANNEL_LIMIT = 20;
	static final int PAGE_SIZE = 25;
	/** How long fetched feed, clip, stock and weather content is reused. */
	static final long REFRESH_MS = 60000;
	static final String EXPIRED = "RequestID is expired.";
	static final String BAD_LOGIN = "Invaild user code or password";
	/** Login status of a subscriber of the VAS (MiniWebApplication's 3HK value). */
	static final int STATUS_VAS = 2;

	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
	private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
	private static final String[] SKIES = { "Sunny", "Fair", "Cloudy", "Showers", "Rain", "Fog" };

	static final class User {
		String code, email = "", password, fbId, name = "", verifyInfo, verifyCode, invite;
		boolean guest, firstTime = true;
		int status, noteVersion;
		final List<Module> modules = new ArrayList<Module>();
		final List<Note> notes = new ArrayList<Note>();
		final Set<String> topics = new LinkedHashSet<String>();
	}

	/** A subscription: cramID (numeric: the app parses it as a long) and the catalogue channel. */
	static final class Module {
		final String id;
		final Channel ch;

		Module(String id, Channel ch) {
			this.id = id;
			this.ch = ch;
		}
	}

	static final class Note {
		String id, title = "", desc = "", url = "", icon = "", images = "", content = "";
		int version;
		long time;
	}

	/** A catalogue channel of kind rss, clip, stock, weather or keyword, with its fetched content. */
	static final class Channel {
		String ccid, label, kind, url = "", tag = "", snapshot = "", ad = "", image = "", html = "";
		JSONObject data = new JSONObject();
		List<Item> items = new ArrayList<Item>();
		long fetched, changed;
	}

	static final class Item {
		String id, title = "", link = "", desc = "", image = "", date = "";
		int width, height;
		long time;
		Channel ch;
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	private final Map<String, Item> items = new HashMap<String, Item>();
	private final Map<String, Item> itemsByKey = new HashMap<String, Item>();
	private final Map<String, double[]> quotes = new HashMap<String, double[]>();
	private final Map<String, int[]> weather = new HashMap<String, int[]>();
	private final Set<String> paid = new HashSet<String>();
	private final Map<String, Integer> shares = new LinkedHashMap<String, Integer>();
	private final Random random = new Random();
	private JSONArray categories;
	private long seq, marketTick, weatherTick;

	public Backend() {
		reset();
	}

	/** Back to the catalogue file and no users, sessions, notes or counts. */
	synchronized void reset() {
		users.clear();
		sessions.clear();
		channels.clear();
		items.clear();
		itemsByKey.clear();
		quotes.clear();
		weather.clear();
		paid.clear();
		shares.clear();
		seq = 1000;
		marketTick = weatherTick = 0;
		try {
			JSONObject cat = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "data", "catalogue.json")), StandardCharsets.UTF_8));
			categories = cat.getJSONArray("categories");
			JSONArray list = cat.getJSONArray("channels");
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Channel ch = channel(o.getString("ccid"), o.getString("label"), o.getString("type"), o.optString("url"));
				ch.tag = o.optString("tag");
				ch.snapshot = o.optString("snapshot");
				ch.ad = o.optString("ad");
				ch.data = o;
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read stubs/data/catalogue.json", e);
		}
	}

	/**
	 * Adds count web clips named "tag 1".."tag count" under tag, and tag as a recommended topic when
	 * the catalogue has none; tests only, for listings longer than a page and topics of any name.
	 */
	synchronized void addCatalogueChannels(String tag, int count) {
		try {
			if (category(tag) == null) {
				categories.put(new JSONObject(categories.getJSONObject(0).toString()).put("englishName", tag));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (int i = 1; i <= count; i++) {
			channel("c" + (++seq), tag + " " + i, "clip", "http://localhost/pages/article" + (1 + i % 9) + ".html").tag = tag;
		}
	}

	/** Times shareToDigest reported url as shared. */
	synchronized int shares(String url) {
		return shares.getOrDefault(url, 0);
	}

	/** Lets upgradeAccount succeed for this account; tests only, nothing the app sends does it. */
	synchronized void markPaid(String userName) {
		paid.add(userName.toLowerCase(Locale.ROOT));
	}

	/** The code last sent to this phone number or address, as the SMS nobody receives would carry it; tests only. */
	synchronized String verificationCode(String info) {
		for (User u : users.values()) {
			if (info.equals(u.verifyInfo)) {
				return u.verifyCode;
			}
		}
		return null;
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = HostIO.params(ex);
		JSONObject reply;
		try {
			synchronized (this) {
				reply = answer(ex.getRequestURI().getPath(), p);
			}
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			if (!reply.has("errorMsg")) {
				reply.put("errorMsg", "");
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
		// gzip when asked (never deflate), though not for a POST: jSonPostParser reads the body unzipped
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) && accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
				out.write(body);
			}
			body = gz.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONObject answer(String path, Map<String, String> p) throws Exception {
		if (!path.startsWith("/m/") || !path.endsWith(".action")) {
			return null;
		}
		String action = path.substring(3, path.length() - ".action".length());
		// paths that need no session: logins, password reset, VAS text, the whole catalogue, digest
		switch (action) {
		case "loginS":
			return loginS(p);
		case "signUpAndLogin":
			return signUp(p);
		case "loginWithFbMobile":
			return loginFacebook(p);
		case "accountTransfer":
			return accountTransfer(p);
		case "resetPassword":
			return resetPassword(p);
		case "retrieveVASDesc":
			return vasDescription(p.getOrDefault("lang", ""));
		case "retrieveTags":
			return allTags();
		case "shareToDigest":
			shares.merge(decrypt(p.getOrDefault("surl", "")), 1, Integer::sum);
			return ok();
		}
		User u = sessions.get(p.getOrDefault("requestID", ""));
		switch (action) {
		case "changePassword":
		case "sendVerificationCode":
		case "upgradeAccount":
		case "finishTutorial":
		case "addCategory":
		case "retrieveChannelList":
		case "retrieveNoteVersion":
		case "reorderChannel":
		case "deleteModule":
		case "addChannel":
		case "addRSS":
		case "addTwitter":
		case "readItLater":
		case "retriveContent":
		case "retrieveRssList":
		case "retrieveStockContent":
		case "retrieveWeatherContent":
		case "retrieveDefaultChannelList":
		case "retrieveDefaultChannelTagList":
		case "requestInvitation":
			if (u == null) {
				return obj("confirm", "0", "token", "error", "errorMsg", EXPIRED);
			}
			return session(action, u, p);
		default:
			return null;
		}
	}

	private JSONObject session(String action, User u, Map<String, String> p) throws Exception {
		switch (action) {
		case "changePassword":
			if (u.password != null && !u.password.equalsIgnoreCase(p.getOrDefault("oldPassword", ""))) {
				return fail("The old password is not correct");
			}
			u.password = p.getOrDefault("newPassword", "");
			return ok();
		case "sendVerificationCode":
			return sendVerificationCode(u, p.getOrDefault("info", "").trim());
		case "upgradeAccount":
			return upgradeAccount(u, p.getOrDefault("code", "").trim());
		case "finishTutorial":
			u.firstTime = false;
			return ok();
		case "addCategory":
			for (String tag : p.getOrDefault("tagID", "").split(",")) {
				if (category(tag.trim()) == null) {
					continue;
				}
				u.topics.add(tag.trim().toLowerCase(Locale.ROOT));
				for (Channel ch : channels.values()) {
					if (ch.tag.equalsIgnoreCase(tag.trim()) && module(u, ch) == null) {
						subscribe(u, ch);
					}
				}
			}
			return ok();
		case "retrieveChannelList":
			return channelList(u, p.getOrDefault("type", "w"));
		case "retrieveNoteVersion":
			return obj("noteVersion", u.noteVersion);
		case "reorderChannel":
			return reorder(u, p);
		case "deleteModule":
			return deleteModule(u, p.getOrDefault("cramID", ""), p.getOrDefault("type", "w"));
		case "addChannel": {
			Channel ch = channels.get(p.getOrDefault("ccid", ""));
			if (ch == null) {
				return fail("No such channel");
			}
			if (module(u, ch) == null) {
				subscribe(u, ch);
			}
			return ok();
		}
		case "addRSS":
			return addRss(u, decrypt(p.getOrDefault("surl", "")).trim(), p.get("label"));
		case "addTwitter":
			return addKeyword(u, p.getOrDefault("keyword", "").trim(), p.getOrDefault("type", "t"));
		case "readItLater":
			return readItLater(u, p.containsKey("surl") ? decrypt(p.get("surl")) : "", p.getOrDefault("pid", ""));
		case "retriveContent":
			return content(u, p.getOrDefault("cramID", ""));
		case "retrieveRssList":
			return rssList(u, p);
		case "retrieveStockContent":
			return obj("stockContent", stockHtml(u));
		case "retrieveWeatherContent":
			return obj("weatherContent", weatherHtml(u));
		case "retrieveDefaultChannelList":
			return catalogueList(u, p);
		case "retrieveDefaultChannelTagList":
			return obj("tagModelList", categories);
		default: // requestInvitation
			if (u.invite == null) {
				u.invite = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			}
			// invite.action is not among the actions answer handles, so this stub answers the link
			// it hands out with 404.
			return obj("message", "http://service.example/m/invite.action?code=" + u.invite);
		}
	}

	// ------------------------------------------------------------------ users and sessions

	private JSONObject login(User u) throws Exception {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, u);
		return obj("confirm", "1", "token", token, "status", u.status, "firstTime", u.firstTime ? "1" : "0", "errorMsg", "");
	}

	private static JSONObject loginFailure(String message) throws Exception {
		return obj("confirm", "0", "token", "error", "status", 0, "firstTime", "0", "errorMsg", message);
	}

	private User user(String code) {
		return code == null ? null : users.get(code.trim().toLowerCase(Locale.ROOT));
	}

	private User newUser(String code, String password) {
		User u = new User();
		u.code = code.trim();
		u.password = password;
		users.put(u.code.toLowerCase(Locale.ROOT), u);
		return u;
	}

	private JSONObject loginS(Map<String, String> p) throws Exception {
		User u = user(p.get("userCode"));
		if (u == null || u.password == null || !u.password.equalsIgnoreCase(p.getOrDefault("password", ""))) {
			return loginFailure(BAD_LOGIN);
		}
		return login(u);
	}

	private JSONObject signUp(Map<String, String> p) throws Exception {
		String code = p.getOrDefault("userCode", p.getOrDefault("email", "")).trim();
		boolean guest = "1".equals(p.get("guest"));
		if (code.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
			return loginFailure("An account and a password are needed");
		}
		if (user(code) != null) {
			return loginFailure("The account already exists");
		}
		if (!guest && !code.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return loginFailure("Please use an e-mail address as the account");
		}
		User u = newUser(code, p.get("password"));
		u.guest = guest;
		u.email = p.getOrDefault("email", code);
		return login(u);
	}

	private User facebookUser(String fbId) {
		for (User u : users.values()) {
			if (fbId.equals(u.fbId)) {
				return u;
			}
		}
		return null;
	}

	/** The account of a Facebook id; its first login creates it (there is no Facebook to ask). */
	private User facebookAccount(Map<String, String> p, User from) {
		String fbId = p.get("fbID").trim();
		User u = facebookUser(fbId);
		if (u == null) {
			u = newUser("fb:" + fbId, null);
			u.fbId = fbId;
			u.name = p.getOrDefault("userName", "");
			u.email = p.getOrDefault("email", "");
			adopt(u, from);
		}
		return u;
	}

	private JSONObject loginFacebook(Map<String, String> p) throws Exception {
		if (p.getOrDefault("fbID", "").trim().isEmpty()) {
			return loginFailure("No Facebook id");
		}
		return login(facebookAccount(p, null));
	}

	/**
	 * Signs the current session's guest up (direction 1: a new account that takes over the guest's
	 * channels and notes) or into an existing account (2, or 0 from a Facebook login elsewhere);
	 * a new Facebook account also takes over the guest's data.
	 */
	private JSONObject accountTransfer(Map<String, String> p) throws Exception {
		User from = sessions.get(p.getOrDefault("requestID", ""));
		if (p.containsKey("fbID")) {
			if (p.get("fbID").trim().isEmpty()) {
				return loginFailure("No Facebook id");
			}
			return login(facebookAccount(p, from));
		}
		String code = p.getOrDefault("userCode", "").trim();
		String password = p.getOrDefault("password", "");
		if ("1".equals(p.get("direction"))) {
			if (user(code) != null) {
				return loginFailure("The account already exists");
			}
			if (!code.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.isEmpty()) {
				return loginFailure("Please use an e-mail address as the account");
			}
			User u = newUser(code, password);
			u.email = p.getOrDefault("email", code);
			adopt(u, from);
			return login(u);
		}
		return loginS(p);
	}

	/** Moves a guest's channels, notes and tutorial state to a new account. */
	private static void adopt(User u, User from) {
		if (from == null || !from.guest) {
			return;
		}
		u.modules.addAll(from.modules);
		u.notes.addAll(from.notes);
		u.noteVersion = from.noteVersion;
		u.firstTime = from.firstTime;
		u.topics.addAll(from.topics);
		if (!from.notes.isEmpty()) {
			from.noteVersion++;
		}
		from.modules.clear();
		from.notes.clear();
	}

	private JSONObject resetPassword(Map<String, String> p) throws Exception {
		String info = p.getOrDefault("info", "").trim();
		User u = user(info);
		if (u == null || u.guest || u.password == null) {
			return fail("No account " + info);
		}
		String plain = UUID.randomUUID().toString().substring(0, 8);
		u.password = md5(plain);
		// No mail is sent here: the new plain password is only printed to standard output. What is
		// stored is its MD5 hex digest, and loginS compares that digest with the password the app
		// sends, ignoring case.
		System.out.println("[stubserver] new password for " + u.code + " (mail not sent): " + plain);
		return ok();
	}

	private JSONObject sendVerificationCode(User u, String info) throws Exception {
		if (info.isEmpty()) {
			return fail("Please enter a phone number");
		}
		u.verifyInfo = info;
		u.verifyCode = String.format("%06d", random.nextInt(1000000));
		// No SMS is sent here: the six-digit, zero-padded code is only printed, and tests read it
		// back through verificationCode.
		System.out.println("[stubserver] verification code for " + info + " (account " + u.code + ", SMS not sent): " + u.verifyCode);
		return ok();
	}

	private JSONObject upgradeAccount(User u, String code) throws Exception {
		if (u.verifyCode == null || !u.verifyCode.equals(code)) {
			return fail("The verification code is not correct");
		}
		String fb = u.fbId == null ? "" : u.fbId.toLowerCase(Locale.ROOT);
		// No payment ever arrives from outside in this stub. Only markPaid, which tests call,
		// fills paid, so without it every upgrade fails here even after a correct code.
		if (!paid.contains(u.code.toLowerCase(Locale.ROOT)) && !paid.contains(u.email.toLowerCase(Locale.ROOT)) && !paid.contains(fb)) {
			return fail("No payment has been received for " + u.verifyInfo + " yet");
		}
		u.status = STATUS_VAS;
		u.verifyCode = null;
		return ok();
	}

	private static JSONObject vasDescription(String lang) throws Exception {
		String text;
		if (lang.equalsIgnoreCase("zh-tw")) {
			text = "增值服務：無限頻道（免費帳戶最多 " + FREE_CHANNEL_LIMIT + " 個），沒有廣告。輸入手機號碼以取得驗證碼；確認驗證碼並收到付款後即開始訂閱。";
		} else if (lang.equalsIgnoreCase("zh-cn")) {
			text = "增值服务：无限频道（免费账户最多 " + FREE_CHANNEL_LIMIT + " 个），没有广告。输入手机号码以获取验证码；确认验证码并收到付款后即开始订阅。";
		} else {
			text = "Value-added service: unlimited channels (a free account holds " + FREE_CHANNEL_LIMIT
					+ ") and no advertisements. Enter your mobile number to get a verification code; the subscription starts once the code is confirmed and the payment has been received.";
		}
		return obj("message", text);
	}

	// ------------------------------------------------------------------ subscriptions

	private Module module(User u, Channel ch) {
		for (Module m : u.modules) {
			if (m.ch == ch) {
				return m;
			}
		}
		return null;
	}

	private void subscribe(User u, Channel ch) {
		u.modules.add(new Module(String.valueOf(++seq), ch));
		refresh(ch);
	}

	private Channel channel(String ccid, String label, String kind, String url) {
		Channel ch = new Channel();
		ch.ccid = ccid;
		ch.label = label;
		ch.kind = kind;
		ch.url = url;
		channels.put(ccid, ch);
		return ch;
	}

	private JSONObject channelList(User u, String type) throws Exception {
		JSONArray list = new JSONArray();
		if (type.equals("n")) {
			for (Note n : u.notes) {
				list.put(obj("id", n.id, "label", n.title, "desc", n.desc, "lastUpdateTime", SECONDS.format(Instant.ofEpochMilli(n.time)),
						"versionID", n.version, "isReadLater", 1, "icoURL", orNull(n.icon), "url", orNull(n.url), "images", orNull(n.images)));
			}
		} else if (type.equals("w")) {
			for (int i = 0; i < u.modules.size(); i++) {
				Module m = u.modules.get(i);
				refresh(m.ch);
				boolean enable = u.status != 0 || i < FREE_CHANNEL_LIMIT;
				list.put(obj("id", m.id, "label", m.ch.label, "desc", summary(m.ch),
						"contentUpdateTime", m.ch.changed == 0 ? "null" : SECONDS.format(Instant.ofEpochMilli(m.ch.changed)),
						"icoURL", orNull(m.ch.image), "url", orNull(m.ch.url), "mashupType", digit(m.ch.kind),
						"enable", enable ? 1 : 0, "channelID", i + 1, "ccid", m.ch.ccid));
			}
		}
		return obj("ajml", list);
	}

	/** Two headlines for RSS channels (the client splits at "</br>"), a line of text for the others. */
	private static String summary(Channel ch) {
		if (ch.items.isEmpty()) {
			return "";
		}
		if (ch.kind.equals("rss") || ch.kind.equals("keyword")) {
			return ch.items.get(0).title + (ch.items.size() > 1 ? "</br>" + ch.items.get(1).title : "");
		}
		return ch.items.get(0).title;
	}

	private static String digit(String kind) {
		switch (kind) {
		case "clip":
			return "0";
		case "weather":
			return "1";
		case "stock":
			return "2";
		default:
			return "3";
		}
	}

	private JSONObject reorder(User u, Map<String, String> p) throws Exception {
		List<?> list = "n".equals(p.get("type")) ? u.notes : u.modules;
		String id = p.getOrDefault("cramID", "");
		for (int i = 0; i < list.size(); i++) {
			Object o = list.get(i);
			if (id.equals(o instanceof Note ? ((Note) o).id : ((Module) o).id)) {
				@SuppressWarnings("unchecked")
				List<Object> l = (List<Object>) list;
				l.remove(i);
				int to = Math.max(1, Math.min(l.size() + 1, Integer.parseInt(p.getOrDefault("position", "1").trim())));
				l.add(to - 1, o);
				return ok();
			}
		}
		return fail("No such item");
	}

	private JSONObject deleteModule(User u, String id, String type) throws Exception {
		Iterator<?> it = (type.equals("n") ? u.notes : u.modules).iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (id.equals(o instanceof Note ? ((Note) o).id : ((Module) o).id)) {
				it.remove();
				if (o instanceof Note) {
					u.noteVersion++;
				}
				return obj("confirm", "1", "errorMsg", "", "noteVersion", u.noteVersion);
			}
		}
		return obj("confirm", "0", "errorMsg", "No such item", "noteVersion", u.noteVersion);
	}

	/** Subscribes to the feed at url, a catalogue channel made for it when it is new. */
	private JSONObject addRss(User u, String url, String label) throws Exception {
		Channel ch = null;
		for (Channel c : channels.values()) {
			if (c.kind.equals("rss") && c.url.equals(url)) {
				ch = c;
			}
		}
		if (ch == null) {
			Feeds.Feed feed;
			try {
				feed = Feeds.parse(Feeds.fetch(url), url);
			} catch (Exception e) {
				return fail("The address is not a readable RSS or Atom feed");
			}
			String title = feed.title.isEmpty() ? (label == null || label.isEmpty() ? url : label) : feed.title;
			ch = channel("c" + (++seq), title, "rss", url);
			ch.snapshot = "rss_icon";
		}
		if (module(u, ch) == null) {
			subscribe(u, ch);
		}
		return obj("confirm", "1", "errorMsg", "", "message", ch.ccid);
	}

	/**
	 * Subscribes to a keyword channel. Twitter and Weibo searches can't be had here, so it holds
	 * the items of this server's feeds that mention the keyword.
	 */
	private JSONObject addKeyword(User u, String keyword, String type) throws Exception {
		if (keyword.isEmpty()) {
			return fail("No keyword");
		}
		Channel ch = null;
		for (Channel c : channels.values()) {
			if (c.kind.equals("keyword") && c.label.equalsIgnoreCase(keyword) && c.data.optString("type").equals(type)) {
				ch = c;
			}
		}
		if (ch == null) {
			ch = channel("c" + (++seq), keyword, "keyword", "");
			ch.data = obj("type", type);
		}
		if (module(u, ch) == null) {
			subscribe(u, ch);
		}
		return obj("confirm", "1", "errorMsg", "", "message", ch.ccid);
	}

	// ------------------------------------------------------------------ channel content

	/** Fetches the channel's content again once REFRESH_MS has passed; a failed fetch keeps the old. */
	private void refresh(Channel ch) {
		long now = System.currentTimeMillis();
		if (now - ch.fetched < REFRESH_MS) {
			return;
		}
		ch.fetched = now;
		List<Item> list = new ArrayList<Item>();
		try {
			switch (ch.kind) {
			case "rss":
				Feeds.Feed feed = Feeds.parse(Feeds.fetch(ch.url), ch.url);
				ch.image = feed.image;
				for (Feeds.Entry e : feed.entries) {
					Item it = item(ch, e.guid.isEmpty() ? e.link + "|" + e.title : e.guid);
					it.title = e.title;
					it.link = e.link;
					it.desc = text(e.html, 300);
					it.image = e.image;
					it.width = e.width;
					it.height = e.height;
					it.time = e.time;
					it.date = e.time == 0 ? e.date : MINUTES.format(Instant.ofEpochMilli(e.time));
					list.add(it);
				}
				break;
			case "keyword":
				String word = ch.label.toLowerCase(Locale.ROOT);
				for (Channel c : new ArrayList<Channel>(channels.values())) {
					if (c.kind.equals("rss")) {
						refresh(c);
						for (Item it : c.items) {
							if ((it.title + " " + it.desc).toLowerCase(Locale.ROOT).contains(word)) {
								list.add(it);
							}
						}
					}
				}
				break;
			case "clip":
				list.add(clip(ch));
				break;
			case "stock":
				tickMarket(now);
				for (JSONObject s : entries(ch, "symbols")) {
					double[] q = quote(s);
					Item it = item(ch, s.getString("symbol"));
					it.title = String.format(Locale.US, "%s %s %.2f", s.getString("symbol"), s.optString("name"), q[0]);
					it.desc = String.format(Locale.US, "%+.2f (%+.2f%%) since the open at %.2f", q[0] - q[1], 100 * (q[0] - q[1]) / q[1], q[1]);
					it.time = marketTick;
					list.add(it);
				}
				break;
			case "weather":
				tickWeather(now);
				for (JSONObject c : entries(ch, "cities")) {
					int[] w = weather(c);
					Item it = item(ch, c.getString("city"));
					it.title = c.getString("city") + " " + w[0] + "°C " + SKIES[w[2]];
					it.desc = "Humidity " + w[1] + "%";
					it.time = weatherTick;
					list.add(it);
				}
				break;
			}
		} catch (Exception e) {
			System.err.println("[stubserver] cannot refresh " + ch.ccid + " " + ch.url + ": " + e);
			return;
		}
		list.sort(Comparator.comparingLong((Item it) -> -it.time));
		for (Item it : list) {
			if (it.date.isEmpty() && it.time != 0) {
				it.date = MINUTES.format(Instant.ofEpochMilli(it.time));
			}
		}
		List<String> before = new ArrayList<String>();
		for (Item it : ch.items) {
			before.add(it.id + it.title + it.desc);
		}
		List<String> after = new ArrayList<String>();
		for (Item it : list) {
			after.add(it.id + it.title + it.desc);
		}
		if (!before.equals(after) || ch.changed == 0) {
			ch.changed = now;
		}
		ch.items = list;
	}

	/** The item kept for key in channel ch, made with a new id the first time. */
	private Item item(Channel ch, String key) {
		Item it = itemsByKey.get(ch.ccid + "\n" + key);
		if (it == null) {
			it = new Item();
			it.id = "i" + (++seq);
			it.ch = ch;
			itemsByKey.put(ch.ccid + "\n" + key, it);
			items.put(it.id, it);
		}
		return it;
	}

	/** The part of the clip's page its catalogue entry selects (the body by default), links absolute. */
	private Item clip(Channel ch) throws Exception {
		Document doc = Jsoup.parse(new String(Feeds.fetch(ch.url), StandardCharsets.UTF_8), ch.url);
		Element part = doc.selectFirst(ch.data.optString("select", "body"));
		if (part == null) {
			part = doc.body();
		}
		for (Element e : part.select("[href]")) {
			e.attr("href", e.absUrl("href"));
		}
		for (Element e : part.select("[src]")) {
			e.attr("src", e.absUrl("src"));
		}
		ch.html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ org.jsoup.nodes.Entities.escape(ch.label) + "</title></head><body>" + part.outerHtml() + "</body></html>";
		Element img = part.selectFirst("img[src]");
		Item it = item(ch, ch.url);
		it.title = doc.title();
		it.desc = text(part.text(), 300);
		it.link = ch.url;
		it.image = img == null ? "" : img.attr("src");
		it.time = System.currentTimeMillis();
		return it;
	}

	private static List<JSONObject> entries(Channel ch, String key) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray a = ch.data.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			list.add(a.getJSONObject(i));
		}
		return list;
	}

	/** {price, open} of a symbol; the open is the catalogue's price. */
	private double[] quote(JSONObject s) throws Exception {
		return quotes.computeIfAbsent(s.getString("symbol"), k -> new double[] { s.optDouble("price", 100), s.optDouble("price", 100) });
	}

	/** {temperature, humidity, sky} of a city. */
	private int[] weather(JSONObject c) throws Exception {
		return weather.computeIfAbsent(c.getString("city"), k -> new int[] { c.optInt("temp", 20), c.optInt("humidity", 60), 0 });
	}

	/** Prices move by a small random step once a minute. */
	private void tickMarket(long now) {
		if (now - marketTick < 60000) {
			return;
		}
		if (marketTick != 0) {
			for (double[] q : quotes.values()) {
				q[0] = Math.max(0.01, q[0] * (1 + random.nextGaussian() * 0.01));
			}
		}
		marketTick = now;
	}

	/** Weather changes a little every ten minutes. */
	private void tickWeather(long now) {
		if (now - weatherTick < 600000) {
			return;
		}
		if (weatherTick != 0) {
			for (int[] w : weather.values()) {
				w[0] += random.nextInt(3) - 1;
				w[1] = Math.max(10, Math.min(100, w[1] + random.nextInt(7) - 3));
				if (random.nextInt(4) == 0) {
					w[2] = random.nextInt(SKIES.length);
				}
			}
		}
		weatherTick = now;
	}

	/** The user's stock or weather channels, or the catalogue's when the user has none. */
	private List<Channel> ofKind(User u, String kind) {
		List<Channel> list = new ArrayList<Channel>();
		for (Module m : u.modules) {
			if (m.ch.kind.equals(kind)) {
				list.add(m.ch);
			}
		}
		if (list.isEmpty()) {
			for (Channel ch : channels.values()) {
				if (ch.kind.equals(kind)) {
					list.add(ch);
				}
			}
		}
		return list;
	}

	private String stockHtml(User u) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (Channel ch : ofKind(u, "stock")) {
			refresh(ch);
			for (JSONObject s : entries(ch, "symbols")) {
				double[] q = quote(s);
				rows.append(String.format(Locale.US, "<tr><td>%s</td><td>%s</td><td>%.2f</td><td style=\"color:%s\">%+.2f (%+.2f%%)</td></tr>",
						s.getString("symbol"), s.optString("name"), q[0], q[0] >= q[1] ? "green" : "red", q[0] - q[1], 100 * (q[0] - q[1]) / q[1]));
			}
		}
		return page("Stocks", "<tr><th>Symbol</th><th>Name</th><th>Price</th><th>Change</th></tr>" + rows, marketTick);
	}

	private String weatherHtml(User u) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (Channel ch : ofKind(u, "weather")) {
			refresh(ch);
			for (JSONObject c : entries(ch, "cities")) {
				int[] w = weather(c);
				rows.append("<tr><td>").append(c.getString("city")).append("</td><td>").append(SKIES[w[2]]).append("</td><td>").append(w[0])
						.append(" °C</td><td>").append(w[1]).append("%</td></tr>");
			}
		}
		return page("Weather", "<tr><th>City</th><th>Sky</th><th>Temperature</th><th>Humidity</th></tr>" + rows, weatherTick);
	}

	private static String page(String title, String table, long time) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
				+ "</title><style>body{font-family:sans-serif}table{width:100%;border-collapse:collapse}td,th{padding:4px;border-bottom:1px solid #ddd;text-align:left}</style></head><body><h3>"
				+ title + "</h3><table>" + table + "</table><p>Updated " + SECONDS.format(Instant.ofEpochMilli(time)) + "</p></body></html>";
	}

	private JSONObject rssList(User u, Map<String, String> p) throws Exception {
		Channel ch;
		if ("true".equals(p.get("previewFlag"))) {
			ch = channels.get(p.getOrDefault("ccid", ""));
		} else {
			Module m = moduleById(u, p.getOrDefault("cramID", ""));
			ch = m == null ? null : m.ch;
		}
		if (ch == null) {
			return fail("No such channel");
		}
		refresh(ch);
		JSONArray list = new JSONArray();
		for (Item it : ch.items) {
			list.put(obj("id", it.id, "label", it.title, "desc", it.desc, "link", it.link, "imgURL", orNull(it.image), "pubDate", it.date,
					"width", it.width, "height", it.height));
		}
		return obj("errorMsg", "", "ccid", ch.ccid, "ad", obj("adMobIdAndroid", ch.ad, "adSenseURL", ""), "ajrl", list);
	}

	private static Module moduleById(User u, String id) {
		for (Module m : u.modules) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	/** A web clip's HTML by its cramID, or a note's content by its id. */
	private JSONObject content(User u, String id) throws Exception {
		Module m = moduleById(u, id);
		if (m != null && m.ch.kind.equals("clip")) {
			refresh(m.ch);
			return obj("channelContent", m.ch.html);
		}
		for (Note n : u.notes) {
			if (n.id.equals(id)) {
				return obj("channelContent", n.content);
			}
		}
		return fail("No such content");
	}

	/**
	 * Keeps the article at url (or the RSS item pid when there is no url) as a read-later note,
	 * with its readable content from the reader host.
	 */
	private JSONObject readItLater(User u, String url, String pid) throws Exception {
		Item it = items.get(pid);
		if (url.isEmpty() || url.equals("null")) {
			if (it == null) {
				return fail("No such article");
			}
			url = it.link;
		} else {
			for (Item i : items.values()) {
				if (url.equals(i.link)) {
					it = i;
				}
			}
		}
		for (Note n : u.notes) {
			if (!url.isEmpty() && url.equals(n.url)) {
				return ok();
			}
		}
		Note n = new Note();
		JSONObject page = url.isEmpty() ? null : ReaderHost.extract(url);
		if (page != null) {
			n.title = page.optString("title");
			n.content = page.optString("content");
			JSONArray images = page.optJSONArray("images");
			List<String> list = new ArrayList<String>();
			for (int i = 0; images != null && i < images.length(); i++) {
				list.add(uriEncode(images.getString(i)));
			}
			n.images = String.join(",", list);
			n.desc = text(Jsoup.parse(n.content).body().text(), 300);
		} else if (it != null) {
			String img = it.image.isEmpty() ? "" : "<p><img src=\"" + it.image + "\"></p>";
			n.content = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + org.jsoup.nodes.Entities.escape(it.title)
					+ "</title></head><body><h1>" + org.jsoup.nodes.Entities.escape(it.title) + "</h1>" + img + "<p>"
					+ org.jsoup.nodes.Entities.escape(it.desc) + "</p></body></html>";
			n.images = it.image.isEmpty() ? "" : uriEncode(it.image);
		} else {
			return fail("The article could not be read");
		}
		if (it != null) {
			n.title = n.title.isEmpty() ? it.title : n.title;
			n.desc = it.desc.isEmpty() ? n.desc : it.desc;
			n.icon = it.ch.image;
		}
		n.id = "n" + (++seq);
		n.url = url;
		n.time = System.currentTimeMillis();
		n.version = ++u.noteVersion;
		u.notes.add(0, n);
		return ok();
	}

	// ------------------------------------------------------------------ catalogue

	private JSONObject category(String englishName) throws Exception {
		for (int i = 0; i < categories.length(); i++) {
			if (categories.getJSONObject(i).getString("englishName").equalsIgnoreCase(englishName)) {
				return categories.getJSONObject(i);
			}
		}
		return null;
	}

	private int subscribers(Channel ch) {
		int n = 0;
		for (User u : users.values()) {
			n += module(u, ch) == null ? 0 : 1;
		}
		return n;
	}

	private static String letter(Channel ch) {
		return ch.kind.equals("rss") ? "r" : "w";
	}

	/** The catalogue's channels, at most the first page of each category: the app asks for page 2 of a full one. */
	private JSONObject allTags() throws Exception {
		JSONArray list = new JSONArray();
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Channel ch : channels.values()) {
			if (!ch.tag.isEmpty() && counts.merge(ch.tag.toLowerCase(Locale.ROOT), 1, Integer::sum) <= PAGE_SIZE) {
				list.put(obj("id", ch.ccid, "label", ch.label, "subCount", subscribers(ch), "snapshot", ch.snapshot, "url", ch.url,
						"mashupType", letter(ch), "tag", ch.tag));
			}
		}
		return obj("dcModelList", list);
	}

	/** Catalogue channels by tag, keyword or popularity (tab miniweb), or new feeds (google) and keywords (t), in pages of 25. */
	private JSONObject catalogueList(User u, Map<String, String> p) throws Exception {
		String tab = p.getOrDefault("tab", "miniweb");
		String keyword = p.getOrDefault("keyword", "").trim();
		JSONArray list = new JSONArray();
		if (tab.equals("t") || tab.equals("sina")) {
			if (!keyword.isEmpty()) {
				boolean added = false;
				for (Module m : u.modules) {
					added |= m.ch.kind.equals("keyword") && m.ch.label.equalsIgnoreCase(keyword);
				}
				list.put(obj("id", "0", "label", keyword, "subCount", "Posts that mention " + keyword, "alreadyAdded", String.valueOf(added),
						"snapshot", "", "url", "", "mashupType", tab));
			}
			return results(list);
		}
		if (tab.equals("google")) {
			for (String[] f : discover(keyword)) {
				boolean added = false;
				for (Module m : u.modules) {
					added |= m.ch.url.equals(f[1]);
				}
				list.put(obj("id", "0", "label", f[0], "subCount", f[1], "alreadyAdded", String.valueOf(added), "snapshot", "rss_icon",
						"url", f[1], "mashupType", "gRss"));
			}
			return results(list);
		}
		List<Channel> found = new ArrayList<Channel>();
		String tag = p.get("tag");
		for (Channel ch : channels.values()) {
			if (tag != null ? ch.tag.equalsIgnoreCase(tag)
					: p.containsKey("keyword") ? !ch.kind.equals("keyword") && (ch.label + " " + ch.tag + " " + ch.url).toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT))
					: !ch.tag.isEmpty()) {
				found.add(ch);
			}
		}
		if ("you might like".equalsIgnoreCase(tag)) {
			for (Channel ch : channels.values()) {
				if (!ch.tag.isEmpty() && module(u, ch) == null) {
					found.add(ch);
				}
			}
			found.sort(Comparator.comparingInt((Channel ch) -> u.topics.contains(ch.tag.toLowerCase(Locale.ROOT)) ? 0 : 1)
					.thenComparingInt(ch -> -subscribers(ch)));
		} else if (tag == null && !p.containsKey("keyword")) {
			found.sort(Comparator.comparingInt((Channel ch) -> -subscribers(ch)));
		}
		int page = 1;
		try {
			page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1").trim()));
		} catch (NumberFormatException e) {
		}
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
			Channel ch = found.get(i);
			list.put(obj("id", ch.ccid, "label", ch.label, "subCount", subscribers(ch), "alreadyAdded", String.valueOf(module(u, ch) != null),
					"snapshot", ch.snapshot, "url", ch.url, "mashupType", letter(ch)));
		}
		return results(list);
	}

	/** The list, or when it is empty the one item (id "0", label "null") by which the app knows there is no result. */
	private static JSONObject results(JSONArray list) throws Exception {
		if (list.length() == 0) {
			list.put(obj("id", "0", "label", "null", "subCount", "0", "alreadyAdded", "false", "snapshot", "", "url", "", "mashupType", ""));
		}
		return obj("dcModelList", list);
	}

	/**
	 * Feeds for the Google tab as {title, feed url}: an address is fetched and read as a feed or
	 * as a page that links its feeds; words are looked up in the feeds this server holds.
	 */
	private List<String[]> discover(String query) {
		List<String[]> found = new ArrayList<String[]>();
		if (query.isEmpty()) {
			return found;
		}
		if (query.contains("://") || (query.contains(".") && !query.contains(" "))) {
			String url = query.contains("://") ? query : "http://" + query;
			try {
				byte[] body = Feeds.fetch(url);
				try {
					found.add(new String[] { Feeds.parse(body, url).title, url });
				} catch (Exception notFeed) {
					Document doc = Jsoup.parse(new String(body, StandardCharsets.UTF_8), url);
					for (Element link : doc.select("link[rel=alternate][href]")) {
						if (link.attr("type").matches(".*(rss|atom).*")) {
							found.add(new String[] { link.attr("title").isEmpty() ? doc.title() : link.attr("title"), link.absUrl("href") });
						}
					}
				}
			} catch (IOException e) {
			}
			return found;
		}
		String word = query.toLowerCase(Locale.ROOT);
		for (Channel ch : new ArrayList<Channel>(channels.values())) {
			if (!ch.kind.equals("rss")) {
				continue;
			}
			refresh(ch);
			StringBuilder text = new StringBuilder(ch.label + " " + ch.url);
			for (Item it : ch.items) {
				text.append(' ').append(it.title);
			}
			if (text.toString().toLowerCase(Locale.ROOT).contains(word)) {
				found.add(new String[] { ch.label, ch.url });
			}
		}
		return found;
	}

	// ------------------------------------------------------------------ helpers

	private static JSONObject obj(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static JSONObject ok() throws Exception {
		return obj("confirm", "1", "errorMsg", "");
	}

	private static JSONObject fail(String message) throws Exception {
		return obj("confirm", "0", "errorMsg", message);
	}

	private static String orNull(String s) {
		return s == null || s.isEmpty() ? "null" : s;
	}

	/** Plain text of html, cut to at most max characters. */
	private static String text(String html, int max) {
		String t = Jsoup.parse(html).text();
		return t.length() <= max ? t : t.substring(0, max - 3) + "...";
	}

	/** android.net.Uri.encode: everything but letters, digits and _-!.~'()* percent-encoded as UTF-8. */
	private static String uriEncode(String s) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (x & 0xff);
			if (c < 128 && (Character.isLetterOrDigit(c) || "_-!.~'()*".indexOf(c) >= 0)) {
				b.append(c);
			} else {
				b.append('%').append(String.format("%02X", (int) c));
			}
		}
		return b.toString();
	}

	private static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}
}
