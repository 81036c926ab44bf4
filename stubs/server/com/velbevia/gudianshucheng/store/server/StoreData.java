// Stands in for the store server's database: the data of StoreServer, read from store-data.txt,
// and the state that its requests change (devices, users and sessions, orders, purchases, downloads).
package com.velbevia.gudianshucheng.store.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StoreData {
	static final String FILE_NAME = "store-data.txt";
	/** Where the data file lives, from the project's root (the working directory of tests and the launch class). */
	static final String FILE_PATH = "stubs/server/com/velbevia/gudianshucheng/store/server/" + FILE_NAME;

	static class Book {
		int id;
		String type;
		String title;
		String author;
		int price;
		int priceS;
		String createdAt;
		String downType;
		int downloads;
		String description;
		List<String[]> parts = new ArrayList<String[]>();
		byte[] file;

		String pic() {
			return "pic/book/" + id + ".png";
		}

		boolean isFree() {
			return price == 0;
		}

		/** Priced and neither free nor limited free: only a device that bought it may download it. */
		boolean needsPurchase() {
			return price > 0 && priceS != 0;
		}

		/** What a buyer pays: the cut price when there is one. */
		int fee() {
			return priceS > 0 ? priceS : price;
		}
	}

	static class Box {
		int typeId;
		int property;
		String name;
		String pic;
		String url;
		List<Integer> bookIds = new ArrayList<Integer>();
	}

	static class User {
		String id;
		String name;
		String email;
		String password;
		/** Free books downloaded while logged in, newest first. */
		List<Integer> downloaded = new ArrayList<Integer>();
	}

	static class Purchase {
		String udid;
		int bookId;
		String time;

		String tradeNo() {
			return time + "_" + bookId + "_" + udid;
		}
	}

	final Map<String, String[]> apps = new LinkedHashMap<String, String[]>();
	final Map<String, String> types = new LinkedHashMap<String, String>();
	final Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();
	final List<Box> boxes = new ArrayList<Box>();
	final Map<String, Integer> hot = new LinkedHashMap<String, Integer>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Purchase> purchases = new ArrayList<Purchase>();
	/** auth_key to user id. */
	final Map<String, String> sessions = new LinkedHashMap<String, String>();
	/** udid to us_auth. */
	final Map<String, String> devices = new LinkedHashMap<String, String>();
	/** Orders that trade.php signed and that nobody paid yet: out_trade_no to {udid, book id}. */
	final Map<String, String[]> orders = new LinkedHashMap<String, String[]>();

	static InputStream open() throws IOException {
		InputStream in = StoreData.class.getResourceAsStream(FILE_NAME);
		return in != null ? in : new FileInputStream(new File(System.getProperty("user.dir"), FILE_PATH));
	}

	StoreData(InputStream in) throws IOException {
		String text;
		try {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		for (String line : text.split("\r?\n")) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			if ("app".equals(f[0])) {
				apps.put(f[1], new String[] { f[2], f[3] });
			} else if ("type".equals(f[0])) {
				types.put(f[1], f[2]);
			} else if ("book".equals(f[0])) {
				Book b = new Book();
				b.id = Integer.parseInt(f[1]);
				b.type = f[2];
				b.title = f[3];
				b.author = f[4];
				b.price = Integer.parseInt(f[5]);
				b.priceS = Integer.parseInt(f[6]);
				b.createdAt = f[7];
				b.downType = f[8];
				b.downloads = Integer.parseInt(f[9]);
				b.description = f[10];
				books.put(b.id, b);
			} else if ("part".equals(f[0])) {
				books.get(Integer.valueOf(f[1])).parts.add(new String[] { f[2], f[3] });
			} else if ("box".equals(f[0])) {
				Box box = new Box();
				box.typeId = Integer.parseInt(f[1]);
				box.property = Integer.parseInt(f[2]);
				box.name = f[3];
				box.pic = f[4];
				if (box.property == 2) {
					box.url = f[5];
				} else {
					for (String id : f[5].split(",")) {
						box.bookIds.add(Integer.valueOf(id.trim()));
					}
				}
				boxes.add(box);
			} else if ("hot".equals(f[0])) {
				hot.put(f[1], Integer.valueOf(f[2]));
			} else if ("user".equals(f[0])) {
				User u = new User();
				u.id = f[1];
				u.name = f[2];
				u.email = f[3];
				u.password = f[4];
				users.put(u.id, u);
			} else if ("purchase".equals(f[0])) {
				addPurchase(f[1], Integer.parseInt(f[2]), f[3]);
			} else if ("download".equals(f[0])) {
				users.get(f[1]).downloaded.add(0, Integer.valueOf(f[2]));
			} else {
				throw new IOException("unknown record in " + FILE_NAME + ": " + line);
			}
		}
	}

	Purchase addPurchase(String udid, int bookId, String time) {
		Purchase p = findPurchase(udid, bookId);
		if (p == null) {
			p = new Purchase();
			p.udid = udid;
			p.bookId = bookId;
			p.time = time;
			purchases.add(p);
		}
		return p;
	}

	Purchase findPurchase(String udid, int bookId) {
		for (Purchase p : purchases) {
			if (p.bookId == bookId && p.udid.equals(udid)) {
				return p;
			}
		}
		return null;
	}

	User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}
}
