/*
 * Shows the detail page for one book, passed in as a JSON string extra, by placing a
 * BookDetailFragment in the layout's container. While started, it listens for progress-dialog
 * broadcasts and forwards those whose title matches this book to the fragment, as either download
 * finished or resolve finished. Because it extends BookActivity, super.onCreate also registers the
 * network receiver and binds the download service. The inherited onStart looks up the download
 * indicator, so this layout must contain it.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.fragment.BookDetailFragment;
import com.velbevia.gudianshucheng.store.listener.OnBookItemClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public class BookDetailActivity extends BookActivity implements OnBookItemClickListener{
	/**
	 * Uses for debugging.
	 */
	private static final String TAG = BookDetailActivity.class.getSimpleName();
	private DownloadFinishReceiver receiver;
	private IntentFilter filter;
	/**
	 * Title of the shown book, used to pick out the broadcasts meant for it; it stays null if the
	 * extra is missing or cannot be parsed, and then no broadcast matches.
	 */
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdsc_searched_book_detail);
		String bookStr = getIntent().getStringExtra("book");
		if(bookStr != null){
			try {
				JSONObject book = new JSONObject(bookStr);
				title = book.getString("book_title");
				Log.d(TAG, "bookTitle=" + title);
				BookDetailFragment fragment = new BookDetailFragment(book);
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.gdsc_fl_searched_book_detail,fragment);
				ft.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Built once here; the receiver is registered with it in each onStart and removed in
		// onStop.
		filter = new IntentFilter("android.intent.action.updateProgressDialog");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		receiver = new DownloadFinishReceiver();
		this.registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(receiver != null){
			this.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onBookItemClick(JSONObject book) {
		// Opens a new detail screen for the clicked book on top of this one, passing that book in
		// the same "book" extra.
		Intent intent = new Intent(this, BookDetailActivity.class);
		intent.putExtra("book", book.toString());
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}
	
	class DownloadFinishReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String title = intent.getStringExtra("title");
			if(title != null && title.equals(BookDetailActivity.this.title)){
				BookDetailFragment fragment = (BookDetailFragment) getSupportFragmentManager()
						.findFragmentById(R.id.gdsc_fl_searched_book_detail);
				boolean showDialog = intent.getBooleanExtra("showProgressDialog",
						false);
				if(showDialog){
					fragment.onDownloadFinish();
				}else{
					fragment.onResolveFinish();
				}
			}
		}

	}

}
