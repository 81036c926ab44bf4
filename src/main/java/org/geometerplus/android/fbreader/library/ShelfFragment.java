/*
 * Shows the books stored in MyBooksDatabase as a list fragment that switches between one book per
 * row and three books per row, with an edit mode for selecting and deleting books. onCreateView
 * wires the buttons and opens the first cursor, onActivityCreated sizes the grid covers and
 * applies the stored layout, and onStart re-queries through updateShelf. The cursor mCursor, the
 * selection map mSelectArray, the count checkNum and the editable flag are shared by the click
 * handlers, the delete dialogs and MainAdapter, which reads rows straight from the cursor.
 * Deleting a book removes its file, its cover file and its database row, and does the same first
 * for any sub-books stored under its title.
 */
package org.geometerplus.android.fbreader.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.util.Constant;
import org.geometerplus.android.util.FBFileUtil;
import org.geometerplus.fbreader.library.Books;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.R;

/**
 * The hosting activity must implement OnMyAccountButtonClickListener, or onAttach throws a
 * ClassCastException that names the activity.
 */
public class ShelfFragment extends ListFragment implements
		View.OnClickListener {

	private static final String TAG = ShelfFragment.class.getSimpleName();
	private View rl_library_default, rl_library_edit;
	private Button btn_edit, btn_delete, btn_select_all, btn_complete;
	private View ibtn_search;
	private OnMyAccountButtonClickListener onMyAccountButtonClickListener;
	protected MainAdapter mAdapter;
	/**
	 * True between editLibrary and complete; while true, item clicks toggle selection instead of
	 * opening the book, and the adapter shows the selection markers.
	 */
	private boolean editable = false;
	/**
	 * Flipped on each press of the select-all button; complete resets it to false.
	 */
	private boolean isAllSelected = false;
	private MyBooksDatabase myDatabase = MyBooksDatabase
			.Instance(getActivity());
	/**
	 * Current book rows; the adapter reads column 1 as title, column 2 as author and column 3 as
	 * cover path. updateShelf replaces it and onDestroyView closes it.
	 */
	Cursor mCursor;
	/**
	 * Number of selected books, shown as the delete button's text.
	 */
	private int checkNum;
	CheckBox mBox;
	/**
	 * Cover image size for the three-per-row layout, computed in onActivityCreated before the
	 * adapter is attached.
	 */
	int width = 0, height = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 适配九宫格图片宽高
		int widthPixels = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		// One third of the screen width minus a margin on both sides, then a fixed factor for the
		// height; e.g. 1080 px wide with a 20 px margin gives width 360 - 40 = 320 and height
		// (int)(320 * 1.2857143) = 411.
		width = widthPixels / 3
				- getActivity().getResources().getDimensionPixelSize(
						R.dimen.self_margin) * 2;
		height = (int) (width * 1.2857143f);
		// The adapter is attached only after width and height are set, because grid rows read them
		// when first inflated.
		getListView().setAdapter(mAdapter);
		// mBox was found in onCreateView, which runs before this method, so it is not null here.
		if (isJiugongge()) {
			mBox.setChecked(true);
			getListView().setDividerHeight(0);
			getListView().setSelector(android.R.color.transparent);

		} else {
			mBox.setChecked(false);
			getListView().setDividerHeight(1);
			getListView().setSelector(R.drawable.list_selector);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onMyAccountButtonClickListener = (OnMyAccountButtonClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMyAccountButtonClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.library, container, false);
		rl_library_default = v.findViewById(R.id.rl_library_default);
		rl_library_edit = v.findViewById(R.id.rl_library_edit);

		btn_edit = (Button) v.findViewById(R.id.btn_library_edit);
		btn_delete = (Button) v.findViewById(R.id.btn_library_delete);
		btn_select_all = (Button) v.findViewById(R.id.btn_library_select_all);
		btn_complete = (Button) v.findViewById(R.id.btn_library_complete);
		ibtn_search = v.findViewById(R.id.ibtn_library_search);

		ImageButton ibtn_myaccount = (ImageButton) v
				.findViewById(R.id.ibtn_library_myaccount);
		btn_edit.setOnClickListener(this);
		mBox = (CheckBox) v.findViewById(R.id.btn_library_jiugongge);
		// The same view as mBox; a click flips the stored layout flag through onClick.
		v.findViewById(R.id.btn_library_jiugongge).setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_select_all.setOnClickListener(this);
		btn_complete.setOnClickListener(this);
		ibtn_search.setOnClickListener(this);
		ibtn_myaccount.setOnClickListener(this);

		// The cursor must exist before the adapter is asked for its count; onStart replaces it
		// with a fresh query.
		mCursor = myDatabase.getBooksInfo();

		mAdapter = new MainAdapter();
		// 隐藏书架图标
		Intent hideShelfSignIntent = new Intent(Constant.ACTION_DOWNLOAD_SUCCESS);
		hideShelfSignIntent.putExtra(Constant.INTENT_EXTRA_NAME_HIDE_SHELF_SIGN, true);
		getActivity().sendBroadcast(hideShelfSignIntent);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		updateShelf();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The next onStart reopens the cursor through updateShelf.
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	};

	/**
	 * SharedPreferences file and key for the layout flag; the default of true means the
	 * three-per-row layout is used until the user switches.
	 */
	String pre_name = "jiugongge";
	String pre_isjiugonge = "isjiugonge";

	/**
	 * 是否是九宫格
	 */
	public boolean isJiugongge() {
		return readBooleanValue(getActivity(), pre_name, pre_isjiugonge, true);
	}

	/**
	 * 设置 是否是九宫格
	 */
	public void setIsJiugongge() {
		// Writes the inverse of the current value, then reads it back to set the check box,
		// divider and selector, so each call flips the layout.
		writeBooleanValue(getActivity(), pre_name, pre_isjiugonge,
				!isJiugongge());
		if (isJiugongge()) {
			mBox.setChecked(true);
			getListView().setDividerHeight(0);
			getListView().setSelector(android.R.color.transparent);

		} else {
			mBox.setChecked(false);
			getListView().setDividerHeight(1);
			getListView().setSelector(R.drawable.list_selector);

		}
	}

	/**
	 * 读取 SharedPreferences 中的布尔值
	 */
	public static synchronized boolean readBooleanValue(Context context,
			String share_name, String key, boolean defValue) {
		// Synchronized on the class, so reads and writes through these two helpers never overlap.
		SharedPreferences sp = context.getSharedPreferences(share_name,
				Context.MODE_PRIVATE);
		return sp.getBoolean(key, defValue);
	}

	/**
	 * 写入 SharedPreferences 中的布尔值
	 */
	public static synchronized boolean writeBooleanValue(Context context,
			String share_name, String key, boolean putValue) {
		SharedPreferences sp = context.getSharedPreferences(share_name,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, putValue);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Grid cells carry no id listed here and fall through to the tag check in the final
		// branch.
		if (R.id.btn_library_edit == id) {
			editLibrary();
		} else if (R.id.btn_library_jiugongge == id) {

			setIsJiugongge();
			// A full refresh is needed because getCount and getItemViewType depend on the layout
			// flag; e.g. 7 books give 3 grid rows but 7 list rows.
			mAdapter.notifyDataSetChanged();

		} else if (R.id.btn_library_select_all == id) {
			selectAll();
		} else if (R.id.btn_library_delete == id) {
			delete();
		} else if (R.id.btn_library_complete == id) {
			complete();
		} else if (R.id.ibtn_library_search == id) {
			getActivity().onSearchRequested();
		} else if (R.id.ibtn_library_myaccount == id) {
			// 点击回调
			onMyAccountButtonClickListener.onMyAccountButtonClick();
		} else {

			// In getView only the cover images get a Books tag, so clicks on other grid views
			// registered with this listener do nothing.
			if (v.getTag() instanceof Books) {

				Books b = (Books) v.getTag();
				final String title = b.getBook_name();
				if (editable) {

					// Selected rows are stored as true and deselected rows are removed, so size()
					// always equals the number selected.
					if (mSelectArray.get(b.position)) {
						mSelectArray.delete(b.position);
					} else {
						mSelectArray.put(b.position, true);
					}
					checkNum = mSelectArray.size();

						dataChanged();
				} else {
					FBFileUtil.openBook(getActivity(), title);
				}
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In grid mode a row holds up to three books whose clicks go through onClick, so a row
		// click is ignored.
		if (isJiugongge()) {

		} else {
			// The holder's position is the cursor row set in getView, which in list mode matches
			// the list position.
			final ViewHolder holder = (ViewHolder) v.getTag();
			if (editable) {

				if (mSelectArray.get(holder.position)) {
					mSelectArray.delete(holder.position);
				} else {
					mSelectArray.put(holder.position, true);
				}
				checkNum = mSelectArray.size();
				if (checkNum > 0) {

					btn_delete.setText(String.valueOf(checkNum));
				} else {
					btn_delete.setText("");
				}

				dataChanged();
			} else {
				// getItem moves the cursor to this row and returns its title.
				String bookTitle = (String) mAdapter.getItem(position);
				FBFileUtil.openBook(getActivity(), bookTitle);
			}
		}
	}

	private void deleteBook(String title) {
		// Nothing is deleted when the title is empty or external storage is not mounted.
		if (!TextUtils.isEmpty(title)
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
			// Sub-book titles are read from the first column into a list first, then each sub-book
			// is removed before the parent book.
			Cursor c = myDatabase.getSubBookTitles(title);
			if (c.moveToFirst()) {
				List<String> titleList = new ArrayList<String>(c.getCount());
				titleList.add(c.getString(0));
				while (c.moveToNext()) {
					titleList.add(c.getString(0));
				}
				for (String t : titleList) {
					deleteSingleSubBook(t);
				}
				deleteSingleBook(title);
			} else {
				deleteSingleBook(title);
			}
		}
	}

	/**
	 * The cover path must be read before myDatabase.delete removes the row that holds it.
	 */
	private void deleteSingleBook(String title) {
		final File f = new File(FBFileUtil.getBookFilePath(title));
		if (f.exists()) {
			f.delete();
		}

		String coverPath = myDatabase.getCoverPath(title);
		if (!TextUtils.isEmpty(coverPath)) {
			File coverFile = new File(coverPath);
			if (coverFile.exists()) {
				coverFile.delete();
			}
		}
		myDatabase.delete(title);
	}

	/**
	 * Same steps as deleteSingleBook but through the sub-book cover lookup and sub-book delete of
	 * the database.
	 */
	private void deleteSingleSubBook(String title) {
		final File f = new File(FBFileUtil.getBookFilePath(title));
		if (f.exists()) {
			f.delete();
		}

		String coverPath = myDatabase.getSubCoverPath(title);
		if (!TextUtils.isEmpty(coverPath)) {
			File coverFile = new File(coverPath);
			if (coverFile.exists()) {
				coverFile.delete();
			}
		}
		myDatabase.deleteSub(title);
	}

	private void updateShelf() {
		// Closes the old cursor and queries again so removed or added books show, then redraws.
		synchronized (mCursor) {
			if (!mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = myDatabase.getBooksInfo();
		}
		mAdapter.notifyDataSetChanged();
	}

	/** 删除图书，弹出对话框。 */
	private void tryToDeleteBook(String title) {
		// Dialog texts come from the "dialog" resource tree: button labels and the deleteBookBox
		// message.
		ZLResource resource = ZLResource.resource("dialog");
		ZLResource buttonResource = resource.getResource("button");
		ZLResource boxResource = resource.getResource("deleteBookBox");

		View v = View.inflate(getActivity(), R.layout.dialog_title, null);
		((TextView) v).setText(title);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setCustomTitle(v)
				.setMessage(boxResource.getResource("message").getValue())
				.setIcon(0)
				.setPositiveButton(
						buttonResource.getResource("yes").getValue(),
						new BookDeleter(title))
				.setNegativeButton(buttonResource.getResource("no").getValue(),
						null).show();

		// The message view exists only once the dialog is shown, so centring happens after show().
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		message.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Shows the count on the delete button when anything is selected; with nothing selected only
	 * the text is cleared and visibility is left as it was.
	 */
	private void dataChanged() {
		if (checkNum > 0) {
			btn_delete.setVisibility(View.VISIBLE);
			btn_delete.setText(String.valueOf(checkNum));
		} else {
			btn_delete.setText("");
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Keys are cursor row indexes; in grid mode a cell's key is its list position * 3 plus its
	 * column (0 to 2).
	 */
	protected SparseBooleanArray mSelectArray = new SparseBooleanArray();

	/**
	 * Positive-button handler of the single-book dialog opened by tryToDeleteBook.
	 */
	private class BookDeleter implements DialogInterface.OnClickListener {
		private String title;

		public BookDeleter(String title) {
			this.title = title;
		}

		public void onClick(DialogInterface dialog, int which) {
			deleteBook(title);

			checkNum--;
			// Selection is cleared because row indexes shift once rows are removed, so old keys
			// would point at other books.
			mSelectArray.clear();
			updateShelf();
			dataChanged();
		}
	}

	private void cancelSelect() {
		// Empties the selection and zeroes the count, then refreshes the delete button and the
		// list.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mSelectArray.clear();
			checkNum = 0;
		}

		dataChanged();
	}

	/**
	 * Swaps the default toolbar for the edit toolbar and redraws so selection markers appear.
	 */
	private void editLibrary() {
		rl_library_default.setVisibility(View.GONE);
		rl_library_edit.setVisibility(View.VISIBLE);
		editable = true;
		mAdapter.notifyDataSetChanged();
	}

	private void selectAll() {
		isAllSelected = !isAllSelected;
		if (isAllSelected) {
			btn_select_all.setText(getResources().getString(R.string.cancel));

			// Marks every cursor row from 0 to count - 1, so checkNum equals the number of books.
			for (int i = 0; i < mCursor.getCount(); i++) {
				mSelectArray.put(i, true);
			} // end for
			checkNum = mCursor.getCount();

			dataChanged();

		} else {
			btn_select_all.setText(getResources().getString(
					R.string.select_all));
			cancelSelect();
		}
	}

	private void delete() {
		final List<String> deleteBookList = new ArrayList<String>();
		// Collects titles of selected rows by cursor index; getItem reads cursor rows in either
		// layout.
		for (int i = 0; i < mCursor.getCount(); i++) {
			if (mSelectArray.get(i)) {
				String title = (String) mAdapter.getItem(i);
				deleteBookList.add(title);
			}
		}
		// Exactly one selection uses the titled single-book dialog; any other count, zero
		// included, uses the general confirm dialog, whose yes button deletes each collected
		// title.
		if (1 == deleteBookList.size()) {
			tryToDeleteBook(deleteBookList.get(0));
		} else {
			ZLResource resource = ZLResource.resource("dialog");
			ZLResource buttonResource = resource.getResource("button");

			View v = View.inflate(getActivity(), R.layout.dialog_title, null);
			((TextView) v).setText(getResources().getString(
					R.string.delete_confirm));

			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setCustomTitle(v)
					.setMessage(
							getResources().getString(
									R.string.delete_confirm_message))
					.setPositiveButton(
							buttonResource.getResource("yes").getValue(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// deleteBookList is captured as final, so the dialog deletes
									// the titles chosen when it opened.
									for (String title : deleteBookList) {
										deleteBook(title);
									}
									checkNum -= deleteBookList.size();
									mSelectArray.clear();
									updateShelf();
									dataChanged();
								}
							})
					.setNegativeButton(
							buttonResource.getResource("no").getValue(), null)
					.show();

			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			message.setGravity(Gravity.CENTER);
			dialog.show();
		}
	}

	/**
	 * Leaves edit mode, clears the selection and puts the select-all label back.
	 */
	private void complete() {
		rl_library_default.setVisibility(View.VISIBLE);
		rl_library_edit.setVisibility(View.GONE);
		editable = false;
		cancelSelect();
		isAllSelected = false;
		btn_select_all
				.setText(getResources().getString(R.string.select_all));
	}

	/**
	 * Reads rows straight from the fragment's mCursor; the layout flag decides both row count and
	 * view type.
	 */
	class MainAdapter extends BaseAdapter {

		/**
		 * Returned by getItemViewType so recycled views of one layout are never handed to the
		 * other layout's code.
		 */
		static final int TYPE_JIUGONGGE = 0;
		static final int TYPE_NORMAL = 1;
		/**
		 * Cursor column indexes for title, author and cover path.
		 */
		protected static final int COLUMN_INDEX_TITLE = 1;
		protected static final int COLUMN_INDEX_AUTHOR = 2;
		protected static final int COLUMN_INDEX_COVER_PATH = 3;

		@Override
		public int getCount() {
			if (isJiugongge()) {
				// Three books per row, rounded up; e.g. 7 books give ceil(7 / 3f) = 3 rows, and 0
				// books give 0 rows.
				return (int) Math.ceil(mCursor.getCount() / 3f);
			} else {
				return mCursor.getCount();
			}
		}

		@Override
		public Object getItem(int position) {
			// Uses position as a cursor row, not a grid row.
			mCursor.moveToPosition(position);
			return mCursor.getString(COLUMN_INDEX_TITLE);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			if (isJiugongge()) {
				return TYPE_JIUGONGGE;
			} else {
				return TYPE_NORMAL;
			}

		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (isJiugongge()) {

				// Views are looked up and click listeners attached only when a row is first
				// inflated; recycled rows reuse the ItemTag.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(
							R.layout.gdsc_bookself_item, null);

					ItemTag tag = new ItemTag();
					tag.content01 = convertView
							.findViewById(R.id.main_lastreader_item01_content);
					tag.content02 = convertView
							.findViewById(R.id.main_lastreader_item02_content);
					tag.content03 = convertView
							.findViewById(R.id.main_lastreader_item03_content);

					tag.img1 = (ImageView) convertView
							.findViewById(R.id.main_lastreader_item01_pic);
					tag.img1.getLayoutParams().width = width;
					tag.img1.getLayoutParams().height = height;
					tag.img2 = (ImageView) convertView
							.findViewById(R.id.main_lastreader_item02_pic);
					tag.img2.getLayoutParams().width = width;
					tag.img2.getLayoutParams().height = height;
					tag.img3 = (ImageView) convertView
							.findViewById(R.id.main_lastreader_item03_pic);
					tag.img3.getLayoutParams().width = width;
					tag.img3.getLayoutParams().height = height;

					tag.txt1 = (TextView) convertView
							.findViewById(R.id.main_lastreader_item01_title);
					tag.txt2 = (TextView) convertView
							.findViewById(R.id.main_lastreader_item02_title);
					tag.txt3 = (TextView) convertView
							.findViewById(R.id.main_lastreader_item03_title);

					tag.mark01 = convertView
							.findViewById(R.id.main_lastreader_item01_mark);
					tag.mark02 = convertView
							.findViewById(R.id.main_lastreader_item02_mark);
					tag.mark03 = convertView
							.findViewById(R.id.main_lastreader_item03_mark);

					tag.select01 = convertView
							.findViewById(R.id.main_lastreader_item01_select);
					tag.select02 = convertView
							.findViewById(R.id.main_lastreader_item02_select);
					tag.select03 = convertView
							.findViewById(R.id.main_lastreader_item03_select);

					convertView.setTag(tag);

					tag.content01.setOnClickListener(ShelfFragment.this);
					tag.content02.setOnClickListener(ShelfFragment.this);
					tag.content03.setOnClickListener(ShelfFragment.this);

					tag.img1.setOnClickListener(ShelfFragment.this);
					tag.img2.setOnClickListener(ShelfFragment.this);
					tag.img3.setOnClickListener(ShelfFragment.this);
				}

				ItemTag tag = (ItemTag) convertView.getTag();

				// All three cells are hidden first and shown again only when a row exists; e.g.
				// with 7 books grid row 2 holds only row 6, so the second and third cells stay
				// hidden.
				tag.content01.setVisibility(View.INVISIBLE);
				tag.content02.setVisibility(View.INVISIBLE);
				tag.content03.setVisibility(View.INVISIBLE);

				tag.mark01.setVisibility(View.INVISIBLE);
				tag.mark02.setVisibility(View.INVISIBLE);
				tag.mark03.setVisibility(View.INVISIBLE);

				// The first cell is row position * 3, which always exists because getCount rounds
				// up.
				mCursor.moveToPosition(position * 3);
				tag.content01.setVisibility(View.VISIBLE);
				Books b = new Books();
				// The Books tag carries the cursor row index so onClick can toggle the matching
				// selection key.
				b.position = position * 3;
				String imgTitle = mCursor.getString(COLUMN_INDEX_TITLE);
				tag.txt1.setText(imgTitle);

				String coverPath = mCursor.getString(COLUMN_INDEX_COVER_PATH);
				Drawable img = Drawable.createFromPath(coverPath);
				tag.img1.setImageDrawable(img);
				b.setBook_name(imgTitle);
				tag.img1.setTag(b);

				setIsMark(tag.mark01, imgTitle);

				if (!editable) {
					tag.select01.setVisibility(View.INVISIBLE);
				} else {
					if (mSelectArray.get(position * 3))
						tag.select01.setVisibility(View.VISIBLE);
					else
						tag.select01.setVisibility(View.INVISIBLE);
				}

				// moveToNext returns false past the last row, leaving the second cell hidden.
				if (mCursor.moveToNext()) {
					tag.content02.setVisibility(View.VISIBLE);
					b = new Books();
					b.position = position * 3 + 1;
					imgTitle = mCursor.getString(COLUMN_INDEX_TITLE);
					tag.txt2.setText(imgTitle);
					img = Drawable
							.createFromPath(mCursor
									.getString(COLUMN_INDEX_COVER_PATH));
					tag.img2.setImageDrawable(img);
					b.setBook_name(imgTitle);
					tag.img2.setTag(b);
					tag.img2.setOnClickListener(ShelfFragment.this);
					setIsMark(tag.mark02, imgTitle);

					if (!editable) {
						tag.select02.setVisibility(View.GONE);
					} else {
						if (mSelectArray.get(position * 3 + 1))
							tag.select02.setVisibility(View.VISIBLE);
						else
							tag.select02.setVisibility(View.INVISIBLE);
					}
				}

				// Same check for the third cell at row position * 3 + 2.
				if (mCursor.moveToNext()) {

					tag.content03.setVisibility(View.VISIBLE);
					b = new Books();
					b.position = position * 3 + 2;
					imgTitle = mCursor.getString(COLUMN_INDEX_TITLE);
					tag.txt3.setText(imgTitle);
					img = Drawable
							.createFromPath(mCursor
									.getString(COLUMN_INDEX_COVER_PATH));
					tag.img3.setImageDrawable(img);
					b.setBook_name(imgTitle);
					tag.img3.setTag(b);
					tag.img3.setOnClickListener(ShelfFragment.this);

					setIsMark(tag.mark03, imgTitle);

					if (!editable) {
						tag.select03.setVisibility(View.GONE);
					} else {
						if (mSelectArray.get(position * 3 + 2))
							tag.select03.setVisibility(View.VISIBLE);
						else
							tag.select03.setVisibility(View.INVISIBLE);
					}
				}

			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext())
							.inflate(R.layout.library_tree_item, parent, false);
					ViewHolder holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				}
				// In list mode the list position is the cursor row.
				mCursor.moveToPosition(position);
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.position = position;
				String bookTitle = mCursor.getString(COLUMN_INDEX_TITLE);
				holder.tv_name.setText(bookTitle);
				// 从数据库取路径
				String coverPath = mCursor.getString(COLUMN_INDEX_COVER_PATH);
				Drawable img = Drawable.createFromPath(coverPath);
				holder.iv.setImageDrawable(img);
				String bookAuthor = mCursor.getString(COLUMN_INDEX_AUTHOR);
				holder.tv_summary.setText(bookAuthor);
				if (editable) {
					holder.cb.setVisibility(View.VISIBLE);
					holder.cb.setChecked(mSelectArray.get(position));
				} else {
					holder.cb.setVisibility(View.GONE);
				}

				// The mark is shown when the part of the stored SELECTED_BOOK_NAME before its
				// first underscore equals this title; e.g. "Title_12" matches a book titled
				// "Title".
				SharedPreferences sp = ShelfFragment.this.getActivity()
						.getSharedPreferences(Constant.SPNAME_CONFIG, Context.MODE_PRIVATE);
				String selectedBookName = sp.getString(Constant.SELECTED_BOOK_NAME,
						null);
				if (selectedBookName == null) {
					holder.mark.setVisibility(View.INVISIBLE);
				} else {
					String sName = selectedBookName.split("_")[0];
					if (sName.equals(bookTitle)) {
						holder.mark.setVisibility(View.VISIBLE);
					} else {
						holder.mark.setVisibility(View.INVISIBLE);
					}
				}

			}
			return convertView;
		}

		/**
		 * Shows the mark under the same underscore rule as list rows, but hides it in edit mode or
		 * when no name is stored.
		 */
		public void setIsMark(View v, String title) {
			SharedPreferences sp = ShelfFragment.this.getActivity()
					.getSharedPreferences(Constant.SPNAME_CONFIG, Context.MODE_PRIVATE);
			String selectedBookName = sp.getString(Constant.SELECTED_BOOK_NAME, null);
			System.out
					.println("ShelfFragment.MainAdapter.setIsMark()-->"
							+ selectedBookName);
			if (selectedBookName != null && !editable) {
				String sName = selectedBookName.split("_")[0];
				if (sName.equals(title)) {
					v.setVisibility(View.VISIBLE);
				} else {
					v.setVisibility(View.INVISIBLE);
				}
			} else {
				v.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Holds the views of the three cells of one grid row, in left-to-right order.
		 */
		class ItemTag {
			View content01, content02, content03;

			ImageView img1, img2, img3;
			TextView txt1, txt2, txt3;
			View select01, select02, select03;
			View mark01, mark02, mark03;
		}

	}

}
