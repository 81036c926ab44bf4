// Stands in for the store server's files: makes the books (epub; zip compilations with
// configad.plist), the placeholder pictures and the app's update package that StoreServer sends.
package com.velbevia.gudianshucheng.store.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class StoreFiles {
	/**
	 * The fixed entry time, with the seeded text in epub, makes each book's bytes come out the
	 * same on every run, unlike files that a real store holds.
	 */
	private static final long TIME = 1356998400000L;
	private static final String FILLER = "天地玄黄宇宙洪荒日月盈昃辰宿列张寒来暑往秋收冬藏闰余成岁律吕调阳云腾致雨露结为霜"
			+ "金生丽水玉出昆冈剑号巨阙珠称夜光果珍李柰菜重芥姜海咸河淡鳞潜羽翔龙师火帝鸟官人皇";

	/** A book's file: an epub, or for a compilation a zip of configad.plist, one folder per book and the covers. */
	static byte[] book(StoreData.Book b) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		if ("zip".equals(b.downType)) {
			StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n");
			for (int i = 0; i < b.parts.size(); i++) {
				String[] part = b.parts.get(i);
				String folder = "book" + (i + 1);
				String cover = "covers/" + folder + ".png";
				put(zip, folder + "/", new byte[0]);
				put(zip, folder + "/META-INF/", new byte[0]);
				put(zip, folder + "/OEBPS/", new byte[0]);
				if (i == 0) {
					put(zip, "covers/", new byte[0]);
				}
				epub(zip, folder + "/", part[0], part[1], "《" + b.title + "》之" + part[0] + "。", b.id * 100 + i);
				put(zip, cover, png(90, 120, color(cover + b.id)));
				plist.append("<dict><key>Author</key><string>").append(xml(part[1]))
						.append("</string><key>File</key><string>").append(folder)
						.append("</string><key>Name</key><string>").append(xml(part[0]))
						.append("</string><key>scover</key><string>").append(cover).append("</string></dict>\n");
			}
			put(zip, "configad.plist", plist.append("</array>\n</plist>\n").toString().getBytes(StandardCharsets.UTF_8));
		} else {
			epub(zip, "", b.title, b.author, b.description, b.id);
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void epub(ZipOutputStream zip, String dir, String title, String author, String description, long seed)
			throws IOException {
		put(zip, dir + "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
		put(zip, dir + "META-INF/container.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
				+ "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
				+ "</rootfiles></container>\n").getBytes(StandardCharsets.UTF_8));
		put(zip, dir + "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(title) + "</dc:title>"
				+ "<dc:creator>" + xml(author) + "</dc:creator><dc:language>zh</dc:language>"
				+ "<dc:identifier id=\"id\">store-" + seed + "</dc:identifier></metadata>"
				+ "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ "<item id=\"text\" href=\"text.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
				+ "<spine toc=\"ncx\"><itemref idref=\"text\"/></spine></package>\n").getBytes(StandardCharsets.UTF_8));
		put(zip, dir + "OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
				+ "<docTitle><text>" + xml(title) + "</text></docTitle><navMap><navPoint id=\"p1\" playOrder=\"1\">"
				+ "<navLabel><text>" + xml(title) + "</text></navLabel><content src=\"text.xhtml\"/></navPoint></navMap></ncx>\n")
				.getBytes(StandardCharsets.UTF_8));
		StringBuilder text = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + xml(title) + "</title></head><body>"
				+ "<h1>" + xml(title) + "</h1><p>" + xml(author) + "</p><p>" + xml(description) + "</p>\n");
		// Unlike a real book, the body is filler: 100 paragraphs of 60 characters drawn from
		// FILLER by a Random seeded with the book id, or with id*100+i for the part at index i of
		// a compilation, so the second part (folder book2) of book 5 uses seed 501.
		Random random = new Random(seed);
		for (int i = 0; i < 100; i++) {
			text.append("<p>");
			for (int j = 0; j < 60; j++) {
				text.append(FILLER.charAt(random.nextInt(FILLER.length())));
			}
			text.append("</p>\n");
		}
		put(zip, dir + "OEBPS/text.xhtml", text.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The update package: a zip holding a note of what it stands for. */
	static byte[] apk(String appid, String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Unlike a real update, this package has no manifest, code or signature, so Android's
		// package installer would not accept it; it holds only a text note.
		put(zip, "README.txt", ("Stand-in update package of " + appid + " " + version + "\n").getBytes(StandardCharsets.UTF_8));
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * Stored, not deflated, as an epub's mimetype must be; the books keep a real size for progress and resuming.
	 * A name ending in "/" is a folder.
	 */
	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		entry.setTime(TIME);
		zip.putNextEntry(entry);
		zip.write(data);
		zip.closeEntry();
	}

	static int color(String name) {
		return 0x404040 | (name.hashCode() & 0xbfbfbf);
	}

	/** A plain one-colour RGB PNG. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		// Covers and box pictures are plain one-colour placeholders rather than real images; color
		// gives each name its own fixed tint.
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
		for (int y = 0; y < height; y++) {
			deflater.write(0);
			for (int x = 0; x < width; x++) {
				deflater.write(rgb >> 16);
				deflater.write(rgb >> 8);
				deflater.write(rgb);
			}
		}
		deflater.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
