/*
 * Stand-in for the remote book server that the app calls (books.example, app.novels.example,
 * app.library.example and app.readerserver.example, all on port 88), which cannot be had here.
 * It answers every request the app makes from its own data: the catalogue file beside it (books,
 * chapters, accounts and their bookmarks), the version file and the cover picture, plus the
 * accounts, bookmarks and messages that requests store while it runs. Replies are Big5 text; the
 * search keys come URL-encoded in GB2312 and the message fields in Big5.
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BookServer {

	static final int PORT = 88;
	static final int PAGE_SIZE = 4;

	static class Book {
		String id, catid, category, name, author, status, piccode, date, intro;
		int hot;
		List<String> lists = new ArrayList<>();
		List<String> volumes = new ArrayList<>();
		List<List<String[]>> chapters = new ArrayList<>(); // per volume: {cid, title, text}

		int chapterCount() {
			int n = 0;
			for (List<String[]> v : chapters)
				n += v.size();
			return n;
		}

		String listItem() {
			return id + "," + name + "," + chapterCount() + "," + status + "," + piccode + "," + date;
		}
	}

	static class Account {
		String id, name, password;
		List<String> bookmarks = new ArrayList<>();

		String record(int n) {
			return "ok|1|" + id + "|" + name + "|" + password + "|0||0|0|" + n + "|0";
		}
	}

	final Path dir;
	final Map<String, Book> books = new LinkedHashMap<>();
	final List<Account> accounts = new ArrayList<>();
	final List<String[]> messages = new ArrayList<>();
	HttpServer server;

	public BookServer(Path dir) throws IOException {
		this.dir = dir;
		load(dir.resolve("catalogue.txt"));
	}

	/** Starts the server of the stubs/ folder unless one already answers on the port. */
	public static void ensureRunning() throws IOException {
		BookServer s = new BookServer(Paths.get("stubs/server"));
		try {
			s.start();
		} catch (BindException e) {
			// another copy in this machine serves already
		}
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
		server.createContext("/", this::handle);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "book-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	void load(Path file) throws IOException {
		Book book = null;
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "account":
				Account a = new Account();
				a.id = String.valueOf(10001 + accounts.size());
				a.name = f[1];
				a.password = f[2];
				for (String id : f[3].split(","))
					if (!id.isEmpty())
						a.bookmarks.add(id);
				accounts.add(a);
				break;
			case "book":
				book = new Book();
				book.id = f[1];
				book.catid = f[2];
				book.category = f[3];
				book.name = f[4];
				book.author = f[5];
				book.status = f[6];
				book.piccode = f[7];
				book.date = f[8];
				book.hot = Integer.parseInt(f[9]);
				for (String l : f[10].split(","))
					if (!l.isEmpty())
						book.lists.add(l);
				book.intro = f[11];
				books.put(book.id, book);
				break;
			case "vol":
				book.volumes.add(f[1]);
				book.chapters.add(new ArrayList<>());
				break;
			case "ch":
				String cid = String.valueOf(Integer.parseInt(book.id) * 100 + book.chapterCount() + 1);
				book.chapters.get(book.chapters.size() - 1).add(new String[] { cid, f[1], f[2] });
				break;
			default:
				throw new IOException("unknown line: " + line);
			}
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String rawQuery = ex.getRequestURI().getRawQuery();
		byte[] body;
		String type = "text/html; charset=big5";
		try {
			if (path.startsWith("/pics/")) {
				body = cover(path);
				type = "image/png";
			} else if (path.endsWith(".apk")) {
				body = updateFile(path);
				type = "application/vnd.android.package-archive";
			} else {
				String charset = path.startsWith("/data/") ? "GB2312" : "Big5";
				body = answer(path, query(rawQuery, charset)).getBytes("Big5");
			}
		} catch (RuntimeException e) {
			body = new byte[0];
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> query(String raw, String charset) throws IOException {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), charset));
		}
		return q;
	}

	synchronized String answer(String path, Map<String, String> q) throws IOException {
		Matcher m;
		if ((m = Pattern.compile("^/(?:i|temp)/keyword\\.html$").matcher(path)).find())
			return keywords();
		if ((m = Pattern.compile("^/(?:i|temp)/([a-z0-9-]+)-(\\d+)\\.html$").matcher(path)).find())
			return listPage(m.group(1), Integer.parseInt(m.group(2)));
		if ((m = Pattern.compile("^/text/(\\d+)\\.html$").matcher(path)).find())
			return bookPage(books.get(m.group(1)));
		if ((m = Pattern.compile("^/texts/(\\d+)/(\\d+)/(\\d+)\\.html$").matcher(path)).find())
			return chapter(books.get(m.group(2)), m.group(3));
		if (path.equals("/data/js.aspx"))
			return search(q);
		if (path.equals("/store/data.html"))
			return versionLine();
		if (path.endsWith("/download.html")) {
			String v = versionLine().split("\\|", -1)[3];
			String apk = v.substring(v.lastIndexOf('/') + 1);
			return "<html><body><a href=\"" + apk + "\">" + apk + "</a></body></html>";
		}
		if (path.startsWith("/user/") || path.startsWith("/member/"))
			return user(path.substring(path.lastIndexOf('/') + 1), q);
		return "";
	}

	List<Book> list(String code) {
		List<Book> r = new ArrayList<>();
		String cat = code.startsWith("cat-") ? code.substring(4) : code.matches("c\\d+") ? code.substring(1) : null;
		for (Book b : books.values())
			if (cat != null ? b.catid.equals(cat) : code.equals("n") || b.lists.contains(code)
					|| code.equals("r"))
				r.add(b);
		if (code.equals("r"))
			r.sort(Comparator.comparingInt((Book b) -> b.hot).reversed());
		else
			r.sort(Comparator.comparing((Book b) -> b.date).reversed());
		return r;
	}

	// A page holds PAGE_SIZE items; a last item alone goes onto the page before it, so every page
	// reads as a list (two items or more).
	String listPage(String code, int page) {
		List<Book> all = list(code);
		int pages = all.size() / PAGE_SIZE + (all.size() % PAGE_SIZE > 1 ? 1 : 0);
		if (page < 1 || page > pages || all.size() < 2)
			return "";
		int from = (page - 1) * PAGE_SIZE;
		int to = page == pages ? all.size() : from + PAGE_SIZE;
		return join(all.subList(from, to));
	}

	static String join(List<Book> list) {
		StringBuilder sb = new StringBuilder();
		for (Book b : list)
			sb.append(sb.length() > 0 ? "|" : "").append(b.listItem());
		return sb.toString();
	}

	String keywords() {
		List<Book> all = list("r");
		StringBuilder sb = new StringBuilder("<keyword>");
		for (int i = 0; i < all.size() && i < 10; i++)
			sb.append(i > 0 ? "," : "").append(all.get(i).id).append('_').append(all.get(i).hot).append(' ')
					.append(all.get(i).name);
		return sb.toString();
	}

	String bookPage(Book b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder("<html><head><title>" + b.name + "</title></head><body>");
		sb.append("<!----###Info###---->").append(b.catid).append('|').append(b.id).append('|').append(b.category)
				.append('|').append(b.name).append('|').append(b.chapterCount()).append('|').append(b.status)
				.append("|/pics/").append(b.piccode).append(".jpe|").append(b.author).append('|').append(b.date)
				.append('|').append(b.intro);
		sb.append("<!----###List###----><br>");
		for (int v = 0; v < b.volumes.size(); v++) {
			sb.append(v > 0 ? "<br>" : "").append("<!----###Subtitle###---->").append(b.volumes.get(v));
			for (String[] ch : b.chapters.get(v))
				sb.append("<br>").append(ch[0]).append(' ').append(ch[1]);
		}
		return sb.toString();
	}

	String chapter(Book b, String cid) {
		if (b == null)
			return "";
		for (int v = 0; v < b.volumes.size(); v++)
			for (String[] ch : b.chapters.get(v))
				if (ch[0].equals(cid))
					return "　　《" + b.name + "》　" + b.author + "　著<br>　　" + b.volumes.get(v) + "　" + ch[1]
							+ "<br>　　" + ch[2] + "<br>　　" + b.intro + "<br>　　（本章完，待續）";
		return "";
	}

	String search(Map<String, String> q) {
		int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 90;
		String start = q.get("start");
		String key = q.get("key");
		if (key != null && key.startsWith("@"))
			key = key.substring(1);
		List<Book> found = new ArrayList<>();
		for (Book b : list("n")) {
			boolean hit = start != null ? !start.isEmpty() && b.name.startsWith(start)
					: key != null && !key.isEmpty() && (b.name.contains(key) || b.author.contains(key));
			if (hit && found.size() < count)
				found.add(b);
		}
		return join(found);
	}

	String versionLine() throws IOException {
		Path file = Paths.get(System.getProperty("bookserver.version", dir.resolve("version.txt").toString()));
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
	}

	Account account(String key, boolean byName) {
		for (Account a : accounts)
			if ((byName ? a.name : a.id).equals(key))
				return a;
		return null;
	}

	String user(String page, Map<String, String> q) {
		String id = q.getOrDefault("id", "");
		Account a;
		switch (page) {
		case "appcheckid.aspx":
			return account(id, true) == null ? "|1" : "|0|";
		case "appreg.aspx":
			if (id.isEmpty() || q.getOrDefault("pw", "").isEmpty())
				return "帳號或密碼不可空白";
			if (account(id, true) != null)
				return "帳號已被使用";
			a = new Account();
			a.id = String.valueOf(10001 + accounts.size());
			a.name = id;
			a.password = q.get("pw");
			accounts.add(a);
			return a.record(accounts.size());
		case "applogin.aspx":
			a = account(id, true);
			if (a == null || !a.password.equals(q.get("pw")))
				return "帳號或密碼錯誤";
			return a.record(accounts.indexOf(a) + 1);
		case "appuseredit.aspx":
			a = account(id, false);
			if (a == null || !a.password.equals(q.get("pw")) || q.getOrDefault("npw", "").isEmpty())
				return "|0|";
			a.password = q.get("npw");
			return "|1|";
		case "appbookmark.aspx":
			a = account(id, false);
			if (a == null)
				return "";
			if (q.containsKey("dels"))
				a.bookmarks.remove(q.get("dels"));
			StringBuilder sb = new StringBuilder();
			for (String bid : a.bookmarks)
				if (books.containsKey(bid))
					sb.append(sb.length() > 0 ? "," : "").append(bid).append('|').append(books.get(bid).name);
			return sb.toString();
		case "bookupdate.aspx":
			StringBuilder up = new StringBuilder();
			for (String bid : q.getOrDefault("ids", "").split(","))
				if (books.containsKey(bid))
					up.append(up.length() > 0 ? "|" : "").append(bid).append('=').append(books.get(bid).date);
			return up.toString();
		case "msgedit.aspx":
			String content = q.getOrDefault("content", "").trim();
			if (content.isEmpty())
				return "|fail|";
			messages.add(new String[] { q.get("fuserid"), q.get("email"), q.get("title"), content });
			return "|ok|";
		default:
			return "";
		}
	}

	byte[] cover(String path) throws IOException {
		Matcher m = Pattern.compile("^/pics/(?:0/(\\d+)s\\.jpg|(\\w+)\\.jpe)$").matcher(path);
		if (!m.find())
			return null;
		for (Book b : books.values())
			if (b.id.equals(m.group(1)) || b.piccode.equals(m.group(2)))
				return Files.readAllBytes(dir.resolve("cover.png"));
		return null;
	}

	// The update file: an archive that holds the version line it was offered with.
	byte[] updateFile(String path) throws IOException {
		String line = versionLine();
		if (!line.split("\\|", -1)[3].endsWith(path))
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bos)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(line.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bos.toByteArray();
	}
}
