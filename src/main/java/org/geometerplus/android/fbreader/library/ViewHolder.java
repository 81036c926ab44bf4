/*
 * Caches the child views of one library list row, looked up once from the row view so an adapter
 * can reuse them when rows are recycled. position records which list row the holder currently
 * shows and starts at 0.
 */
package org.geometerplus.android.fbreader.library;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.geometerplus.zlibrary.ui.android.R;

public class ViewHolder {
	public int position = 0;
	protected CheckBox cb;
	protected TextView tv_name;
	protected ImageView iv;
	protected View mark;
	protected TextView tv_summary;

	public ViewHolder(View baseView) {
		cb = (CheckBox) baseView.findViewById(R.id.cb_library_tree_item);
		iv = (ImageView) baseView.findViewById(R.id.library_tree_item_icon);
		tv_name = (TextView) baseView.findViewById(R.id.library_tree_item_name);
		tv_summary = (TextView) baseView
		        .findViewById(R.id.library_tree_item_childrenlist);
		mark = baseView.findViewById(R.id.library_tree_item_mark);
	}
}
