// Stand-in for the reader library's tree node (catalogue entries that a TreeFragment opens).
package org.geometerplus.fbreader.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class FBTree {
	public static class Key implements Serializable {
		private static final long serialVersionUID = 1L;

		public final Key Parent;
		public final String Id;

		public Key(Key parent, String id) {
			Parent = parent;
			Id = id;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Key)) {
				return false;
			}
			Key other = (Key) o;
			return Id.equals(other.Id)
					&& (Parent == null ? other.Parent == null : Parent.equals(other.Parent));
		}

		@Override
		public int hashCode() {
			return Id.hashCode();
		}
	}

	public enum Status {
		READY_TO_OPEN, WAIT_FOR_OPEN, ALWAYS_RELOAD_BEFORE_OPENING, CANNOT_OPEN
	}

	public final FBTree Parent;
	private final List<FBTree> mySubTrees = new ArrayList<FBTree>();
	private Key myKey;

	protected FBTree(FBTree parent) {
		Parent = parent;
		if (parent != null) {
			parent.mySubTrees.add(this);
		}
	}

	public abstract String getTreeTitle();

	/**
	 * This stub keys a node by its parent's key plus its tree title, whereas the reader library's
	 * FBTree builds the key from a separate string id.
	 */
	public Key getUniqueKey() {
		if (myKey == null) {
			myKey = new Key(Parent == null ? null : Parent.getUniqueKey(), getTreeTitle());
		}
		return myKey;
	}

	public Status getOpeningStatus() {
		return Status.READY_TO_OPEN;
	}

	/** A key under dialog/waitMessage (waiting) or errorMessage (cannot open) in ZLResource. */
	public String getOpeningStatusMessage() {
		switch (getOpeningStatus()) {
		case WAIT_FOR_OPEN:
		case ALWAYS_RELOAD_BEFORE_OPENING:
			return "loadingBookList";
		case CANNOT_OPEN:
			return "cannotOpen";
		default:
			return null;
		}
	}

	public void waitForOpening() {
	}

	public List<FBTree> subTrees() {
		return mySubTrees;
	}
}
