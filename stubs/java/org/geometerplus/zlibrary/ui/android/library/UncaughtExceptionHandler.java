// Stand-in for the reader library's crash handler: logs an uncaught exception and hands it on.
package org.geometerplus.zlibrary.ui.android.library;

import android.content.Context;
import android.util.Log;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final String myPackageName;
	private final Thread.UncaughtExceptionHandler myPrevious;

	public UncaughtExceptionHandler(Context context) {
		myPackageName = context.getPackageName();
		myPrevious = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable e) {
		Log.e("UncaughtException", myPackageName + ": " + thread.getName(), e);
		if (myPrevious != null) {
			myPrevious.uncaughtException(thread, e);
		}
	}
}
