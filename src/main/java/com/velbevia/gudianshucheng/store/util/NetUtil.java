/*
 * HTTP helpers over HttpURLConnection. open builds the connection and, when there are parameters,
 * writes them as a POST body. getStream accepts or rejects the reply by its status code, and
 * readString collects a body into a string. The JSON, string and book methods chain these, so a
 * refused reply turns into null down the whole chain.
 */
package com.velbevia.gudianshucheng.store.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All server traffic. Parameters go form-encoded in UTF-8 by POST (a null value is left out);
 * without parameters the request is a plain GET. A reply other than 200 (206 for a range) gives null.
 */
public class NetUtil {
	/**
	 * Values are in milliseconds: 10 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	public static JSONObject getJSONFromUrl(String url, Map<String, String> params) throws IOException, JSONException {
		// A refused reply gives null, but an empty body makes JSONObject throw JSONException.
		return getJSONFromIS(downloadUrl(url, params));
	}

	public static InputStream downloadUrl(String url, Map<String, String> params) throws IOException {
		// resumed is false here, so both 200 and 206 are accepted.
		return getStream(open(url, params, null), false);
	}

	public static JSONObject getJSONFromIS(InputStream is) throws IOException, JSONException {
		String text = readString(is);
		return text == null ? null : new JSONObject(text);
	}

	public static String getStrFromUrl(String url, Map<String, String> params) throws IOException {
		return readString(downloadUrl(url, params));
	}

	/**
	 * The book from byte completeSize on. Only a partial reply (206) fits a resumed download;
	 * from byte 0 a full reply (200) does as well.
	 */
	public static InputStream downloadBook(String url, Map<String, String> params, int completeSize) throws IOException {
		// The Range header is always sent, as "bytes=0-" for a fresh download. For example, a
		// completeSize of 1000 asks for "bytes=1000-" and accepts only 206.
		HttpURLConnection conn = open(url, params, "bytes=" + completeSize + "-");
		return getStream(conn, completeSize > 0);
	}

	private static HttpURLConnection open(String url, Map<String, String> params, String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		if (range != null) {
			conn.setRequestProperty("Range", range);
		}
		// Without parameters no body is written, so the connection keeps its default GET. An empty
		// map still makes a POST with an empty body.
		if (params != null) {
			StringBuilder sb = new StringBuilder();
			// Entries follow the map's iteration order. For example, {a="x y", b=null} gives the
			// body "a=x+y", since URLEncoder turns a space into "+".
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(entry.getKey(), CharsetUtil.UTF_8)).append('=')
							.append(URLEncoder.encode(entry.getValue(), CharsetUtil.UTF_8));
				}
			}
			byte[] body = sb.toString().getBytes(CharsetUtil.UTF_8);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length is taken from the UTF-8 bytes, not the characters, because the declared
			// Content-Length must match exactly what is written.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
		}
		return conn;
	}

	private static InputStream getStream(HttpURLConnection conn, boolean resumed) throws IOException {
		int code = conn.getResponseCode();
		// A 206 is accepted whether or not the request resumed. A 200 is accepted only when the
		// request did not resume, because a full body would otherwise be appended after bytes
		// already saved.
		if (code == HttpURLConnection.HTTP_PARTIAL || (code == HttpURLConnection.HTTP_OK && !resumed)) {
			return conn.getInputStream();
		}
		// Refused connections are disconnected here, because the caller gets only null and can't
		// close them.
		conn.disconnect();
		return null;
	}

	private static String readString(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			// The bytes are decoded only once all of them are collected, so a multi-byte character
			// split across two 4096-byte reads still decodes correctly.
			return out.toString(CharsetUtil.UTF_8);
		} finally {
			is.close();
		}
	}
}
