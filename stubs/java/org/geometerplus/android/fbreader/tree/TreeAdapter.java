// Stand-in for the reader library's tree list adapter: holds the FBTree items a TreeFragment lists.
package org.geometerplus.android.fbreader.tree;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.tree.FBTree;

public abstract class TreeAdapter extends BaseAdapter {
	private final List<FBTree> myItems = new ArrayList<FBTree>();

	public void replaceAll(List<FBTree> items) {
		myItems.clear();
		myItems.addAll(items);
		notifyDataSetChanged();
	}

	public int getCount() {
		return myItems.size();
	}

	public FBTree getItem(int position) {
		return myItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
}
