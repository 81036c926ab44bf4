package org.geometerplus.android.util;

/**
 * Thin wrapper of android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}
}
