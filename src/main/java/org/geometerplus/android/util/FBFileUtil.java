/*
 * Opens a local EPUB book in the reader. It records the chosen title in private preferences,
 * checks that external storage is mounted, then starts FBReader with a file path built from the
 * title. Without mounted storage, a toast is shown instead, and the title is still saved.
 */
package org.geometerplus.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import org.geometerplus.android.fbreader.FBReader;

public class FBFileUtil {

	/**
	 * 返回书籍的路径
	 *
	 * @param bookName
	 */
	public static String getBookFilePath(String bookName) {
		// For example, the title "Foo" gives <external root>/GuDianShuCheng/Books/Foo.epub. The
		// title is used as is, so it must be a valid file name.
		return Environment.getExternalStorageDirectory() + Constant.LOCAL_BOOK_PATH
		        + bookName + ".epub";
	}

	public static void openBook(Activity activity, String bookTitle) {
		SharedPreferences pref = activity.getSharedPreferences(
				Constant.SPNAME_CONFIG, Activity.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored before the reader activity is
		// launched.
		pref.edit().putString(Constant.SELECTED_BOOK_NAME, bookTitle).commit();

		if (!ExistSDCard()) {
			Toast.makeText(activity, "\u7487\u950b\ufffd\ufffd\ufffd\ufffd\ufffdsd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		} else {
			openBookInternal(activity, bookTitle);
		}
	}

	public static void openBook(Activity activity, String compilationTitle,
			String bookTitle) {

		SharedPreferences pref = activity.getSharedPreferences(
				Constant.SPNAME_CONFIG, Activity.MODE_PRIVATE);
		// Stores both titles joined by an underscore, for example "Set_Foo", but the file opened
		// is built from bookTitle alone.
		pref.edit()
				.putString(Constant.SELECTED_BOOK_NAME,
						compilationTitle + "_" + bookTitle).commit();

		if (!ExistSDCard()) {
			Toast.makeText(activity, "\u7487\u950b\ufffd\ufffd\ufffd\ufffd\ufffdsd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
		} else {
			openBookInternal(activity, bookTitle);
		}
	}

	public static void openBookInternal(Activity activity, String bookTitle) {
		String filePath = getBookFilePath(bookTitle);
		// CLEAR_TOP removes activities above an existing reader instance in the task, so that
		// instance is reused rather than stacked.
		activity.startActivity(new Intent(activity.getApplicationContext(),
				FBReader.class).setAction(Intent.ACTION_VIEW).putExtra(
				"BookPath", filePath).addFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * 是否存在sd卡
	 */
	private static boolean ExistSDCard() {
		if (Environment.getExternalStorageState().equals(
		        Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
