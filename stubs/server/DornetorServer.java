// Stands in for the Dornetor API server: the SDK's API endpoints (POST /<name>/mof.do), the web login
// and payment pages, the ad and toolbar pages, toolbar icons and the update file; and for Google's
// userinfo service (GET /oauth2/v1/userinfo?access_token=T), for the Google accounts in the settings. Members, players,
// orders, log lines and CPA records live in memory; the game's data comes from the settings file,
// which is read again on every request. Each thing recorded or changed is printed as one line.
// Run from the project root: java stubs/server/DornetorServer.java [port] [settingsFile]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class DornetorServer {

	static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
	// Keys of the protocol, as the client builds them (ConvertUtils.doReverse of its constants).
	static final String LOGIN_KEY = new StringBuilder("YOUR_SIGN_KEY").reverse().toString();
	static final String EJP_KEY = new StringBuilder("525095454950948948389088393433824035798136333430").reverse().toString();

	static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF8);

	static int port;
	static Path settingsFile;

	static class Member { String id, kind, login, passwordHash, gender, name; }
	static class Player { String id, memberId, serverId, loginToken; }
	static class Order { String orderNo, memberId, server, method, itemCode, status, extraInfo, googleOrderId; int price; }

	static class Reply extends Exception {
		final int code;
		Reply(int code, String message) { super(message); this.code = code; }
	}

	static final Map<String, Member> members = new HashMap<>();     // "account:a@b.c", "google:a@b.c", "facebook:<token>"
	static final Map<String, Member> membersById = new HashMap<>();
	static final Map<String, Player> players = new HashMap<>();     // "<memberId>/<serverId>"
	static final Map<String, Order> orders = new LinkedHashMap<>();
	static final List<String> logLines = new ArrayList<>();
	static final List<String> cpaRecords = new ArrayList<>();
	static int nextMember = 10001, nextPlayer = 50001, nextOrder = 1;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		settingsFile = Paths.get(args.length > 1 ? args[1] : "stubs/server/settings.properties");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", DornetorServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		print("DornetorServer listening on " + base() + "/ settings=" + settingsFile);
	}

	static void print(String line) {
		OUT.println(line);
		OUT.flush();
	}

	static String base() { return "http://127.0.0.1:" + port; }

	static void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			Properties s = settings();
			if (path.matches("/[a-z]+/mof\\.do") && ex.getRequestMethod().equals("POST")) {
				String name = path.substring(1, path.indexOf('/', 1));
				Map<String, Object> r = result(1, "成功");
				try {
					synchronized (DornetorServer.class) {
						if (!api(name, p, s, r)) { send(ex, 404, "text/plain", "no such API " + name); return; }
					}
				} catch (Reply e) {
					r = result(e.code, e.getMessage());
				}
				send(ex, 200, "application/json; charset=utf-8", json(r));
			} else if (path.equals("/oauth2/v1/userinfo")) {
				userinfo(ex, p, s);
			} else if (path.equals("/update/mof.apk")) {
				download(ex, s);
			} else if (path.startsWith("/icon/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", icon(path));
			} else if (path.equals("/page/login")) {
				synchronized (DornetorServer.class) { html(ex, loginPage(ex.getRequestMethod().equals("POST"), p)); }
			} else if (path.equals("/page/pay")) {
				synchronized (DornetorServer.class) { html(ex, payPage(ex.getRequestMethod().equals("POST"), p, s)); }
			} else if (path.startsWith("/ad/")) {
				html(ex, page("廣告", "<h3>廣告</h3><p>" + esc(path) + "</p>"));
			} else if (path.startsWith("/tool/")) {
				html(ex, toolPage(path, p, s));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	// One API call. Fills r (code 1 already set); a Reply thrown gives its code and message instead.
	static boolean api(String name, Map<String, String> p, Properties s, Map<String, Object> r) throws Reply {
		Map<String, Object> data = new LinkedHashMap<>();
		switch (name) {
		case "vc": // no parameters
			data.put("hasNewVersion", Boolean.parseBoolean(s.getProperty("update.pending", "false").trim()));
			break;
		case "auth": { // client, timestamp, account, password = md5(md5(pw) + key + timestamp), sig
			String account = need(p, "account"), password = need(p, "password"), timestamp = need(p, "timestamp");
			Member m = members.get("account:" + account);
			if (m == null || !md5(m.passwordHash + LOGIN_KEY + timestamp).equals(password)) {
				throw new Reply(301, "帳號或密碼錯誤");
			}
			print("login account=" + account + " id=" + m.id);
			signedIn(r, m, s);
			return true;
		}
		case "rgst": { // client, timestamp, account, password (plain), gender (M/F), sig
			String account = need(p, "account"), password = need(p, "password"), gender = need(p, "gender");
			if (members.containsKey("account:" + account)) {
				throw new Reply(402, "此帳號已經註冊過了");
			}
			Member m = newMember("account", account, gender, "");
			m.passwordHash = md5(password);
			signedIn(r, m, s);
			return true;
		}
		case "gauth": { // client, timestamp, email, gender, name, sig
			String email = need(p, "email");
			Member m = members.get("google:" + email);
			if (m == null) m = newMember("google", email, p.getOrDefault("gender", ""), p.getOrDefault("name", ""));
			print("login google=" + email + " id=" + m.id);
			signedIn(r, m, s);
			return true;
		}
		case "fauth": { // accessToken
			String token = need(p, "accessToken");
			Member m = members.get("facebook:" + token);
			if (m == null) m = newMember("facebook", token, "", "");
			print("login facebook=" + token + " id=" + m.id);
			signedIn(r, m, s);
			return true;
		}
		case "qplayer": { // client, timestamp, internalId, serverId, sig
			Member m = member(p);
			String serverId = need(p, "serverId");
			Player pl = players.get(m.id + "/" + serverId);
			String change = "player login";
			if (pl == null) {
				pl = new Player();
				pl.id = String.valueOf(nextPlayer++);
				pl.memberId = m.id;
				pl.serverId = serverId;
				players.put(m.id + "/" + serverId, pl);
				change = "player created";
			}
			pl.loginToken = UUID.randomUUID().toString().replace("-", "");
			print(change + " playerId=" + pl.id + " member=" + m.id + " server=" + serverId + " loginToken=" + pl.loginToken);
			data.put("playerId", pl.id);
			data.put("loginToken", pl.loginToken);
			break;
		}
		case "lsp": // client, timestamp, mid, dt, sig
			need(p, "mid");
			data.put("url", base() + "/page/login");
			break;
		case "ep": { // client, gameCode, gameServerCode2, internalId, extraInfo, sig
			Member m = member(p);
			Order o = newOrder(m, p.getOrDefault("gameServerCode2", ""), "web", p.getOrDefault("extraInfo", ""));
			print("order created orderNo=" + o.orderNo + " member=" + m.id + " server=" + o.server + " method=web");
			data.put("url", base() + "/page/pay?orderNo=" + o.orderNo);
			break;
		}
		case "cr": // client, sig
			data.put("currency", s.getProperty("currency", "").trim());
			data.put("rate", s.getProperty("rate", "").trim());
			break;
		case "gpcoe": { // ejp: {client, internalId, gameServerCode, itemCode, phone, gender, sig, extraInfo}
			Map<String, String> e = ejp(p);
			Member m = member(e);
			Map<String, String> item = item(s, need(e, "itemCode"));
			Order o = newOrder(m, e.getOrDefault("gameServerCode", ""), "google_play", e.getOrDefault("extraInfo", ""));
			o.itemCode = item.get("code");
			o.price = Integer.parseInt(item.get("price"));
			print("order created orderNo=" + o.orderNo + " member=" + m.id + " server=" + o.server + " method=google_play item="
					+ o.itemCode + " price=" + o.price + " phone=" + e.getOrDefault("phone", "") + " gender=" + e.getOrDefault("gender", ""));
			data.put("orderNo", o.orderNo);
			break;
		}
		case "gppde": { // ejp: {client, orderNo, orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken, sig}
			Map<String, String> e = ejp(p);
			Order o = orders.get(need(e, "orderNo"));
			if (o == null || !o.method.equals("google_play")) throw new Reply(702, "查無此訂單");
			if (!o.status.equals("created")) throw new Reply(703, "訂單已處理過");
			if (!o.itemCode.equals(e.get("productId")) || !"0".equals(e.get("purchaseState"))) throw new Reply(705, "購買資料不符");
			o.status = "delivered";
			o.googleOrderId = e.getOrDefault("orderId", "");
			print("order delivered orderNo=" + o.orderNo + " item=" + o.itemCode + " googleOrderId=" + o.googleOrderId
					+ " purchaseToken=" + e.getOrDefault("purchaseToken", ""));
			data.put("orderNo", o.orderNo);
			break;
		}
		case "mal": { // client, message, sig
			String message = need(p, "message");
			logLines.add(message);
			print("mal message=" + message);
			break;
		}
		case "ncr": { // internalId, gameServerCode2
			Member m = member(p);
			String server = need(p, "gameServerCode2");
			cpaRecords.add(m.id + "/" + server);
			print("ncr internalId=" + m.id + " server=" + server);
			break;
		}
		case "qfbapp": // client, timestamp, sig
			data.put("fbAppId", setting(s, "fbAppId", 600, "沒有 Facebook 應用程式編號"));
			break;
		case "qgpkey": // client, timestamp, sig
			data.put("googleAppId", setting(s, "googleAppId", 601, "沒有 Google 金鑰"));
			break;
		case "tb": { // client, gameCode, internalId, sig
			List<Object> items = new ArrayList<>();
			for (Map<String, String> t : items(s, "toolbar", "flag", "icon", "url", "description", "pageId")) {
				Map<String, Object> i = new LinkedHashMap<>();
				i.put("flag", Integer.parseInt(t.get("flag")));
				i.put("icon", t.get("icon").startsWith("/") ? "127.0.0.1:" + port + t.get("icon") : t.get("icon"));
				i.put("url", t.get("url").startsWith("/") ? base() + t.get("url") : t.get("url"));
				i.put("description", t.get("description"));
				i.put("pageId", t.get("pageId"));
				items.add(i);
			}
			if (items.isEmpty()) throw new Reply(602, "沒有工具列項目");
			r.put("data", items);
			return true;
		}
		default:
			return false;
		}
		r.put("data", data);
		return true;
	}

	// auth, rgst, gauth and fauth: the client reads internalId and adUrl at the top level.
	static void signedIn(Map<String, Object> r, Member m, Properties s) {
		String ad = s.getProperty("adUrl", "").trim();
		r.put("internalId", m.id);
		r.put("adUrl", ad.startsWith("/") ? base() + ad : ad);
	}

	static Member newMember(String kind, String login, String gender, String name) {
		Member m = new Member();
		m.id = String.valueOf(nextMember++);
		m.kind = kind;
		m.login = login;
		m.gender = gender;
		m.name = name;
		members.put(kind + ":" + login, m);
		membersById.put(m.id, m);
		print("member created " + kind + "=" + login + " id=" + m.id + " gender=" + gender + (name.isEmpty() ? "" : " name=" + name));
		return m;
	}

	static Member member(Map<String, String> p) throws Reply {
		Member m = membersById.get(p.getOrDefault("internalId", "0"));
		if (m == null) throw new Reply(202, "請先登入會員");
		return m;
	}

	static Order newOrder(Member m, String server, String method, String extraInfo) {
		Order o = new Order();
		o.orderNo = String.format("MOF%08d", nextOrder++);
		o.memberId = m.id;
		o.server = server;
		o.method = method;
		o.extraInfo = extraInfo;
		o.status = "created";
		orders.put(o.orderNo, o);
		return o;
	}

	static String need(Map<String, String> p, String name) throws Reply {
		String v = p.get(name);
		if (v == null || v.isEmpty()) throw new Reply(0, "缺少參數 " + name);
		return v;
	}

	static String setting(Properties s, String key, int code, String message) throws Reply {
		String v = s.getProperty(key, "").trim();
		if (v.isEmpty()) throw new Reply(code, message);
		return v;
	}

	static Map<String, String> item(Properties s, String code) throws Reply {
		for (Map<String, String> i : items(s, "item", "code", "name", "price")) {
			if (i.get("code").equals(code)) return i;
		}
		throw new Reply(701, "查無此商品 " + code);
	}

	// prefix.1.key, prefix.2.key, ... until the first key of a number is missing.
	static List<Map<String, String>> items(Properties s, String prefix, String... keys) {
		List<Map<String, String>> list = new ArrayList<>();
		for (int n = 1; s.getProperty(prefix + "." + n + "." + keys[0]) != null; n++) {
			Map<String, String> i = new LinkedHashMap<>();
			for (String k : keys) i.put(k, s.getProperty(prefix + "." + n + "." + k, "").trim());
			list.add(i);
		}
		return list;
	}

	// The 3DES parameter of gpcoe and gppde: Base64 of DESede/ECB/PKCS5Padding over a JSON object.
	static Map<String, String> ejp(Map<String, String> p) throws Reply {
		String v = need(p, "ejp");
		if (v.contains("%")) v = URLDecoder.decode(v, UTF8); // the client URL-encodes it before the form does
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(EJP_KEY.getBytes(UTF8), 24), "DESede"));
			return parseObject(new String(c.doFinal(Base64.getMimeDecoder().decode(v)), UTF8));
		} catch (Exception e) {
			throw new Reply(704, "ejp 無法解讀");
		}
	}

	// Google's userinfo: the settings' account whose token is the access token, else 401.
	static void userinfo(HttpExchange ex, Map<String, String> p, Properties s) throws IOException {
		// Only the access_token parameter is read; Google also takes the token in an
		// Authorization: Bearer header.
		for (Map<String, String> g : items(s, "google", "email", "token", "name", "gender")) {
			if (!g.get("token").isEmpty() && g.get("token").equals(p.get("access_token"))) {
				g.remove("token");
				// Only email, name and gender are sent, taken from the settings; Google's userinfo
				// also returns fields such as id, verified_email and picture.
				send(ex, 200, "application/json; charset=utf-8", json(g));
				return;
			}
		}
		// Code and message sit at the top level of the body here, while Google's APIs put them
		// inside an "error" object.
		send(ex, 401, "application/json; charset=utf-8", json(result(401, "Invalid Credentials")));
	}

	// ---- pages ----

	static String loginPage(boolean post, Map<String, String> p) {
		String account = p.getOrDefault("account", ""), note = "";
		if (post) {
			Member m = members.get("account:" + account);
			Map<String, Object> r;
			if (m != null && m.passwordHash.equals(md5(p.getOrDefault("password", "")))) {
				print("login web account=" + account + " id=" + m.id);
				r = result(1, "登入成功");
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("internalId", m.id);
				r.put("data", d);
				return page("登入", "<p>登入成功</p><div style=\"display:none\">###" + json(r) + "###</div>"
						+ "<script>window.ANDROID_LOGIN.doLogin(\"" + m.id + "\");</script>");
			}
			r = result(301, "帳號或密碼錯誤");
			note = "<p style=\"color:red\">帳號或密碼錯誤</p><div style=\"display:none\">###" + json(r) + "###</div>";
		}
		return page("會員登入", "<h3>會員登入</h3>" + note
				+ "<form method=\"post\" action=\"/page/login\">"
				+ "<input name=\"account\" type=\"email\" placeholder=\"帳號 (Email)\" value=\"" + esc(account) + "\"><br>"
				+ "<input name=\"password\" type=\"password\" placeholder=\"密碼\"><br>"
				+ "<button id=\"login\" type=\"submit\">登入</button></form>"
				+ "<button id=\"facebook\" onclick=\"window.ANDROID_LOGIN.doOpenIdLogin(0)\">Facebook 登入</button> "
				+ "<button id=\"googleplus\" onclick=\"window.ANDROID_LOGIN.doOpenIdLogin(1)\">Google+ 登入</button> "
				+ "<button id=\"google\" onclick=\"window.ANDROID_LOGIN.doOpenIdLogin(2)\">Google 帳號登入</button>");
	}

	static String payPage(boolean post, Map<String, String> p, Properties s) {
		Order o = orders.get(p.getOrDefault("orderNo", ""));
		Map<String, Object> r;
		if (o == null || !o.method.equals("web") || !o.status.equals("created")) {
			r = result(o == null ? 702 : 703, o == null ? "查無此訂單" : "訂單已處理過");
			return page("儲值", "<p>" + r.get("message") + "</p><div style=\"display:none\">###" + json(r) + "###</div>");
		}
		if (post) {
			Map<String, String> item = null;
			try { item = item(s, p.getOrDefault("itemCode", "")); } catch (Reply e) { r = result(e.code, e.getMessage()); }
			if (item != null) {
				o.itemCode = item.get("code");
				o.price = Integer.parseInt(item.get("price"));
				o.status = "completed";
				print("order completed orderNo=" + o.orderNo + " item=" + o.itemCode + " price=" + o.price);
				r = result(1, "儲值成功");
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("orderNo", o.orderNo);
				r.put("data", d);
				return page("儲值成功", "<p>儲值成功 " + esc(item.get("name")) + "</p><div style=\"display:none\">###" + json(r) + "###</div>"
						+ "<script>window.ANDROID.mWebViewfinish(\"" + jsEsc(o.itemCode) + "\", \"" + o.orderNo + "\", " + o.price + ");</script>");
			}
		}
		Member m = membersById.get(o.memberId);
		String currency = esc(s.getProperty("currency", "").trim());
		StringBuilder b = new StringBuilder("<h3>儲值</h3><p>電話 <input id=\"phone\" type=\"tel\"></p>");
		for (Map<String, String> i : items(s, "item", "code", "name", "price")) {
			String code = esc(i.get("code"));
			b.append("<div class=\"item\"><b>").append(esc(i.get("name"))).append("</b> ").append(esc(i.get("price"))).append(' ').append(currency)
				.append(" <form method=\"post\" action=\"/page/pay\" style=\"display:inline\">")
				.append("<input type=\"hidden\" name=\"orderNo\" value=\"").append(o.orderNo).append("\">")
				.append("<input type=\"hidden\" name=\"itemCode\" value=\"").append(code).append("\">")
				.append("<button type=\"submit\">網頁付款</button></form> ")
				.append("<button onclick=\"googlePlay('").append(esc(jsEsc(i.get("code")))).append("', '").append(esc(i.get("price")))
				.append("')\">Google Play</button></div>");
		}
		b.append("<script>function googlePlay(code, amount) { window.ANDROID.setPurchaseInfo(code, document.getElementById('phone').value, '")
			.append(esc(jsEsc(m.gender))).append("', amount); }</script>");
		return page("儲值", b.toString());
	}

	static String toolPage(String path, Map<String, String> p, Properties s) {
		String title = path;
		for (Map<String, String> t : items(s, "toolbar", "url", "description")) {
			if (t.get("url").equals(path)) title = t.get("description");
		}
		return page(title, "<h3>" + esc(title) + "</h3><p>" + esc(path) + "</p>");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
	}

	// A plain square PNG whose colour follows the icon's name.
	static byte[] icon(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f).getRGB();
		for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// The update file, whole or one "Range: bytes=a-b" part (b past the end is cut to the end).
	static void download(HttpExchange ex, Properties s) throws IOException {
		String name = s.getProperty("update.file", "").trim();
		Path file = Paths.get(name);
		if (name.isEmpty() || !Files.isRegularFile(file)) { send(ex, 404, "text/plain", "no update file"); return; }
		byte[] all = Files.readAllBytes(file);
		int from = 0, to = all.length - 1, status = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] ab = range.substring(6).split("-", 2);
			from = Integer.parseInt(ab[0].trim());
			if (ab.length > 1 && !ab[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(ab[1].trim()));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
				send(ex, 416, "text/plain", "range not satisfiable");
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] body = Arrays.copyOfRange(all, from, to + 1);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			ex.sendResponseHeaders(status, -1);
		} else {
			send(ex, status, "application/vnd.android.package-archive", body);
		}
	}

	// ---- HTTP, settings, JSON ----

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), UTF8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (part.isEmpty()) continue;
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
			p.put(URLDecoder.decode(k, UTF8), URLDecoder.decode(v, UTF8));
		}
		return p;
	}

	static Properties settings() throws IOException {
		Properties s = new Properties();
		try (Reader r = Files.newBufferedReader(settingsFile, UTF8)) {
			s.load(r);
		}
		return s;
	}

	static void html(HttpExchange ex, String html) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", html);
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(UTF8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, Object> result(int code, String message) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", code);
		r.put("message", message);
		return r;
	}

	static String md5(String text) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8))) b.append(String.format("%02x", x));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	static String jsEsc(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		StringBuilder b = new StringBuilder();
		if (o instanceof Map || o instanceof List) {
			boolean map = o instanceof Map;
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
				b.append(b.length() == 0 ? "" : ",");
				if (map) b.append(json(((Map.Entry<?, ?>) e).getKey().toString())).append(':').append(json(((Map.Entry<?, ?>) e).getValue()));
				else b.append(json(e));
			}
			return map ? "{" + b + "}" : "[" + b + "]";
		}
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c == '<' || c == '>' || c == '#') b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return "\"" + b + "\"";
	}

	// A flat JSON object (strings, numbers, booleans, null) as text values.
	static Map<String, String> parseObject(String t) {
		Map<String, String> m = new LinkedHashMap<>();
		int[] i = { t.indexOf('{') + 1 };
		while (true) {
			skip(t, i);
			if (t.charAt(i[0]) == '}') return m;
			String key = string(t, i);
			skip(t, i);
			i[0]++; // ':'
			skip(t, i);
			String value;
			if (t.charAt(i[0]) == '"') {
				value = string(t, i);
			} else {
				int start = i[0];
				while (",}".indexOf(t.charAt(i[0])) < 0) i[0]++;
				value = t.substring(start, i[0]).trim();
			}
			m.put(key, value);
			skip(t, i);
			if (t.charAt(i[0]) == ',') i[0]++;
		}
	}

	static void skip(String t, int[] i) {
		while (Character.isWhitespace(t.charAt(i[0]))) i[0]++;
	}

	static String string(String t, int[] i) {
		StringBuilder b = new StringBuilder();
		i[0]++; // opening quote
		for (char c; (c = t.charAt(i[0]++)) != '"'; ) {
			if (c != '\\') { b.append(c); continue; }
			c = t.charAt(i[0]++);
			switch (c) {
			case 'n': b.append('\n'); break;
			case 't': b.append('\t'); break;
			case 'r': b.append('\r'); break;
			case 'b': b.append('\b'); break;
			case 'f': b.append('\f'); break;
			case 'u': b.append((char) Integer.parseInt(t.substring(i[0], i[0] + 4), 16)); i[0] += 4; break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
