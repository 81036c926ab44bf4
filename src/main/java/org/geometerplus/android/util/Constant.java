/*
 * Shared string keys and paths: the preferences file and key for the selected book, broadcast
 * action and extra names, and storage sub-paths. FBFileUtil appends LOCAL_BOOK_PATH to the
 * external storage root, which is why it starts with a slash.
 */
package org.geometerplus.android.util;

public class Constant {
	public static final String SPNAME_CONFIG = "config";
	public static final String SELECTED_BOOK_NAME = "SelectedBookName";
	public static final String UPDATE_BOOKMARK_BUTTON_ACTION_NAME = "updateBookmarkButton";
	public static final String BOOKMARK_ADDED_INTENT_EXTRA_NAME = "bookmarkAdded";
	public static final String INTENT_EXTRA_NAME_HIDE_SHELF_SIGN = "hideShelfSign";

	public final static String LOCAL_BOOK_PATH = "/GuDianShuCheng/Books/";
	public final static String COVER_PATH = "/.gudianshucheng/.covers/";

	public static final String INITIAL_QUERY_KEY = "initialQuery";

	public static final String ACTION_DOWNLOAD_SUCCESS = "android.intent.action.downloadSuccess";
}
