package com.velbevia.gudianshucheng.store.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Unpacking a downloaded compilation and packing its books.
 */
public class XZip {

	/**
	 * Unpacks every entry of the zip below outPathString, creating the folders.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws IOException {
		ZipFile zipFile = new ZipFile(zipFileString);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(outPathString, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						copy(zipFile.getInputStream(entry), out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Returns the entry fileString of the zip, or null when the zip has no such entry.
	 */
	public static InputStream UnZip(String zipFileString, String fileString) throws IOException {
		ZipFile zipFile = new ZipFile(zipFileString);
		try {
			ZipEntry entry = zipFile.getEntry(fileString);
			if (entry == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(zipFile.getInputStream(entry), out);
			return new ByteArrayInputStream(out.toByteArray());
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Adds the file or folder fileString below folderString, recursively, under its path
	 * relative to folderString.
	 */
	public static void ZipFiles(String folderString, String fileString, ZipOutputStream zipOutputStream) throws IOException {
		File file = new File(folderString, fileString);
		if (file.isDirectory()) {
			zipOutputStream.putNextEntry(new ZipEntry(fileString + "/"));
			zipOutputStream.closeEntry();
			for (String name : file.list()) {
				ZipFiles(folderString, fileString + "/" + name, zipOutputStream);
			}
		} else {
			InputStream in = new FileInputStream(file);
			zipOutputStream.putNextEntry(new ZipEntry(fileString));
			copy(in, zipOutputStream);
			zipOutputStream.closeEntry();
		}
	}

	/**
	 * Copies in to out and closes in.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
	}
}
