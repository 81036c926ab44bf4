/*
 * Small file helpers: human-readable sizes, a title taken from a file path, an external-storage
 * writability check and recursive deletion.
 */
package com.velbevia.gudianshucheng.store.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

	/**
	 * Uses binary units: 500 gives "500 B" and 1536 gives "1.50 KB"; sizes of 1 GB or more match
	 * no branch and return null. Formatting follows the default locale, so the decimal mark can be
	 * a comma.
	 */
	public static String formatSize(float fileSize) {
	    float kb = 1024;
	    float mb = kb * 1024;
	    float gb = mb * 1024;
	    String sizeStr = null;
	
	    if (fileSize < kb) {
	        sizeStr = String.format("%d B", (int) fileSize);
	    } else if (fileSize < mb) {
	        sizeStr = String.format("%.2f KB", fileSize / kb);
	    } else if (fileSize < gb) {
	        sizeStr = String.format("%.2f MB", fileSize / mb);
	    }
	    return sizeStr;
	}
	
	/** 函数说明：返回图书标题，传入参数为图书本地路径
	 */
	public static String getBookTitle(String localFilePath) {
		// For "/sdcard/books/abc.epub" this yields "abc"; the path must have a dot after its last
		// slash, or substring throws.
		int begIndex = localFilePath.lastIndexOf("/") + 1;
		int endIndex = localFilePath.lastIndexOf(".");
		return localFilePath.substring(begIndex, endIndex);
	}
	
	/**
	 * 检查存储空间是否可获取且可写
	 */
	public static boolean checkExternalStorage() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String sdCardState = Environment.getExternalStorageState();
		boolean sdCardExist = sdCardState.equals(Environment.MEDIA_MOUNTED);
		boolean sdCardCanRead = sdCardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Returns true only for MEDIA_MOUNTED; read-only and all other states give false.
		if (sdCardExist) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (sdCardCanRead) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageWriteable = false;
		}
		
		if (!mExternalStorageWriteable && mExternalStorageAvailable) {
			return false;
		} else if (!mExternalStorageAvailable) {
			return false;
		}else {
			return true;
		}
	}
	
	public static boolean deleteRecursive(File fileOrDirectory) {
	    // Children go first because File.delete removes only empty directories; the returned value
	    // reflects only the top-level delete.
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    return fileOrDirectory.delete();
	}
}
