/*
 * Reads and writes rows of the download_info table through a DBHelper, keyed by book id. Every
 * method opens a database from the helper, runs one statement, closes any cursor, then closes the
 * helper, so no connection stays open between calls. Reads map cursor columns by shifting
 * DownloadInfoContract indices by the number of leading table columns the select leaves out.
 */
package com.velbevia.gudianshucheng.store.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbevia.gudianshucheng.store.domain.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class Dao {
	private DBHelper dbHelper;
	
	public Dao(Context context) {
		super();
		
		dbHelper = new DBHelper(context);
	}

	/**
	 * count(*) always returns exactly one row, so reading it after moveToFirst needs no check.
	 */
	public boolean isHasInfo(int bookID) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*)  from download_info where book_id=?";
		Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(bookID)});
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		closeDb();
		return count > 0;
	}

	public void saveInfo(DownloadInfo info) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Inserts without checking for an existing row for the same book id; the bindArgs order
		// must match this column list.
		String sql = "insert into download_info(book_id,file_size,complete_size,title,authorStr,outtradeNo,isZip,coverUrl) values (?,?,?,?,?,?,?,?)";
		
		Object[] bindArgs = {info.getBookID(), info.getFileSize(), info.getCompleteSize(), info.getTitle(),
				info.getAuthorStr(), info.getOutTradeNo(), info.isZip(), info.getCoverUrl()};
		db.execSQL(sql, bindArgs);
		closeDb();
	}

	/**
	 * Returns null when no row has the book id; with several matches only the first is read.
	 */
	public DownloadInfo getInfo(int bookID) {
		DownloadInfo info = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select file_size,complete_size,title,authorStr,outtradeNo,isZip,coverUrl from download_info where book_id=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(bookID)});
		boolean isZip = true;
		if (cursor.moveToFirst()) {
			// the query leaves out _id and book_id, so table indices shift by two
			int fileSize = cursor.getInt(DownloadInfoContract.COLUMN_INDEX_FILE_SIZE - 2);
			int completeSize = cursor.getInt(DownloadInfoContract.COLUMN_INDEX_COMPLETE_SIZE - 2);
			String title = cursor.getString(DownloadInfoContract.COLUMN_INDEX_TITLE -2);
			String authorStr = cursor.getString(DownloadInfoContract.COLUMN_INDEX_AUTHORSTR -2);
			String outtradeNo = cursor.getString(DownloadInfoContract.COLUMN_INDEX_OUTTRADENO -2);
			// Only a stored 1 counts as true; any other value reads as false.
			isZip = (cursor.getInt(DownloadInfoContract.COLUMN_INDEX_ISZIP -2) == 1)? true : false;
			String coverUrl = cursor.getString(DownloadInfoContract.COLUMN_INDEX_COVERURL -2);
			info = new DownloadInfo(bookID, fileSize, completeSize, title,
					authorStr, outtradeNo, isZip, coverUrl);
		}
		cursor.close();
		closeDb();
		return info;
	}
	
	/**
	 * Returns an empty list for an empty table, in table scan order.
	 */
	public List<DownloadInfo> getInfoList() {
		List<DownloadInfo> infoList = new ArrayList<DownloadInfo>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select book_id,file_size,complete_size,title,authorStr,outtradeNo,isZip,coverUrl from download_info";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Only _id is left out of this select, so indices shift by one, e.g.
			// COLUMN_INDEX_FILE_SIZE 2 becomes cursor column 1.
			int bookID = cursor.getInt(DownloadInfoContract.COLUMN_INDEX_BOOK_ID - 1);
			int fileSize = cursor.getInt(DownloadInfoContract.COLUMN_INDEX_FILE_SIZE - 1);
			int completeSize = cursor.getInt(DownloadInfoContract.COLUMN_INDEX_COMPLETE_SIZE - 1);
			String title = cursor.getString(DownloadInfoContract.COLUMN_INDEX_TITLE -1);
			String authorStr = cursor.getString(DownloadInfoContract.COLUMN_INDEX_AUTHORSTR -1);
			String outtradeNo = cursor.getString(DownloadInfoContract.COLUMN_INDEX_OUTTRADENO -1);
			boolean isZip = (cursor.getInt(DownloadInfoContract.COLUMN_INDEX_ISZIP -1) == 1)? true : false;
			String coverUrl = cursor.getString(DownloadInfoContract.COLUMN_INDEX_COVERURL -1);
			infoList.add(new DownloadInfo(bookID, fileSize,
					completeSize, title, authorStr, outtradeNo, isZip, coverUrl));
		}
		
		cursor.close();
		closeDb();
		return infoList;
	}
	
	/**
	 * Returns 0 if the cursor yields no row.
	 */
	public int getDownloadTaskCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*) from download_info";
		Cursor cursor = db.rawQuery(sql, null);
		int count = 0;
		
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		
		cursor.close();
		closeDb();
		
		return count;
	}

	/**
	 * Affects no rows when the book id is absent.
	 */
	public void updateInfo(int bookID, int completeSize) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update download_info set complete_size=? where book_id=?";
		Object[] bindArgs = {completeSize, bookID};
		db.execSQL(sql, bindArgs);
		closeDb();
	}

	/**
	 * Called at the end of every other method; closing the helper closes the database it opened.
	 */
	public void closeDb() {
		dbHelper.close();
	}

	public void delete(int bookID) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row with the given book id.
		db.delete("download_info", "book_id=?",
				new String[] { String.valueOf(bookID) });
		closeDb();
	}	
}
