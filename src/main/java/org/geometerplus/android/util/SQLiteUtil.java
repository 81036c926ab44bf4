package org.geometerplus.android.util;

import android.database.sqlite.SQLiteStatement;

public class SQLiteUtil {

	/**
	 * Binds value at index, or null when value is null.
	 */
	public static void bindString(SQLiteStatement statement, int index, String value) {
		if (value != null) {
			statement.bindString(index, value);
		} else {
			statement.bindNull(index);
		}
	}
}
