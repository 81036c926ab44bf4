// Stand-in for the reader library's main window; the project only keeps a reference of this type.
package org.geometerplus.zlibrary.ui.android.application;

public class ZLAndroidApplicationWindow {
}
