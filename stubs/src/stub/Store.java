// Stand-in for the app's PHP back end: its database, held in memory and loaded from the seed files in stubs/data.
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

class Store {
	static class User {
		int id, tahol, jensiyat, ostan, city, mojudi;
		String username, pass, token, name, famil, email, mobile, meli, sen, moaref, pimage;
		boolean byEmail, bonUsed;
		Set<String> blocked = new HashSet<>();
		String shown() { return (name + " " + famil).trim().isEmpty() ? username : (name + " " + famil).trim(); }
	}
	static class Ad {
		int id, uid, cat, subcat, ostan, shahr, visits;
		String kind, name = "", tel = "", email = "", price = "", img = "", bigimg = "", dates = "", onvan = "", tozih = "", txt = "", pend = "";
		boolean act, ban, fori, payam = true;
		long bala;
		Map<Integer, String> more = new TreeMap<>();
		String question = "", options = "", answer = "", help = "";
		Map<Integer, String> entries = new HashMap<>();
		boolean bumped() { return bala > System.currentTimeMillis(); }
	}
	static class Msg { int id, uid; String date, msg; Set<Integer> hidden = new HashSet<>(); }
	static class Chat { int id; String from, to, msg, date; boolean delivered, notified; }
	static class Ref { int from, owner; long time; }
	static class Req { int uid, cat, subcat, ostan, shahr, time; }

	final File dir;
	String lastCats;
	List<Map<String, String>> cats, cities, fields, contact, news;
	Map<Integer, Integer> parent = new HashMap<>(), province = new HashMap<>();
	Map<String, String> pages = new HashMap<>();
	Map<Integer, User> users = new LinkedHashMap<>();
	Map<Integer, Ad> ads = new LinkedHashMap<>();
	List<Msg> msgs = new ArrayList<>();
	List<Chat> chats = new ArrayList<>();
	List<Ref> refs = new ArrayList<>();
	List<Req> reqs = new ArrayList<>();
	List<String> reports = new ArrayList<>(), support = new ArrayList<>();
	Map<String, byte[]> files = new HashMap<>();
	int nextUser, nextAd, nextMsg, nextChat = 1, nextPic = 1;

	Store(File dir) throws IOException {
		this.dir = dir;
		for (String l : Files.readAllLines(new File(dir, "lastCats.txt").toPath(), UTF_8)) if (!l.startsWith("#") && !l.isBlank()) lastCats = l.trim();
		cats = tsv("cats.tsv");
		for (Map<String, String> r : cats) parent.put(num(r.get("id")), num(r.get("parent")));
		cities = tsv("cities.tsv");
		for (Map<String, String> r : cities) province.put(num(r.get("id")), num(r.get("province")));
		fields = tsv("fields.tsv");
		contact = tsv("contact.tsv");
		news = tsv("news.tsv");
		for (Map<String, String> r : tsv("pages.tsv")) pages.put(r.get("name"), r.get("html"));
		for (Map<String, String> r : tsv("users.tsv")) {
			User u = new User();
			u.id = num(r.get("id")); u.username = r.get("username"); u.pass = r.get("pass"); u.token = r.get("token");
			u.name = r.get("name"); u.famil = r.get("famil"); u.email = r.get("email"); u.mobile = r.get("mobile");
			u.meli = r.get("meli"); u.sen = r.get("sen"); u.tahol = num(r.get("tahol")); u.jensiyat = num(r.get("jensiyat"));
			u.ostan = num(r.get("ostan")); u.city = num(r.get("city")); u.moaref = r.get("moaref");
			u.mojudi = num(r.get("mojudi")); u.byEmail = r.get("byEmail").equals("1"); u.pimage = r.get("pimage");
			users.put(u.id, u);
			nextUser = Math.max(nextUser, u.id + 1);
		}
		for (Map<String, String> r : tsv("ads.tsv")) {
			Ad a = new Ad();
			a.id = num(r.get("id")); a.kind = r.get("kind"); a.uid = num(r.get("uid")); a.cat = num(r.get("cat"));
			a.subcat = num(r.get("subcat")); a.ostan = num(r.get("ostan")); a.shahr = num(r.get("shahr"));
			a.act = r.get("act").equals("1"); a.ban = r.get("ban").equals("1"); a.fori = r.get("fori").equals("1");
			a.bala = r.get("bala").equals("1") ? Long.MAX_VALUE : 0; a.payam = r.get("payam").equals("1");
			a.visits = num(r.get("visits")); a.dates = r.get("dates"); a.name = r.get("name"); a.tel = r.get("tel");
			a.email = r.get("email"); a.price = r.get("price"); a.img = r.get("img"); a.bigimg = r.get("bigimg");
			a.onvan = r.get("onvan"); a.tozih = r.get("tozih"); a.txt = r.get("txt");
			for (String kv : r.get("more").split("\\|"))
				if (kv.contains("=")) a.more.put(num(kv.substring(0, kv.indexOf('='))), kv.substring(kv.indexOf('=') + 1));
			put(a);
		}
		for (Map<String, String> r : tsv("contests.tsv")) {
			Ad a = new Ad();
			a.id = num(r.get("id")); a.kind = "mos"; a.act = true; a.price = r.get("price");
			a.ostan = num(r.get("ostan")); a.shahr = num(r.get("shahr")); a.img = r.get("img"); a.bigimg = r.get("bigimg");
			a.txt = a.onvan = r.get("txt"); a.question = r.get("question"); a.options = r.get("options");
			a.answer = r.get("answer"); a.help = r.get("help");
			put(a);
		}
		for (Map<String, String> r : tsv("msgs.tsv")) addMsg(num(r.get("uid")), r.get("msg"), r.get("date"));
		long now = System.currentTimeMillis();
		for (Map<String, String> r : tsv("referrals.tsv")) {
			Ref f = new Ref();
			f.from = num(r.get("from")); f.owner = num(r.get("owner")); f.time = now - num(r.get("hoursAgo")) * BackEnd.HOUR;
			refs.add(f);
		}
		for (Map<String, String> r : tsv("chats.tsv")) addChat(r.get("from"), r.get("to"), r.get("msg"), BackEnd.now());
	}

	private void put(Ad a) { ads.put(a.id, a); nextAd = Math.max(nextAd, a.id + 1); }

	void addMsg(int uid, String text, String date) {
		Msg m = new Msg();
		m.id = ++nextMsg; m.uid = uid; m.msg = text; m.date = date;
		msgs.add(m);
	}

	void addChat(String from, String to, String msg, String date) {
		Chat c = new Chat();
		c.id = nextChat++; c.from = from; c.to = to; c.msg = msg; c.date = date;
		chats.add(c);
	}

	User user(int id) { return users.get(id); }

	User byName(String username) {
		for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
		return null;
	}

	String field(int id) {
		for (Map<String, String> r : fields) if (num(r.get("id")) == id) return r.get("onvan");
		return "";
	}

	private List<Map<String, String>> tsv(String name) throws IOException {
		List<Map<String, String>> out = new ArrayList<>();
		String[] head = null;
		for (String line : Files.readAllLines(new File(dir, name).toPath(), UTF_8)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] c = line.split("\t", -1);
			if (head == null) { head = c; continue; }
			Map<String, String> m = new HashMap<>();
			for (int i = 0; i < head.length; i++) m.put(head[i], i < c.length ? c[i] : "");
			out.add(m);
		}
		return out;
	}

	/** The leading decimal integer of s ("010" is 10, "3?n=5" is 3), or 0. */
	static int num(String s) {
		int i = 0, v = 0;
		boolean neg = s != null && s.startsWith("-");
		if (neg) i++;
		while (s != null && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9' && v < 100000000) v = v * 10 + (s.charAt(i++) - '0');
		return neg ? -v : v;
	}
}
