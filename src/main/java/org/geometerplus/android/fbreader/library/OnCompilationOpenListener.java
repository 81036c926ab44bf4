package org.geometerplus.android.fbreader.library;

import android.database.Cursor;

/**
 * Callback that receives a path and a cursor; whoever implements it decides when the cursor is
 * closed.
 */
public interface OnCompilationOpenListener {
    void onCompilationOpen(String path, Cursor cursor);
}
