/*
 * Shares one static, process-wide reference to the main application window, null until assigned.
 */
package org.geometerplus.zlibrary.ui.android.library;

import org.geometerplus.zlibrary.ui.android.application.ZLAndroidApplicationWindow;

public class FBReaderGlobal {
    public static ZLAndroidApplicationWindow myMainWindow = null;
}
