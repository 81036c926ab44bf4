/*
 * A callback with no arguments, run when an account button is clicked.
 */
package org.geometerplus.android.fbreader.library;

public interface OnMyAccountButtonClickListener {
    void onMyAccountButtonClick();
}
