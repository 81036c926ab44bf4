/*
 * A base list fragment for browsing a tree of FBTree nodes one level at a time. Each navigation
 * packs the target key, an optional key to select and the back-stack of keys into an Intent, then
 * feeds it to init. init resolves the tree through the subclass's getTreeByKey and fills the
 * adapter with its subtrees. Trees that need loading are waited on first, optionally behind a
 * progress message. init must run before openTree or showParentTree, because both read
 * myCurrentKey, myHistory and myCurrentTree.
 */
package org.geometerplus.android.fbreader.tree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import java.util.ArrayList;

import org.geometerplus.android.util.Log;
import org.geometerplus.android.util.UIUtil;
import org.geometerplus.fbreader.tree.FBTree;
import org.geometerplus.zlibrary.ui.android.library.UncaughtExceptionHandler;

public abstract class TreeFragment extends ListFragment {
	private static final String TAG = "TreeFragment";

	public static final String TREE_KEY_KEY = "TreeKey";
	public static final String SELECTED_TREE_KEY_KEY = "SelectedTreeKey";
	public static final String HISTORY_KEY = "HistoryKey";
	private static final String OPEN_TREE_ACTION = "android.fbreader.action.OPEN_TREE";
	private FBTree.Key myCurrentKey;
	private ArrayList<FBTree.Key> myHistory;

	private FBTree myCurrentTree;

	@Override
    public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    // Installs a process-wide default handler each time a fragment is created, replacing
	    // whatever handler was set before.
	    Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(getActivity()));
    }
	@Override
	public TreeAdapter getListAdapter() {
		// Subclasses must install a TreeAdapter. Any other adapter type throws ClassCastException
		// here.
		return (TreeAdapter) super.getListAdapter();
	}

	protected FBTree getCurrentTree() {
		return myCurrentTree;
	}

	protected boolean isTreeInvisible(FBTree tree) {
		return false;
	}

	public void openTree(FBTree tree) {
		openTree(tree, null, true);
	}

	protected abstract FBTree getTreeByKey(FBTree.Key key);

	protected void onCurrentTreeChanged() {
	}

	public abstract boolean isTreeSelected(FBTree tree);

	private void openTree(final FBTree tree, final FBTree treeToSelect,
	        final boolean storeInHistory) {
		// With a message key, runWithMessage runs the wait first and then the opening runnable.
		// openTreeInternal re-reads the status, so a tree still in WAIT_FOR_OPEN after waiting
		// matches no case there and is not opened.
		switch (tree.getOpeningStatus()) {
		case WAIT_FOR_OPEN:
		case ALWAYS_RELOAD_BEFORE_OPENING:
			final String messageKey = tree.getOpeningStatusMessage();
			if (messageKey != null) {
				UIUtil.runWithMessage(getActivity(), messageKey,
				        new Runnable() {
					        public void run() {
						        tree.waitForOpening();
					        }
				        }, new Runnable() {
					        public void run() {
						        openTreeInternal(tree, treeToSelect,
						                storeInHistory);
					        }
				        }, true);
			} else {
				tree.waitForOpening();
				openTreeInternal(tree, treeToSelect, storeInHistory);
			}
			break;
		default:
			openTreeInternal(tree, treeToSelect, storeInHistory);
			break;
		}
	}

	protected void init(Intent intent) {
		final FBTree.Key treeKey = (FBTree.Key) intent
		        .getSerializableExtra(TREE_KEY_KEY);
		final FBTree.Key selectedTreeKey = (FBTree.Key) intent
		        .getSerializableExtra(SELECTED_TREE_KEY_KEY);

		// The key must resolve to a tree, because the result is dereferenced right away.
		myCurrentTree = getTreeByKey(treeKey);
		Log.d(TAG, "currentTreeName: " + myCurrentTree.getTreeTitle());
		myCurrentKey = myCurrentTree.getUniqueKey();
		TreeAdapter adapter = getListAdapter();
		adapter.replaceAll(myCurrentTree.subTrees());

		myHistory = (ArrayList<FBTree.Key>) intent
		        .getSerializableExtra(HISTORY_KEY);

		// A missing history extra starts an empty back-stack.
		if (myHistory == null) {
			myHistory = new ArrayList<FBTree.Key>();
		}

		onCurrentTreeChanged();
	}

	private void openTreeInternal(final FBTree tree, final FBTree treeToSelect,
	        final boolean storeInHistory) {
		switch (tree.getOpeningStatus()) {
		case CANNOT_OPEN:
			UIUtil.showErrorMessage(getActivity(),
			        tree.getOpeningStatusMessage());
			break;
		case READY_TO_OPEN:
		case ALWAYS_RELOAD_BEFORE_OPENING:
			// Reopening the current tree pushes nothing, so repeated taps on one node add no
			// duplicate entries. showParentTree passes false, so going back never pushes.
			if (storeInHistory && !myCurrentKey.equals(tree.getUniqueKey())) {
				myHistory.add(myCurrentKey);
			}

			final Intent intent = new Intent()
			        .putExtra(TREE_KEY_KEY, tree.getUniqueKey())
			        .putExtra(
			                SELECTED_TREE_KEY_KEY,
			                treeToSelect != null ? treeToSelect.getUniqueKey()
			                        : null)
			        .putExtra(HISTORY_KEY, myHistory);

			// init updates the list adapter, so it is posted to the UI thread whichever thread the
			// open finished on.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					init(intent);
				}
			});
			break;
		}
	}

	public void showParentTree() {
		FBTree parent = null;
		// Pops keys until one resolves, dropping keys whose tree is gone. For example, with
		// history [A, B] and B unresolvable, B is discarded and A is opened.
		while (parent == null && !myHistory.isEmpty()) {
			parent = getTreeByKey(myHistory.remove(myHistory.size() - 1));
		}
		if (parent == null) {
			parent = myCurrentTree.Parent;
		}
		// With no parent, or one the subclass hides, the current tree stays shown.
		if (parent == null || isTreeInvisible(parent)) {
			return;
		}
		openTree(parent, myCurrentTree, false);
	}
}
