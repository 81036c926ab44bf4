/*
 * Names the download_info table and its columns, and gives each column's zero-based position in
 * the table; Dao subtracts the count of omitted leading columns to turn these positions into
 * cursor indices.
 */
package com.velbevia.gudianshucheng.store.db;

public class DownloadInfoContract {
	public static final String TABLE_NAME = "download_info";
	/**
	 * No Dao query selects this column, which is why Dao's reads shift indices.
	 */
	public static final String COLUMN_NAME_ID = "_id";
	public static final String COLUMN_NAME_BOOK_ID = "book_id";
	public static final String COLUMN_NAME_FILE_SIZE = "file_size";
	public static final String COLUMN_NAME_COMPLETE_SIZE = "complete_size";
	public static final String COLUMN_NAME_TITLE = "title";
	public static final String COLUMN_NAME_AUTHORSTR = "authorStr";
	public static final String COLUMN_NAME_OUTTRADENO = "outtradeNo";
	public static final String COLUMN_NAME_ISZIP = "isZip";
	public static final String COLUMN_NAME_COVERURL = "coverUrl";
	
	/**
	 * These positions must match the column order of Dao's select lists after the shift;
	 * reordering them makes Dao read the wrong columns.
	 */
	public static final int COLUMN_INDEX_ID = 0;
	public static final int COLUMN_INDEX_BOOK_ID = 1;
	public static final int COLUMN_INDEX_FILE_SIZE = 2;
	public static final int COLUMN_INDEX_COMPLETE_SIZE = 3;
	public static final int COLUMN_INDEX_TITLE = 4;
	public static final int COLUMN_INDEX_AUTHORSTR = 5;
	public static final int COLUMN_INDEX_OUTTRADENO = 6;
	public static final int COLUMN_INDEX_ISZIP = 7;
	public static final int COLUMN_INDEX_COVERURL = 8;
}
