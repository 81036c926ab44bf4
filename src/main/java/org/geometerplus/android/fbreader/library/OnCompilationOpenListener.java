package org.geometerplus.android.fbreader.library;

import android.database.Cursor;

/**
 * Callback that receives a compilation's title and a cursor of its books; whoever implements it
 * decides when the cursor is closed.
 */
public interface OnCompilationOpenListener {
    void onCompilationOpen(String compilationTitle, Cursor cursor);
}
