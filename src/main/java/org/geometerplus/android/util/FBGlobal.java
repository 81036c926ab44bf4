/*
 * Holds process-wide display state in static fields: the status bar height, which is 0 until set,
 * and whether the status bar is shown, which starts false. The values last only as long as the
 * process.
 */
package org.geometerplus.android.util;

public class FBGlobal {
	private static int statusBarHeight;
	private static boolean bShowStatusBar;
	
	static {
		bShowStatusBar = false;
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	public static void setStatusBarHeight(int statusBarHeight) {
		FBGlobal.statusBarHeight = statusBarHeight;
	}

	/**
	 * @return the bShowStatusBar
	 */
	public static boolean isbShowStatusBar() {
		return bShowStatusBar;
	}

	/**
	 * @param bShowStatusBar the bShowStatusBar to set
	 */
	public static void setbShowStatusBar(boolean bShowStatusBar) {
		FBGlobal.bShowStatusBar = bShowStatusBar;
	}
	
	
}
