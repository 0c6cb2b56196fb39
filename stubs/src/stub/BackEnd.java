// Stand-in for the app's PHP back end (every host in stubs/hosts; http on 127.0.0.1:80, https on :443) and for its payment pages.
// Billing (pay.example): GET /pay.php?uid=<uid>&id=<ad id or 0>&sku=<product>&mablagh=<toman> answers "unpaid" unless BackEnd.paid;
// then it answers "paid" and applies the purchase: sku "sharj" credits uid's wallet by mablagh; an ad sku containing "ani" sets
// the instant label, one containing "bala" bumps the ad (60 min with ani, else 30), and est*/game*/bazi* approve a paid job or
// game ad (and complete a type change made in EditAd). A purchase with no such user or ad answers "unpaid".
package stub;

import com.sun.net.httpserver.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import stub.Store.*;

public class BackEnd implements HttpHandler {
	/** The billing stand-in's answer; only test code sets it true. */
	public static volatile boolean paid = false;
	/** What getLastUpdate.php reports (-Dstub.lastVersion, else 10, the manifest's versionCode). */
	public static volatile int lastVersion = 10;
	static final int PAGE = 20, REF_MIN_BALANCE = 1000, REF_REWARD = 500;
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	static final String NOT_FOUND = "{\"contacts\":[],\"error\":\"notFoundss\"}";
	static final List<String> ORDINARY = List.of("omu", "est", "game");
	static final SecureRandom RND = new SecureRandom();
	static Store st;
	static boolean started;

	Map<String, String> q = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub back end listening on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	public static synchronized void start() {
		if (started) return;
		try {
			reset();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			char[] pw = "stubstub".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub.jks")), pw), pw);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer s : new HttpServer[] { http, https }) {
				s.createContext("/", new BackEnd());
				s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
			}
			// started from a daemon thread so that the servers' own threads are daemons and never hold a JVM open
			Thread t = new Thread(() -> { http.start(); https.start(); });
			t.setDaemon(true);
			t.start();
			t.join();
			started = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Reloads the store from the seed files and puts the billing answer and the reported version back. */
	public static synchronized void reset() {
		try {
			st = new Store(new File(System.getProperty("stub.data", "stubs/data")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		paid = false;
		lastVersion = Integer.getInteger("stub.lastVersion", 10);
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		int code = 200;
		byte[] out;
		String type;
		String path = x.getRequestURI().getPath();
		try {
			BackEnd c = new BackEnd();
			c.q = form(x.getRequestURI().getRawQuery());
			byte[] body = x.getRequestBody().readAllBytes();
			if (x.getRequestMethod().equals("POST")) c.q.putAll(form(new String(body, ISO_8859_1)));
			Object r;
			synchronized (BackEnd.class) {
				r = c.route(path.substring(1));
			}
			if (r == null) {
				code = 404;
				out = "not found".getBytes(UTF_8);
				type = "text/plain";
			} else if (r instanceof byte[]) {
				out = (byte[]) r;
				type = path.endsWith(".png") ? "image/png" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
			} else {
				out = ((String) r).getBytes(UTF_8);
				type = ((String) r).startsWith("{") ? "application/json" : "text/html; charset=utf-8";
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			out = String.valueOf(e).getBytes(UTF_8);
			type = "text/plain";
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(out);
		}
	}

	Object route(String p) throws IOException {
		int sl = p.indexOf('/');
		if (sl > 0) return file(p.substring(0, sl).toLowerCase(), p.substring(sl + 1));
		switch (p.toLowerCase()) {
			case "app.apk": case "update.apk": {
				File f = new File(st.dir, p.toLowerCase());
				return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			}
			case "pay.php": return pay();
			case "stats.php": return st.lastCats;
			case "getlastupdate.php": return "" + lastVersion;
			case "index.php": return webAd();
			case "getcats.php": return cats();
			case "getcities.php": return rows(st.cities, "id", "name", "province");
			case "getformcats.php": return rows(st.fields, "onvan", "catid", "id", "types", "list");
			case "getcontactus.php": return rows(st.contact, "name", "id");
			case "getpage.php": return web(st.pages.getOrDefault(s("page"), ""));
			case "getbalabeman.php": return st.pages.getOrDefault("balabeman", "");
			case "getamar.php": return amar();
			case "getnews.php": return news();
			case "getnewsfull.php": return newsFull();
			case "getads.php": return adList(s("adType").isEmpty() ? List.of("omu", "est") : List.of(s("adType")), false);
			case "getadsgame.php": return adList(List.of("game"), true);
			case "getadsrequests.php": return adsRequests();
			case "getspecialads.php": return special();
			case "getspecialadslike.php": return favs(List.of("vije", "mos"), false);
			case "getekhtesasiads.php": return exclusive();
			case "getdetails.php": return details();
			case "getspecialdetails.php": return specialDetails();
			case "getadschema.php": return schema();
			case "getdetailsedit.php": return detailsEdit();
			case "getadd.php": return add();
			case "geteditadd.php": return editAd();
			case "getdelad.php": return delAd();
			case "getertegha.php": return ertegha();
			case "getcheckbon.php": { User u = st.user(i("uid")); return u != null && bon(u) ? "1" : "0"; }
			case "gettakhalof2.php": return report();
			case "getmsgprivate.php": return msgPrivate();
			case "getlogin.php": return login();
			case "getlogin2.php": { User u = st.user(i("us")); return u == null ? NOT_FOUND : loginRow(u, false); }
			case "getregemail.php": return register();
			case "getforgotpass.php": return forgot();
			case "geteditpass.php": return editPass();
			case "geteditprofile.php": return editProfile();
			case "getprofileimg.php": return profileImg();
			case "getnumads.php": return "" + st.ads.values().stream().filter(a -> a.uid == i("uid") && ORDINARY.contains(a.kind)).count();
			case "getmojudi.php": { User u = st.user(i("id")); return u == null ? "0" : "" + u.mojudi; }
			case "getcheckmoaref.php": return checkMoaref();
			case "getnummoaref.php": return "" + referred(i("id"));
			case "getmoarefs.php": return moarefs();
			case "getbestmoarefs.php": return best();
			case "getmsges.php": return inbox();
			case "getdelmsg.php": return delMsg();
			case "getchat.php": return chat();
			case "getunreadchat2.php": return unread();
			case "getblockuser.php": return block();
			case "getuserimg.php": { User u = st.byName(s("u")); return u == null ? "" : u.pimage; }
			case "getmosabeghe.php": return contest();
			case "getjoinmosabeghe.php": return join();
			case "getrequest.php": return request();
			case "getconcatsmsg.php": st.support.add(s("uid") + " [" + s("part") + "] " + s("msg")); return "ok";
			case "getcontact.php": st.support.add(s("name") + " " + s("tel") + " " + s("email") + ": " + s("payam")); return "ok";
			default: return null;
		}
	}

	// ---- request and reply helpers

	String s(String k) { String v = q.get(k); return v == null ? "" : v; }

	int i(String k) { return Store.num(s(k)); }

	/** The user named by uidKey whose token is p, or null. */
	User auth(String uidKey) {
		User u = st.user(i(uidKey));
		return u != null && u.token.equals(s("p")) ? u : null;
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
		}
		return m;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** A JSON object from key, value pairs; non-ASCII written literally. */
	static String obj(Object... kv) {
		StringBuilder b = new StringBuilder("{");
		for (int k = 0; k < kv.length; k += 2) {
			if (k > 0) b.append(',');
			str(b, kv[k]);
			b.append(':');
			str(b, kv[k + 1]);
		}
		return b.append('}').toString();
	}

	static void str(StringBuilder b, Object o) {
		b.append('"');
		for (char c : String.valueOf(o).toCharArray())
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		b.append('"');
	}

	static String list(List<String> rows) { return "{\"contacts\":[" + String.join(",", rows) + "]}"; }

	static <T> List<T> page(List<T> l, int n) {
		int from = Math.min(l.size(), n * PAGE);
		return l.subList(from, Math.min(l.size(), from + PAGE));
	}

	static String rows(List<Map<String, String>> table, String... keys) {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : table) {
			Object[] kv = new Object[keys.length * 2];
			for (int k = 0; k < keys.length; k++) { kv[2 * k] = keys[k]; kv[2 * k + 1] = r.get(keys[k]); }
			out.add(obj(kv));
		}
		return list(out);
	}

	/** HTML for WebView.loadData: '%' and '#' escaped. */
	static String web(String html) { return html.replace("%", "%25").replace("#", "%23"); }

	static String b(boolean v) { return v ? "1" : "0"; }

	static String token(int n, String chars) {
		StringBuilder b = new StringBuilder();
		while (b.length() < n) b.append(chars.charAt(RND.nextInt(chars.length())));
		return b.toString();
	}

	static String now() { return jalali(System.currentTimeMillis(), true); }

	static String today() { return jalali(System.currentTimeMillis(), false); }

	static String jalali(long t, boolean time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		int gy = c.get(Calendar.YEAR), gm = c.get(Calendar.MONTH) + 1, gy2 = gm > 2 ? gy + 1 : gy;
		int[] before = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
		long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + c.get(Calendar.DAY_OF_MONTH) + before[gm - 1];
		long jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
		long jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30, jd = 1 + (days < 186 ? days % 31 : (days - 186) % 30);
		String d = String.format(Locale.ROOT, "%d/%02d/%02d", jy, jm, jd);
		return time ? d + String.format(Locale.ROOT, " %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) : d;
	}

	Object file(String folder, String name) throws IOException {
		if (!List.of("pictures", "userspic", "opitures", "newspictures").contains(folder) || name.contains("/")) return null;
		byte[] b = st.files.get(folder + "/" + name);
		File f = new File(st.dir, "img/" + name);
		return b != null ? b : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Saves a Base64 upload in folder; returns its name, or "" when there is none. */
	static String save(String folder, String name, String b64) {
		String t = b64.replaceAll("\\s", "");
		if (t.isEmpty()) return "";
		try {
			st.files.put(folder + "/" + name, Base64.getDecoder().decode(t));
			return name;
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	static String pimage(int uid) { User u = st.user(uid); return u == null ? "" : u.pimage; }

	static int prov(int city) { return st.province.getOrDefault(city, 0); }

	static Set<Integer> ids(String s) {
		Set<Integer> l = new HashSet<>();
		for (String t : s.split(",")) if (t.trim().matches("\\d{1,9}")) l.add(Integer.parseInt(t.trim()));
		return l;
	}

	static final Comparator<Ad> ORDER = (a, b) -> a.bumped() != b.bumped() ? (a.bumped() ? -1 : 1) : b.id - a.id;

	// ---- reference data and pages

	String cats() {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : st.cats)
			out.add(obj("name", r.get("name"), "img", "", "id", r.get("id"), "parrent_id", r.get("parent"), "lastCats", st.lastCats));
		return list(out);
	}

	String news() {
		List<String> out = new ArrayList<>();
		for (Map<String, String> r : page(st.news, i("page"))) out.add(obj("id", r.get("id"), "img", r.get("img"), "onvan", r.get("onvan"), "dates", r.get("dates")));
		return list(out);
	}

	String newsFull() {
		for (Map<String, String> r : st.news) if (r.get("id").equals("" + i("id"))) return web(r.get("html"));
		return "";
	}

	String amar() {
		int active = 0, added = 0, visits = 0;
		for (Ad a : st.ads.values()) if (ORDINARY.contains(a.kind)) {
			if (a.act && !a.ban) active++;
			if (a.dates.equals(today())) added++;
			visits += a.visits;
		}
		return web("<h3>آمار امروز " + today() + "</h3>تعداد کاربران : " + st.users.size() + "<br>آگهی های فعال : " + active
				+ "<br>آگهی های ثبت شده امروز : " + added + "<br>بازدید آگهی ها : " + visits);
	}

	Object webAd() {
		Ad a = st.ads.get(i("id"));
		if (a == null) return null;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + a.onvan + "</title></head><body dir=\"rtl\"><h1>" + a.onvan
				+ "</h1><img src=\"/pictures/" + a.img + "\"><p>" + a.tozih + "</p><p>" + a.price + "</p><p>" + a.tel + "</p></body></html>";
	}

	// ---- ad lists

	String adRow(Ad a, boolean game) {
		String[] head = { "id", "" + a.id, "onvan", a.onvan, "dates", a.dates, "name", a.name, "img", a.img, "pimage", pimage(a.uid) };
		String[] tail = { "fori", b(a.fori), "ban", b(a.ban), "act", b(a.act), "price", a.price };
		List<Object> kv = new ArrayList<>(Arrays.asList(head));
		if (!game) kv.addAll(List.of("ostan", "" + a.ostan, "shahr", "" + a.shahr));
		kv.addAll(Arrays.asList(tail));
		return obj(kv.toArray());
	}

	/** getAds.php / getAdsGame.php: favourites, my ads (mine=true), another user's ads (uid), or the filtered public list (with vipAd rows). */
	String adList(List<String> kinds, boolean game) {
		if (q.containsKey("fav")) return favs(kinds, game);
		boolean mine = s("mine").equals("true"), others = !mine && !s("uid").isEmpty(), ani = s("ani").equals("true");
		String search = s("search").replace('-', ' ').trim().toLowerCase();
		int uid = i("uid"), city = i("city"), ostan = i("ostan"), cat = i("cat"), sub = i("subcat");
		List<Ad> l = new ArrayList<>();
		for (Ad a : st.ads.values()) {
			if (!kinds.contains(a.kind) || (mine || others) && a.uid != uid) continue;
			if (!mine && (!a.act || a.ban)) continue;
			if (!mine && (ani && !a.fori || (sub != 0 ? a.subcat != sub : cat != 0 && a.cat != cat)
					|| (city != 0 ? a.shahr != city && !(a.shahr == -1 && a.ostan == prov(city)) : ostan != 0 && a.ostan != ostan)
					|| !search.isEmpty() && !(a.onvan + " " + a.tozih).toLowerCase().contains(search))) continue;
			l.add(a);
		}
		l.sort(ORDER);
		List<String> out = new ArrayList<>();
		if (!mine && !others && cat != 0 && i("page") == 0) // sponsored rows: the category's special ads open the first page
			for (Ad a : st.ads.values()) if (a.kind.equals("vije") && a.act && a.cat == cat)
				out.add(obj("id", a.id, "onvan", a.txt, "dates", a.dates, "name", "vipAd", "img", a.img, "pimage", "", "ostan", a.ostan,
						"shahr", a.shahr, "fori", "0", "ban", "0", "act", "1", "price", ""));
		for (Ad a : page(l, i("page"))) out.add(adRow(a, game));
		return list(out);
	}

	String favs(List<String> kinds, boolean game) {
		Set<Integer> ids = ids(s("fav"));
		List<String> out = new ArrayList<>();
		for (Ad a : st.ads.values()) if (kinds.contains(a.kind) && ids.contains(a.id))
			out.add(a.kind.equals("vije") || a.kind.equals("mos") ? specRow(a) : a.kind.equals("ekhtesasi") ? exRow(a) : adRow(a, game));
		return list(out);
	}

	String adsRequests() {
		List<Ad> l = new ArrayList<>();
		for (Ad a : st.ads.values()) if (a.kind.equals(s("adType")) && a.act && !a.ban)
			for (Req r : st.reqs)
				if (r.uid == i("uid") && (r.subcat != 0 ? a.subcat == r.subcat : r.cat == 0 || a.cat == r.cat)
						&& (r.ostan <= 0 || a.ostan == r.ostan) && (r.shahr <= 0 || a.shahr == r.shahr || a.shahr == -1)) {
					l.add(a);
					break;
				}
		l.sort(ORDER);
		List<String> out = new ArrayList<>();
		for (Ad a : page(l, i("page"))) out.add(adRow(a, false));
		return list(out);
	}

	String specRow(Ad a) { return obj("id", a.id, "img", a.img, "txt", a.txt, "t", a.kind.equals("mos") ? "1" : "0", "ostan", a.ostan, "shahr", a.shahr); }

	String exRow(Ad a) { return obj("id", a.id, "img", a.img, "ostan", a.ostan, "shahr", a.shahr, "txt", a.txt); }

	/** Special ads and contests; cat, city and ostan 0 mean no filter, an ad with 0 / -1 there shows everywhere. */
	String special() {
		int cat = i("cat"), city = i("city"), ostan = i("ostan");
		List<Ad> l = new ArrayList<>();
		for (Ad a : st.ads.values())
			if ((a.kind.equals("vije") || a.kind.equals("mos")) && a.act && (cat == 0 || a.cat == 0 || a.cat == cat)
					&& (city == 0 || a.shahr == city || a.shahr <= 0 && (a.ostan == 0 || a.ostan == prov(city)))
					&& (ostan == 0 || a.ostan == 0 || a.ostan == ostan)) l.add(a);
		l.sort(ORDER);
		List<String> out = new ArrayList<>();
		for (Ad a : page(l, i("page"))) out.add(specRow(a));
		return list(out);
	}

	String exclusive() {
		if (q.containsKey("fav")) return favs(List.of("ekhtesasi"), false);
		List<Ad> l = new ArrayList<>();
		for (Ad a : st.ads.values()) if (a.kind.equals("ekhtesasi") && a.act) l.add(a);
		l.sort(ORDER);
		List<String> out = new ArrayList<>();
		for (Ad a : page(l, i("page"))) out.add(exRow(a));
		return list(out);
	}

	// ---- one ad

	String details() {
		Ad a = st.ads.get(i("id"));
		if (a == null) return list(List.of());
		a.visits++;
		User u = st.user(a.uid);
		StringBuilder more = new StringBuilder();
		for (Map.Entry<Integer, String> e : a.more.entrySet())
			more.append("<b>").append(st.field(e.getKey())).append(" :</b> ").append(e.getValue()).append("<br />");
		return list(List.of(obj("bigimg", a.bigimg, "tozih", a.tozih, "tel", a.tel, "uid", a.uid, "email", a.email, "price", a.price,
				"dates", a.dates, "numVisited", a.visits, "payam", b(a.payam), "more", more.length() == 0 ? "0" : more, "pimage", pimage(a.uid),
				"name", a.name, "onvan", a.onvan, "ostan", a.kind.equals("game") ? "" : a.ostan, "shahr", a.shahr, "img", a.img,
				"username", u == null ? "" : u.username, "fori", b(a.fori))));
	}

	String specialDetails() {
		Ad a = st.ads.get(i("id"));
		if (a == null) return list(List.of());
		a.visits++;
		return list(List.of(obj("bigimg", a.bigimg, "tozih", a.tozih.replace("\n", "<br />"), "tel", a.tel, "email", a.email, "price", a.price,
				"dates", a.dates, "img", a.img, "ostan", a.ostan, "onvan", a.onvan, "shahrestan", a.shahr, "namefamil", a.name, "numVisited", a.visits)));
	}

	String schema() {
		Ad a = st.ads.get(i("id"));
		if (a == null) return "{\"error\":\"noAd\"}";
		return list(List.of(obj("onvan", a.onvan, "dates", a.dates, "name", a.name, "img", a.img, "ostan", a.ostan, "pimage", pimage(a.uid), "shahr", a.shahr)));
	}

	String detailsEdit() {
		Ad a = st.ads.get(i("id"));
		if (a == null) return list(List.of());
		List<Object> kv = new ArrayList<>(Arrays.asList("onvan", a.onvan, "name", a.name, "tel", a.tel, "email", a.email, "price", a.price,
				"tozih", a.tozih, "payam", b(a.payam), "ostan", a.ostan, "shahr", a.shahr, "cat", a.cat, "subcat", a.subcat, "adKind", a.kind,
				"len", a.more.size()));
		int k = 0;
		for (Map.Entry<Integer, String> e : a.more.entrySet()) kv.addAll(List.of("subcat" + ++k, e.getKey() + "#" + e.getValue()));
		return list(List.of(obj(kv.toArray())));
	}

	/** The form fields getAdd.php and getEditAdd.php share; t is addType (0 omu, 1 est, 2 game). */
	void fill(Ad a, int t) {
		a.name = s("name"); a.email = s("email"); a.tel = s("tel"); a.onvan = s("onvan"); a.subcat = i("subcat");
		Integer up = st.parent.get(a.subcat);
		a.cat = up != null && up != 0 ? up : t == 1 ? 56 : t == 2 ? 70 : i("catid");
		if (t != 2) { a.ostan = i("ostan") - 1; a.shahr = i("shahrestan"); } // the app posts province id + 1
		a.price = s("gheymat"); a.tozih = s("tozihat_kamel");
		a.payam = !s("payam").equals("true"); // payam=true: messages disabled
		a.more.clear();
		for (int j = 0; j < i("EditTextLen"); j++) if (q.containsKey("t" + j) && q.containsKey("subCatId" + j)) a.more.put(i("subCatId" + j), s("t" + j));
		for (int j = 0; j < i("SpinnerLen"); j++) if (q.containsKey("s" + j) && q.containsKey("ssubCatId" + j)) a.more.put(i("ssubCatId" + j), s("s" + j));
	}

	String add() {
		User u = st.user(i("uid"));
		if (u == null) return "noUser";
		Ad a = new Ad();
		int t = i("addType");
		a.id = st.nextAd++; a.uid = u.id; a.dates = today(); a.kind = t == 1 ? "est" : t == 2 ? "game" : "omu";
		fill(a, t);
		StringBuilder big = new StringBuilder();
		for (int k = 1; k <= 4; k++) {
			String n = save("opitures", a.id + "_" + k + ".jpg", s("img" + k));
			if (!n.isEmpty()) big.append(n).append('#');
		}
		a.bigimg = big.toString();
		a.img = save("pictures", a.id + ".jpg", s("simgsmall"));
		st.ads.put(a.id, a);
		if (s("bon").equals("true") && bon(u)) { // the voucher: instant + bump, and the fee of a job or game ad
			u.bonUsed = true;
			buy(a, t == 0 ? "anibala" : a.kind + "anibala");
		}
		return "ok" + a.id;
	}

	String editAd() {
		User u = auth("uid");
		Ad a = st.ads.get(i("adId"));
		if (u == null || a == null || a.uid != u.id) return "noUser";
		int t = i("addType");
		String k = t == 1 ? "est" : t == 2 ? "game" : "omu";
		fill(a, t);
		a.ban = false;
		if (k.equals("omu")) { a.kind = k; a.pend = ""; }
		else if (!k.equals(a.kind)) a.pend = k; // a change to a paid type waits for payment
		return "ok";
	}

	String delAd() {
		User u = auth("uid");
		Ad a = st.ads.get(i("id"));
		if (u == null || a == null || a.uid != u.id) return "noUser";
		st.ads.remove(a.id);
		return "ok";
	}

	String ertegha() {
		User u = auth("uid");
		Ad a = st.ads.get(i("id"));
		if (u == null || a == null || a.uid != u.id) return "noUser";
		String type = s("type"), has = a.fori && a.bumped() ? "both" : a.fori ? "fori" : a.bumped() ? "bala" : "";
		return type.contains("ani") && a.fori || type.contains("bala") && a.bumped() ? has : "ok";
	}

	static boolean bon(User u) {
		return !u.bonUsed && st.ads.values().stream().filter(a -> a.uid == u.id && a.act && ORDINARY.contains(a.kind)).count() >= 15;
	}

	/** Applies a paid ad product. */
	static void buy(Ad a, String sku) {
		if (sku.contains("ani")) a.fori = true;
		if (sku.contains("bala")) a.bala = System.currentTimeMillis() + (sku.contains("ani") ? 60 : 30) * 60000L;
		if (sku.matches("(est|game|baz).*")) {
			if (!a.pend.isEmpty()) a.kind = a.pend;
			a.pend = "";
			a.act = true;
		}
	}

	String pay() {
		if (!paid) return "unpaid";
		User u = st.user(i("uid"));
		Ad a = st.ads.get(i("id"));
		if (s("sku").equals("sharj")) {
			if (u == null) return "unpaid";
			u.mojudi += i("mablagh");
		} else if (a == null) return "unpaid";
		else buy(a, s("sku"));
		return "paid";
	}

	/** For tests only: the site's admin approves an ad (nothing in the app does). */
	public static synchronized void approve(int id) { st.ads.get(id).act = true; }

	String report() {
		if (!st.ads.containsKey(i("id"))) return "noAd";
		st.reports.add(s("uid") + " -> " + s("id") + ": " + s("msg"));
		return "ok";
	}

	String msgPrivate() {
		Ad a = st.ads.get(i("id"));
		if (a == null) return "noAd";
		User f = st.user(i("uid"));
		st.addMsg(a.uid, "پیام " + (f == null ? "یک بازدید کننده" : f.shown()) + " درباره آگهی «" + a.onvan + "» : " + s("msg"), now());
		return "ok" + now();
	}

	String request() {
		if (st.user(i("uid")) == null) return "noUser";
		Req r = new Req();
		r.uid = i("uid"); r.cat = i("catid"); r.subcat = i("subcat"); r.ostan = i("ostan") - 1; r.shahr = i("shahrestan"); r.time = i("time");
		st.reqs.add(r);
		return "ok";
	}

	// ---- accounts

	String loginRow(User u, boolean full) {
		List<Object> kv = new ArrayList<>(Arrays.asList("id", u.id, "pass", u.token, "name", u.name, "famil", u.famil, "email", u.email,
				"mobile", u.mobile, "username", u.username, "avatarPicName", u.pimage, "sen", u.sen, "mojudi", u.mojudi,
				"jensiyat", u.jensiyat == 1 ? "مرد" : u.jensiyat == 2 ? "زن" : "", "tahol", u.tahol == 1 ? "مجرد" : u.tahol == 2 ? "متاهل" : "",
				"ostan", u.ostan, "city", u.city, "moaref", u.moaref));
		if (full) kv.addAll(List.of("byEmail", b(u.byEmail), "joinerNum", referred(u.id)));
		return list(List.of(obj(kv.toArray())));
	}

	String login() {
		String us = s("us").trim(), pw = s("p").trim();
		for (User u : st.users.values())
			if ((u.username.equalsIgnoreCase(us) || !u.mobile.isEmpty() && u.mobile.equals(us)) && u.pass.equals(pw)) return loginRow(u, true);
		return NOT_FOUND;
	}

	/** Sign-up by e-mail (Register2) or by mobile number (Register posts "mobile" in place of "email"). */
	String register() {
		String un = s("username").trim(), em = s("email").trim(), mob = s("mobile").trim();
		if (!un.matches("[A-Za-z0-9]{4,}")) return "نام کاربری باید دست کم 4 حرف یا رقم لاتین و بدون فاصله باشد";
		if (s("pass").length() < 5) return "رمز عبور باید دست کم 5 حرف باشد";
		for (User u : st.users.values()) {
			if (u.username.equalsIgnoreCase(un)) return "این نام کاربری قبلا ثبت شده است";
			if (!em.isEmpty() && u.email.equalsIgnoreCase(em)) return "این ایمیل قبلا ثبت شده است";
			if (!mob.isEmpty() && u.mobile.equals(mob)) return "این شماره همراه قبلا ثبت شده است";
		}
		User u = new User();
		u.id = st.nextUser++; u.username = un; u.email = em; u.mobile = mob; u.pass = s("pass"); u.byEmail = mob.isEmpty();
		u.token = token(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
		u.name = u.famil = u.meli = u.pimage = ""; u.sen = "0"; u.moaref = "k" + (1000 + u.id);
		st.users.put(u.id, u);
		return "ok!" + u.id + "#" + u.token + "#" + u.moaref;
	}

	/** mob=username: the user name for an e-mail; otherwise a new password, found by e-mail or by mobile + national code. */
	String forgot() {
		String mob = s("mob").trim(), meli = s("meli").trim(), em = s("email").trim();
		boolean byMail = mob.equals("username") || mob.isEmpty();
		for (User u : st.users.values())
			if (byMail ? !em.isEmpty() && u.email.equalsIgnoreCase(em) : u.mobile.equals(mob) && u.meli.equals(meli)) {
				if (mob.equals("username")) return u.username;
				u.pass = token(8, "abcdefghkmnpqrtuvwxyz23456789");
				return u.pass;
			}
		return "notFound";
	}

	String editPass() {
		User u = st.user(i("id"));
		if (u == null || !u.pass.equals(s("p"))) return "noUser";
		u.pass = s("pass");
		u.token = token(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
		return u.token;
	}

	String editProfile() {
		User u = auth("uid");
		if (u == null) return "noUser";
		u.name = s("name"); u.famil = s("famil"); u.email = s("email"); u.sen = s("sen");
		u.tahol = i("tahol"); u.jensiyat = i("jensiyat"); u.ostan = i("ostan"); u.city = i("shahrestan");
		return "ok";
	}

	String profileImg() {
		User u = auth("id");
		if (u == null) return null;
		String n = save("userspic", "u" + u.id + "_" + st.nextPic++ + ".jpg", s("pic"));
		if (n.isEmpty()) return null;
		u.pimage = n;
		return n;
	}

	// ---- wallet, referral codes, contests

	static int referred(int owner) {
		Set<Integer> from = new HashSet<>();
		for (Ref r : st.refs) if (r.owner == owner) from.add(r.from);
		return from.size();
	}

	/** Entering someone's referral code: needs REF_MIN_BALANCE in the wallet, credits the owner REF_REWARD.
	 * Two codes a day; the same code once a day, not again within 48 hours, twice in 30 days. */
	String checkMoaref() {
		User u = st.user(i("uid")), o = null;
		if (u == null) return "msgerr" + "ابتدا وارد حساب کاربری خود شوید";
		for (User x : st.users.values()) if (x.moaref.equalsIgnoreCase(s("moaref").trim())) o = x;
		if (o == null) return "wrong";
		if (o == u) return "youtself";
		if (u.mojudi < REF_MIN_BALANCE) return "notEnoghf";
		long now = System.currentTimeMillis(), last = 0;
		int day = 0, month = 0;
		for (Ref r : st.refs) if (r.from == u.id) {
			if (now - r.time < DAY) day++;
			if (r.owner == o.id) {
				last = Math.max(last, r.time);
				if (now - r.time < 30 * DAY) month++;
			}
		}
		if (day >= 2) return "twoTimes";
		if (now - last < DAY) return "already";
		if (now - last < 2 * DAY) return "last48";
		if (month >= 2) return "lastMOnth";
		Ref r = new Ref();
		r.from = u.id; r.owner = o.id; r.time = now;
		st.refs.add(r);
		o.mojudi += REF_REWARD;
		return "ok";
	}

	/** The users who entered my code (for=last48: in the last 48 hours), newest first. */
	String moarefs() {
		List<Ref> l = new ArrayList<>(st.refs);
		l.sort((a, b) -> Long.compare(b.time, a.time));
		Set<Integer> seen = new HashSet<>();
		List<String> out = new ArrayList<>();
		for (Ref r : l)
			if (r.owner == i("id") && (!s("for").equals("last48") || System.currentTimeMillis() - r.time < 2 * DAY) && seen.add(r.from)) {
				User f = st.user(r.from);
				out.add(obj("id", f.id, "user", f.shown(), "img", f.pimage));
			}
		return list(page(out, i("page")));
	}

	/** The top 5 referrers of the last 7 days, with the asking user's own count and rank on every row. */
	String best() {
		long since = System.currentTimeMillis() - 7 * DAY;
		Map<Integer, Integer> n = new HashMap<>();
		for (Ref r : st.refs) if (r.time >= since) n.merge(r.owner, 1, Integer::sum);
		List<Integer> rank = new ArrayList<>(n.keySet());
		rank.sort((a, b) -> n.get(a).equals(n.get(b)) ? a - b : n.get(b) - n.get(a));
		int me = i("id");
		String pos = "" + (rank.indexOf(me) + 1), dates = jalali(since, false);
		List<String> out = new ArrayList<>();
		for (int k = 0; k < Math.min(5, rank.size()); k++) {
			User u = st.user(rank.get(k));
			out.add(obj("uid", u.shown(), "img", u.pimage, "num", n.get(u.id), "ordernum", k + 1, "dates", dates,
					"unum", n.getOrDefault(me, 0), "userHimSelfPosition", pos));
		}
		return list(out);
	}

	String contest() {
		Ad c = st.ads.get(i("id"));
		if (c == null || !c.kind.equals("mos")) return list(List.of());
		return list(List.of(obj("price", c.price, "id", c.id, "question", web(c.question), "options", c.options, "help", c.help,
				"bigimg", c.bigimg, "joined", c.entries.containsKey(i("uid")) ? 1 : 0)));
	}

	/** One entry per user; the price comes off the wallet; the profile must be complete (a name). */
	String join() {
		User u = auth("uid");
		Ad c = st.ads.get(i("id"));
		if (u == null || c == null || !c.kind.equals("mos")) return "noUser";
		if (c.entries.containsKey(u.id)) return "already";
		if (u.name.isEmpty()) return "noProfile";
		int price = Store.num(c.price);
		if (price > u.mojudi) return "notEnough";
		u.mojudi -= price;
		c.entries.put(u.id, s("s").replace('-', ' '));
		return "ok";
	}

	// ---- inbox and chat

	String inbox() {
		int id = i("id");
		List<String> out = new ArrayList<>();
		for (int k = st.msgs.size() - 1; k >= 0; k--) {
			Msg m = st.msgs.get(k);
			if (id != 0 && (m.uid == 0 || m.uid == id) && !m.hidden.contains(id)) out.add(obj("id", m.id, "msg", m.msg, "date", m.date));
		}
		return list(page(out, i("after")));
	}

	String delMsg() {
		User u = auth("uid");
		if (u == null) return "noUser";
		for (Msg m : st.msgs) if (m.id == i("id") && (m.uid == 0 || m.uid == u.id)) m.hidden.add(u.id);
		return "ok";
	}

	String chat() {
		User f = st.byName(s("userFrom")), t = st.byName(s("userTo"));
		if (f != null && t != null && !f.blocked.contains(t.username.toLowerCase()) && !t.blocked.contains(f.username.toLowerCase()))
			st.addChat(f.username, t.username, s("message"), now());
		return "ok";
	}

	/** With userFrom: the partner's unread messages, marked delivered. Without: messages to userTo not yet notified. */
	String unread() {
		List<String> out = new ArrayList<>();
		if (q.containsKey("userFrom")) {
			User me = st.byName(s("userFrom"));
			if (me != null && me.blocked.contains(s("userTo").toLowerCase())) return "{\"contacts\":[],\"userIsBlocked\":\"1\"}";
			for (Chat c : st.chats)
				if (!c.delivered && c.from.equalsIgnoreCase(s("userTo")) && c.to.equalsIgnoreCase(s("userFrom"))) {
					c.delivered = true;
					out.add(obj("msg", c.msg, "date", c.date));
				}
		} else for (Chat c : st.chats)
			if (!c.delivered && !c.notified && c.to.equalsIgnoreCase(s("userTo"))) {
				c.notified = true;
				out.add(obj("id", c.id, "msg", c.msg, "from", c.from));
			}
		return list(out);
	}

	String block() {
		User u = auth("uid");
		if (u == null) return "noUser";
		if (u.blocked.remove(s("us").toLowerCase())) return "removed";
		u.blocked.add(s("us").toLowerCase());
		return "ok";
	}
}
