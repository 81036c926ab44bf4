/*
 * Creates the SQLite file download.db with the one download_info table. SQLiteOpenHelper calls
 * onCreate only when the file doesn't exist yet, and onUpgrade when DATABASE_VERSION exceeds the
 * version stored in the file.
 */
package com.velbevia.gudianshucheng.store.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the download database; its download_info table has DownloadInfoContract's columns in
 * index order.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "download.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The _id column is an autoincrement key. The book, size, title and trade fields are plain
		// columns with no constraints, so duplicate book ids are allowed.
		db.execSQL("create table " + DownloadInfoContract.TABLE_NAME + " ("
				+ DownloadInfoContract.COLUMN_NAME_ID + " integer primary key autoincrement, "
				+ DownloadInfoContract.COLUMN_NAME_BOOK_ID + " integer, "
				+ DownloadInfoContract.COLUMN_NAME_FILE_SIZE + " integer, "
				+ DownloadInfoContract.COLUMN_NAME_COMPLETE_SIZE + " integer, "
				+ DownloadInfoContract.COLUMN_NAME_TITLE + " text, "
				+ DownloadInfoContract.COLUMN_NAME_AUTHORSTR + " text, "
				+ DownloadInfoContract.COLUMN_NAME_OUTTRADENO + " text, "
				+ DownloadInfoContract.COLUMN_NAME_ISZIP + " integer, "
				+ DownloadInfoContract.COLUMN_NAME_COVERURL + " text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
