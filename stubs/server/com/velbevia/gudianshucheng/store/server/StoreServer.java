// Stands in for the store's server (ConstantGDSC's http://books.example/ and its Alipay signing page):
// a small working server on a free 127.0.0.1 port that answers every call of the app from StoreData.
// The app reaches it through the JVM settings http.proxyHost/http.proxyPort (setProxy); requests then
// come with absolute URLs, and only their paths matter here.
package com.velbevia.gudianshucheng.store.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velbevia.gudianshucheng.store.server.StoreData.Book;
import com.velbevia.gudianshucheng.store.server.StoreData.Box;
import com.velbevia.gudianshucheng.store.server.StoreData.Purchase;
import com.velbevia.gudianshucheng.store.server.StoreData.User;

public class StoreServer {
	private static final Pattern TRADE_NO = Pattern.compile("(\\d{14})_(\\d+)_(.*)");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final String JSON = "application/json; charset=utf-8";

	private final StoreData data;
	private final HttpServer server;
	private final ExecutorService executor;
	private KeyPair keys;
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();

	/** A failed request: its HTTP code (200 for the JSON calls, which answer status 1) and why. */
	static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	static class Reply {
		int code;
		String type;
		byte[] body;
		String contentRange;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** Loads store-data.txt, makes the book files and serves them on a free 127.0.0.1 port. */
	public static StoreServer start() throws IOException {
		// All state lives in memory: each start reloads store-data.txt, so users, sessions,
		// orders, purchases and download counts made during a run are lost when the server stops,
		// unlike a store backed by a database.
		return new StoreServer(new StoreData(StoreData.open()));
	}

	/** Points the JVM's http:// traffic at 127.0.0.1:port, the server's. */
	public static void setProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private StoreServer(StoreData data) throws IOException {
		this.data = data;
		for (Book b : data.books.values()) {
			b.file = StoreFiles.book(b);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "store-server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		// Started from a daemon thread, so that the server's own thread is a daemon too and never keeps the JVM alive.
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				server.start();
			}
		});
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Stops the server, and clears the proxy settings when they point at it. */
	public void stop() {
		if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/** Records that the device udid bought the book now; returns the order number (time_bookid_udid). */
	public synchronized String addPurchase(String udid, int bookId) {
		// A store server takes no purchase this way: it lets a test grant one directly, without
		// trade.php or payment. A device and book pair that is already recorded keeps its first
		// time and trade number.
		return data.addPurchase(udid, bookId, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())).tradeNo();
	}

	/** Marks every order that trade.php signed as paid, as the payment service's notice would; returns how many. */
	public synchronized int completeOrders() {
		// No payment notice ever reaches this server, since the stub payer only posts its reply to
		// the app's handler, so orders become purchases only here. Each purchase takes its time
		// from the first 14 digits of the trade number.
		int n = 0;
		for (Map.Entry<String, String[]> order : data.orders.entrySet()) {
			data.addPurchase(order.getValue()[0], Integer.parseInt(order.getValue()[1]), order.getKey().substring(0, 14));
			n++;
		}
		data.orders.clear();
		return n;
	}

	/** The bytes that the server sends for the book. */
	public byte[] bookFile(int bookId) {
		return data.books.get(bookId).file;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Map<String, String> p = new HashMap<String, String>();
			parse(exchange.getRequestURI().getRawQuery(), p);
			parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
			synchronized (this) {
				reply = route(path, p, exchange);
			}
		} catch (Failure f) {
			reply = new Reply(f.code, JSON, json(fail(f.getMessage())));
		} catch (Exception e) {
			reply = new Reply(500, JSON, json(fail(String.valueOf(e))));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.contentRange != null) {
			exchange.getResponseHeaders().set("Content-Range", reply.contentRange);
		}
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply.body);
		out.close();
	}

	private static void parse(String form, Map<String, String> p) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private Reply route(String path, Map<String, String> p, HttpExchange exchange) throws IOException {
		String appid = p.get("appid");
		if (appid != null && !data.apps.containsKey(appid)) {
			throw new Failure(path.startsWith("Api/") ? 403 : 200, "未知的应用：" + appid);
		}
		if (path.startsWith("pic/")) {
			return new Reply(200, "image/png", picture(path));
		}
		if (path.startsWith("apk/")) {
			for (Map.Entry<String, String[]> app : data.apps.entrySet()) {
				if (path.equals(apkPath(app.getKey()))) {
					return new Reply(200, "application/vnd.android.package-archive",
							StoreFiles.apk(app.getKey(), app.getValue()[0]));
				}
			}
			throw new Failure(404, "没有这个文件");
		}
		if (path.equals("Api/getReceiptData4/index.php") || path.equals("Api/getReceiptData3/index.php")) {
			return download(p, exchange, path.contains("Data3"));
		}
		if (path.equals("Api/AliSecurity/trade.php")) {
			return trade(p);
		}
		return new Reply(200, JSON, json(call(path, p, exchange)));
	}

	private Map<String, Object> call(String path, Map<String, String> p, HttpExchange exchange) {
		if (path.equals("Apiad/faverate")) {
			List<Object> boxes = new ArrayList<Object>();
			for (Box box : data.boxes) {
				Map<String, Object> m = obj("box_type_id", box.typeId, "box_property", box.property, "box_name", box.name,
						"box_pic2", box.pic);
				if (box.url != null) {
					m.put("box_url", box.url);
				} else {
					m.put("book", books(box.bookIds));
				}
				boxes.add(m);
			}
			return ok("data", boxes);
		} else if (path.equals("Apiad/newpaidline") || path.equals("Apiad/newfreeline")) {
			return page(newest(line(path.equals("Apiad/newfreeline"), null)), p, 10);
		} else if (path.equals("Apiad/booktype")) {
			List<Object> types = new ArrayList<Object>();
			for (Map.Entry<String, String> type : data.types.entrySet()) {
				types.add(obj("type_name", type.getKey(), "type_description", type.getValue()));
			}
			return ok("total", types.size(), "data", types);
		} else if (path.equals("Apiad/searchtype")) {
			String type = required(p, "type");
			if (!data.types.containsKey(type)) {
				throw new Failure(200, "没有这个分类：" + type);
			}
			return page(newest(line(null, type)), p, 10);
		} else if (path.equals("Apiad/topAll") || path.equals("Apiad/freetop")) {
			return page(top(line(path.equals("Apiad/freetop"), null)), p, 20);
		} else if (path.equals("Apiad/book_hotitem")) {
			List<Map.Entry<String, Integer>> hot = new ArrayList<Map.Entry<String, Integer>>(data.hot.entrySet());
			Collections.sort(hot, new Comparator<Map.Entry<String, Integer>>() {
				@Override
				public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
					return b.getValue() - a.getValue();
				}
			});
			List<Object> items = new ArrayList<Object>();
			for (Map.Entry<String, Integer> item : hot.subList(0, Math.min(12, hot.size()))) {
				items.add(obj("item_name", item.getKey()));
			}
			return ok("total", items.size(), "data", items);
		} else if (path.equals("Apiad/searchitem")) {
			String item = required(p, "item");
			List<Book> found = new ArrayList<Book>();
			for (Book b : data.books.values()) {
				if (b.title.toLowerCase().contains(item.toLowerCase()) || b.author.toLowerCase().contains(item.toLowerCase())) {
					found.add(b);
				}
			}
			if (!found.isEmpty()) {
				Integer count = data.hot.get(item);
				data.hot.put(item, count == null ? 1 : count + 1);
			}
			return page(found, p, Integer.MAX_VALUE);
		} else if (path.equals("Apiad/same_recommend")) {
			Book book = book(p, "book_id");
			List<Book> same = top(line(null, book.type));
			same.remove(book);
			List<Object> list = new ArrayList<Object>();
			list.add(same.isEmpty() ? null : books(same.subList(0, Math.min(3, same.size()))));
			return ok("data", list);
		} else if (path.equals("Apiad/checkIsBuy")) {
			Purchase purchase = data.findPurchase(required(p, "udid"), book(p, "id").id);
			if (purchase == null) {
				throw new Failure(200, "尚未购买此书");
			}
			return ok("trade_no", purchase.tradeNo());
		} else if (path.equals("Apiad/updateApp")) {
			String[] app = data.apps.get(required(p, "appid"));
			if (!newer(app[0], required(p, "version"))) {
				return ok("update", 0);
			}
			return ok("update", 1, "upinfo", app[1], "appUrl", "http://" + host(exchange) + "/" + apkPath(p.get("appid")));
		} else if (path.equals("Apiad/us_save")) {
			String udid = required(p, "udid");
			if (!data.devices.containsKey(udid)) {
				data.devices.put(udid, UUID.randomUUID().toString().replace("-", ""));
			}
			return ok("us_auth", data.devices.get(udid));
		} else if (path.equals("Apiad/getNewCount") || path.equals("Apiad/checkNewFavorite")) {
			int maxId = number(p, "maxid", 0);
			Set<Integer> ids = new LinkedHashSet<Integer>(data.books.keySet());
			if (path.equals("Apiad/checkNewFavorite")) {
				ids.clear();
				for (Box box : data.boxes) {
					ids.addAll(box.bookIds);
				}
			}
			int total = 0;
			for (Integer id : ids) {
				total += id > maxId ? 1 : 0;
			}
			return ok("total", total);
		} else if (path.equals("Apiad/buyerBookList")) {
			List<Purchase> bought = new ArrayList<Purchase>();
			for (Purchase purchase : data.purchases) {
				if (purchase.udid.equals(p.get("udid"))) {
					bought.add(purchase);
				}
			}
			Collections.sort(bought, new Comparator<Purchase>() {
				@Override
				public int compare(Purchase a, Purchase b) {
					return b.time.compareTo(a.time);
				}
			});
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Purchase purchase : bought) {
				Map<String, Object> m = json(data.books.get(purchase.bookId));
				m.put("thetime", purchase.time);
				items.add(m);
			}
			return records(items, p, "没有购买记录");
		} else if (path.equals("Apis/getFreeBookList")) {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			for (Integer id : loggedIn(p, false).downloaded) {
				items.add(json(data.books.get(id)));
			}
			return records(items, p, "没有下载记录");
		} else if (path.equals("Apis/register")) {
			String name = required(p, "username");
			String email = required(p, "email");
			String password = required(p, "password");
			if (data.userByEmail(email) != null) {
				throw new Failure(200, "该邮箱已被注册");
			}
			int id = data.users.size() + 1;
			while (data.users.containsKey(String.valueOf(id))) {
				id++;
			}
			User u = new User();
			u.id = String.valueOf(id);
			u.name = name;
			u.email = email;
			u.password = password;
			data.users.put(u.id, u);
			return ok("description", "注册成功", "data", session(u));
		} else if (path.equals("Apis/login")) {
			User u = data.userByEmail(required(p, "email"));
			if (u == null || !u.password.equals(required(p, "password"))) {
				throw new Failure(200, "邮箱或密码错误");
			}
			return ok("description", "登录成功", "data", session(u));
		} else if (path.equals("Apis/logout")) {
			loggedIn(p, true);
			data.sessions.remove(p.get("auth_key"));
			return ok("description", "已退出登录");
		} else if (path.equals("Apis/updateUserDetail")) {
			User u = loggedIn(p, true);
			String name = p.get("username");
			String oldPassword = p.get("oldpassword");
			String newPassword = p.get("newpassword");
			if (oldPassword != null || newPassword != null) {
				if (!u.password.equals(oldPassword) || newPassword == null || newPassword.isEmpty()) {
					throw new Failure(200, "原密码错误");
				}
				u.password = newPassword;
			} else if (name == null || name.isEmpty()) {
				throw new Failure(200, "没有要修改的内容");
			}
			if (name != null && !name.isEmpty()) {
				u.name = name;
			}
			return ok("description", "修改成功");
		} else if (path.equals("SendMail")) {
			if (data.userByEmail(required(p, "email")) == null) {
				throw new Failure(200, "该邮箱未注册");
			}
			// No mail is sent: the stub only checks that the address is registered before replying
			// that the password went out.
			return ok("description", "密码已发送到您的邮箱");
		}
		throw new Failure(404, "未知的请求：" + path);
	}

	/** The book's file from the Range offset on; a priced book only for a device that bought it. */
	private Reply download(Map<String, String> p, HttpExchange exchange, boolean login) {
		Book b;
		User u = null;
		try {
			b = book(p, "id");
			if (login) {
				u = loggedIn(p, false);
			}
		} catch (Failure f) {
			throw new Failure(f.getMessage().startsWith("请") ? 403 : 404, f.getMessage());
		}
		if (b.needsPurchase() && data.findPurchase(p.get("udid"), b.id) == null) {
			throw new Failure(403, "尚未购买此书");
		}
		int start = 0;
		int end = b.file.length - 1;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (!m.matches() || Long.parseLong(m.group(1)) >= b.file.length) {
				throw new Failure(416, "下载范围错误：" + range);
			}
			start = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) {
				end = (int) Math.min(end, Long.parseLong(m.group(2)));
			}
		}
		if (start == 0) {
			b.downloads++;
			if (u != null && !b.needsPurchase()) {
				u.downloaded.remove(Integer.valueOf(b.id));
				u.downloaded.add(0, b.id);
			}
		}
		Reply reply = new Reply(range == null ? 200 : 206, "zip".equals(b.downType) ? "application/zip"
				: "application/epub+zip", Arrays.copyOfRange(b.file, start, end + 1));
		if (range != null) {
			reply.contentRange = "bytes " + start + "-" + end + "/" + b.file.length;
		}
		return reply;
	}

	/** Signs the order: URL-encoded "<content>...</content><sign>...</sign>", or "price info error" for a wrong price. */
	private Reply trade(Map<String, String> p) {
		String tradeNo = p.get("out_trade_no");
		Matcher m = TRADE_NO.matcher(tradeNo == null ? "" : tradeNo);
		if (!m.matches()) {
			return new Reply(400, "text/plain; charset=utf-8", ("订单号错误：" + tradeNo).getBytes(StandardCharsets.UTF_8));
		}
		Book b = data.books.get(Integer.valueOf(m.group(2)));
		if (b == null || !b.needsPurchase() || !String.valueOf(b.fee()).equals(p.get("total_fee"))) {
			return new Reply(200, "text/plain; charset=utf-8", "price info error".getBytes(StandardCharsets.UTF_8));
		}
		// The partner and seller are fixed values of this stub, not a merchant's account; subject
		// and body echo the request's when it sends them, else the book's title and an empty body.
		String content = "partner=\"2088000000000000\"&seller=\"pay@books.example\"&out_trade_no=\"" + tradeNo
				+ "\"&subject=\"" + (p.containsKey("subject") ? p.get("subject") : b.title) + "\"&body=\""
				+ (p.containsKey("body") ? p.get("body") : "") + "\"&total_fee=\"" + b.fee() + "\"";
		String sign;
		try {
			// Unlike a merchant's fixed key, this pair is generated on the first signed order and
			// lasts only as long as this server, so no other party holds the public key that would
			// check the sign.
			if (keys == null) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(1024);
				keys = generator.generateKeyPair();
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			sign = Base64.getEncoder().encodeToString(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new Failure(500, String.valueOf(e));
		}
		// The order waits here, unpaid, until completeOrders runs; a later trade.php call with the
		// same number replaces it.
		data.orders.put(tradeNo, new String[] { m.group(3), String.valueOf(b.id) });
		return new Reply(200, "text/plain; charset=utf-8", URLEncoder.encode("<content>" + content + "</content><sign>"
				+ sign + "</sign>", StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
	}

	private byte[] picture(String path) throws IOException {
		// Pictures are one-colour placeholders rather than the store's images: a book cover is
		// 90x120, a type-1 box picture 300x124 and any other box picture 150x100. Each is made on
		// its first request and kept for later ones; a path that matches both a book and a box
		// gets the box's size, because boxes are checked last.
		if (!pictures.containsKey(path)) {
			int[] size = null;
			for (Book b : data.books.values()) {
				size = path.equals(b.pic()) ? new int[] { 90, 120 } : size;
			}
			for (Box box : data.boxes) {
				size = path.equals(box.pic) ? (box.typeId == 1 ? new int[] { 300, 124 } : new int[] { 150, 100 }) : size;
			}
			if (size == null) {
				throw new Failure(404, "没有这张图片");
			}
			pictures.put(path, StoreFiles.png(size[0], size[1], StoreFiles.color(path)));
		}
		return pictures.get(path);
	}

	private String apkPath(String appid) {
		return "apk/" + appid + "-" + data.apps.get(appid)[0] + ".apk";
	}

	private static String host(HttpExchange exchange) {
		String host = exchange.getRequestURI().getHost();
		return host != null ? host : exchange.getRequestHeaders().getFirst("Host");
	}

	/** The free (or else priced) books, or a type's books, in the data's order. */
	private List<Book> line(Boolean free, String type) {
		List<Book> list = new ArrayList<Book>();
		for (Book b : data.books.values()) {
			if ((free == null || free == b.isFree()) && (type == null || type.equals(b.type))) {
				list.add(b);
			}
		}
		return list;
	}

	private static List<Book> newest(List<Book> list) {
		Collections.sort(list, new Comparator<Book>() {
			@Override
			public int compare(Book a, Book b) {
				int c = b.createdAt.compareTo(a.createdAt);
				return c != 0 ? c : b.id - a.id;
			}
		});
		return list;
	}

	private static List<Book> top(List<Book> list) {
		Collections.sort(list, new Comparator<Book>() {
			@Override
			public int compare(Book a, Book b) {
				return a.downloads != b.downloads ? b.downloads - a.downloads : a.id - b.id;
			}
		});
		return list;
	}

	private Map<String, Object> json(Book b) {
		return obj("book_id", b.id, "book_title", b.title, "book_author", b.author, "book_description", b.description,
				"book_pic", b.pic(), "book_price_android", String.valueOf(b.price), "book_price_s_android",
				String.valueOf(b.priceS), "book_created_at", b.createdAt, "book_filesize5", b.file.length,
				"book_downtype5", b.downType);
	}

	private List<Object> books(List<?> booksOrIds) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : booksOrIds) {
			list.add(json(o instanceof Book ? (Book) o : data.books.get(o)));
		}
		return list;
	}

	/** Items per..per+page-1 with the total; "per" is the first index and "page" the count. */
	private Map<String, Object> page(List<?> items, Map<String, String> p, int count) {
		int per = number(p, "per", 0);
		int end = (int) Math.min(items.size(), (long) per + number(p, "page", count));
		List<?> slice = items.subList(Math.min(per, end), end);
		return ok("total", items.size(), "data", slice.isEmpty() || slice.get(0) instanceof Map ? slice : books(slice));
	}

	/** A device's or user's records, paged; none at all answers status 1 with total 0. */
	private Map<String, Object> records(List<Map<String, Object>> items, Map<String, String> p, String none) {
		if (items.isEmpty()) {
			Map<String, Object> reply = fail(none);
			reply.put("total", 0);
			return reply;
		}
		return page(items, p, 10);
	}

	private User loggedIn(Map<String, String> p, boolean checkUserId) {
		String userId = data.sessions.get(p.get("auth_key"));
		if (userId == null || (checkUserId && !userId.equals(p.get("userid")))) {
			throw new Failure(200, "请先登录");
		}
		return data.users.get(userId);
	}

	private Map<String, Object> session(User u) {
		String authKey = UUID.randomUUID().toString().replace("-", "");
		data.sessions.put(authKey, u.id);
		return obj("userid", u.id, "auth_key", authKey, "username", u.name, "email", u.email);
	}

	private Book book(Map<String, String> p, String name) {
		Book b = data.books.get(number(p, name, -1));
		if (b == null) {
			throw new Failure(200, "没有这本书：" + p.get(name));
		}
		return b;
	}

	private static String required(Map<String, String> p, String name) {
		String value = p.get(name);
		if (value == null || value.isEmpty()) {
			throw new Failure(200, "缺少参数：" + name);
		}
		return value;
	}

	private static int number(Map<String, String> p, String name, int absent) {
		String value = p.get(name);
		if (value == null || value.isEmpty()) {
			return absent;
		}
		try {
			int n = Integer.parseInt(value);
			if (n >= 0) {
				return n;
			}
		} catch (NumberFormatException e) {
		}
		throw new Failure(200, "参数错误：" + name + "=" + value);
	}

	/** Whether the version latest is above current, compared number by number ("1.10" above "1.9"). */
	private static boolean newer(String latest, String current) {
		String[] a = latest.split("\\.");
		String[] b = current.split("\\.");
		try {
			for (int i = 0; i < Math.max(a.length, b.length); i++) {
				int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
				int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
				if (x != y) {
					return x > y;
				}
			}
		} catch (NumberFormatException e) {
			throw new Failure(200, "版本号错误：" + current);
		}
		return false;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static Map<String, Object> ok(Object... keysAndValues) {
		Map<String, Object> m = obj("status", 0, "description", "成功");
		m.putAll(obj(keysAndValues));
		return m;
	}

	private static Map<String, Object> fail(String description) {
		return obj("status", 1, "description", description);
	}

	private static byte[] json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map) {
			String comma = "";
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(comma);
				write(sb, e.getKey());
				sb.append(':');
				write(sb, e.getValue());
				comma = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			String comma = "";
			sb.append('[');
			for (Object item : (List<?>) o) {
				sb.append(comma);
				write(sb, item);
				comma = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
