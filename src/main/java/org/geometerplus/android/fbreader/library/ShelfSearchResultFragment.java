/*
 * Shows the results of a shelf search as a titled screen with a back button, listing rows from a
 * cursor handed in at construction. Tapping a row opens the book in the reader, or, when the
 * database lists sub-books for that title, passes them to the host activity, which must implement
 * OnCompilationOpenListener. The fragment owns the search cursor until it is destroyed.
 */
package org.geometerplus.android.fbreader.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.geometerplus.android.util.FBFileUtil;
import org.geometerplus.zlibrary.ui.android.R;

@SuppressLint("ValidFragment")
public class ShelfSearchResultFragment extends LocalBooksFragment {

	private String query;
	private Cursor cursor;
	private OnCompilationOpenListener onCompilationOpenListener;

	public ShelfSearchResultFragment() {
	}

	/**
	 * Only this constructor supplies the query and cursor. An instance made through the empty
	 * constructor, as the system does on re-creation, has both null, so it gets an empty title and
	 * an adapter with no cursor.
	 */
	public ShelfSearchResultFragment(String query, Cursor cursor) {
		this.query = query;
		this.cursor = cursor;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Replaces the bare cast error with one that names the host activity, and raises it at
			// attach time rather than on the first compilation tap.
			onCompilationOpenListener = (OnCompilationOpenListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnCompilationOpenListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.shelf_search_result, container,
				false);
		TextView tv_title = (TextView) v
				.findViewById(R.id.tv_shelf_search_result_title);
		tv_title.setText(query);
		View ibtn_back = v.findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		// The observer flag makes the adapter react to content changes on the search cursor.
		adapter = new LocalBooksAdapter(getActivity(), cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		return v;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Each adapter item is the book title string for that row.
		String bookTitle = (String) adapter.getItem(position);
		Cursor subBooksCursor = MyBooksDatabase.Instance(getActivity()).getSubBooksInfo(bookTitle);
		// An empty sub-book cursor means a plain book, and that cursor is closed at once. A
		// non-empty one is handed to the listener unclosed, so from then on the listener is
		// responsible for it.
		if(!subBooksCursor.moveToFirst()){
			subBooksCursor.close();
			// A book inside a compilation is opened through the two-title overload. That changes
			// the stored preference value but not the file path.
			String compilationTitle= MyBooksDatabase.Instance(getActivity()).getCompilationTitle(bookTitle);
			if(compilationTitle!=null){
				FBFileUtil.openBook(getActivity(), compilationTitle, bookTitle);
			}else{
				FBFileUtil.openBook(getActivity(), bookTitle);
			}
		}else{
			onCompilationOpenListener.onCompilationOpen(bookTitle, subBooksCursor);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The search cursor lives as long as the fragment, so it is closed only here. A
		// re-created fragment has none.
		if (cursor != null) {
			cursor.close();
		}
	}

}
