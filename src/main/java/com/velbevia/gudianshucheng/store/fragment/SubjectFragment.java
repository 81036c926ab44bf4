/*
 * Shows a list of books from one of two sources. With a BookSubject, the books are read straight
 * from it. With a type name, they are fetched from the server one page at a time. A page request
 * runs on the thread pool, stores that page in bookItemInfoList and posts one code to the handler.
 * The handler, on the handler's thread, builds or extends the adapter, hides the spinner and
 * removes the load-more footer once the book count equals total. In type mode, onScroll tracks the
 * last visible row, and onScrollStateChanged starts the next page when the footer comes into view.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.adapter.BookListAdapter;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.BookSubject;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnBookItemClickListener;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.util.Log;
import org.geometerplus.android.util.UIUtil;
import org.json.JSONObject;

/**
 * Silences the lint check for fragments whose only constructors take arguments.
 */
@SuppressLint("ValidFragment")
public class SubjectFragment extends Fragment implements AbsListView.OnScrollListener {
	
	/**
	 * Each constructor sets exactly one of subject and typeName; typeName == null selects subject
	 * mode everywhere in this class.
	 */
	private BookSubject subject;
	private String typeName;
	
	private View btn_back;
	private ListView listView;
	private View progressBar;
	private View emptyView;
	private View errorView;
	
	/**
	 * Holds only the most recently parsed page: written on the worker thread in getTypeBooks, then
	 * read by the handler; the adapter keeps the accumulated books.
	 */
	private List<BookItemInfo> bookItemInfoList;
	
	private BookListAdapter adapter;
	
	private OnBookItemClickListener onBookItemClickListener;
	
	private View loadMoreView;
	private int visibleLastIndex = 0; //最后的可视项索引   
	/**
	 * Set by onScroll; combined with visibleLastIndex, it gives back the first visible row so the
	 * position can be restored after a page is appended.
	 */
	private int visibleItemCount;
	/**
	 * Stays -1 until the first type page reports its total, so no book count can match it before
	 * then; in subject mode it is never set.
	 */
	private int total = -1;
	/**
	 * Offset of the next page, equal to the book count at the moment scrolling stopped.
	 */
	private int loadMoreItemIndex = -1;
	private boolean loadingMore; // 下一页的请求还没有回复
	
	/**
	 * These codes share the handler's switch with ConstantGDSC.CONNECT_ERROR, so their values must
	 * not collide with it.
	 */
	private static final int MSG_WHAT_SET_CONTENT = 0;
	private static final int MSG_WHAT_TYPE_SET_CONTENT = 1;
	private static final int MSG_WHAT_TYPE_LOAD_MORE = 2;
	
	public SubjectFragment(BookSubject subject) {
		this.subject = subject;
	}
	
	public SubjectFragment(String typeName) {
		this.typeName = typeName;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Subject mode parses locally but still posts a message, so the content is applied through
		// the handler, after onCreate returns, in the same way as network results.
		if (typeName == null) {
			bookItemInfoList = JsonUtil.getBookItemInfoList(subject);
			handler.obtainMessage(MSG_WHAT_SET_CONTENT).sendToTarget();
		} else {
			// Type mode starts at offset 0; only that reply reads total.
			getTypeBooks(0);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(getClass().getSimpleName(), "onCreateView");

		View view = inflater.inflate(R.layout.gdsc_subject, container, false);
		
		TextView tv_subject_title = (TextView)view.findViewById(R.id.gdsc_tv_subject_title);
		if (typeName == null) {
			tv_subject_title.setText(subject.getTitle());
		} else {
			tv_subject_title.setText(typeName);
		}
		
		btn_back = view.findViewById(R.id.gdsc_ibtn_back);
		listView = (ListView)view.findViewById(R.id.gdsc_lv_subject);
		
		progressBar = view.findViewById(R.id.gdsc_pb_subject);
		
		emptyView = view.findViewById(R.id.gdsc_tv_subject_empty);
		
		errorView = view.findViewById(R.id.gdsc_tv_fail_to_connect);
		
		// The footer and scroll paging exist only in type mode, where pages come from the server.
		if (typeName != null) {
			loadMoreView = inflater.inflate(R.layout.load_more, null);
			listView.addFooterView(loadMoreView);
			listView.setOnScrollListener(this);
		}
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(getClass().getSimpleName(), "onStart");
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back button hands control to the host activity's normal back handling.
				getActivity().onBackPressed();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the footer shows a message instead of opening a book.
				if (typeName != null && view == loadMoreView) {
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.loading_more));
				} else {
					// getItemAtPosition goes through the list's footer-wrapping adapter, and the
					// row is cast to a JSONObject before it is passed to the host.
					JSONObject book = (JSONObject)parent.getItemAtPosition(position);
					onBookItemClickListener.onBookItemClick(book);
				}
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (listView != null) {
			listView.setOnItemClickListener(null);
		}
		btn_back.setOnClickListener(null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement OnBookItemClickListener; otherwise attaching fails with
		// a descriptive ClassCastException.
		try {
			onBookItemClickListener = (OnBookItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBookItemClickListener");
		}
	}
	
	private void getTypeBooks(final int startIndex) {
		final Map<String,String> parameterMap = new HashMap<String,String>();
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", Global.getVersionName());
		parameterMap.put("type", typeName);
		
		// "page" carries the page-size constant and "per" carries the offset this request starts
		// from.
		parameterMap.put("page", String.valueOf(ConstantGDSC.LOAD_QUANTITY));
		parameterMap.put("per", String.valueOf(startIndex));
		
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// The -1 is only an initial value: the try block or the catch block sets a real
				// code before finally posts it.
				int what = -1;
				try {
					JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.SEARCH_TYPE_URL_STR, parameterMap);
					// Only the first request (offset 0) reads total; later pages only append.
					if (startIndex == 0) {
						what = MSG_WHAT_TYPE_SET_CONTENT;
						total = jObj.getInt("total");
					} else {
						what = MSG_WHAT_TYPE_LOAD_MORE;
					}
					BookSubject bookSubject = JsonUtil.getBookSubject(jObj, typeName);
					bookItemInfoList = JsonUtil.getBookItemInfoList(bookSubject);
				} catch (Exception e) {
					// CONNECT_ERROR is the failure code handled in handleMessage. The finally
					// block posts whichever code was set, so each request sends exactly one message.
					what = ConstantGDSC.CONNECT_ERROR;
					e.printStackTrace();
				} finally {
					handler.obtainMessage(what).sendToTarget();
				}
			}
		});
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any reply, error included, clears loadingMore, so the next stop on the footer can
			// request that page again.
			loadingMore = false;
			switch (msg.what) {
			case MSG_WHAT_SET_CONTENT:
				if (bookItemInfoList == null) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					adapter = new BookListAdapter(getActivity(), bookItemInfoList, listView);
					listView.setAdapter(adapter);
				}
				progressBar.setVisibility(View.INVISIBLE);
				break;
			case MSG_WHAT_TYPE_SET_CONTENT:
				if (bookItemInfoList == null) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					adapter = new BookListAdapter(getActivity(), bookItemInfoList, listView);
					listView.setAdapter(adapter);
				}
				progressBar.setVisibility(View.INVISIBLE);
				// 判断是否全部加载完毕
                if (adapter != null && adapter.getCount() == total) { 
                	listView.removeFooterView(loadMoreView);
                }
				break;
			case MSG_WHAT_TYPE_LOAD_MORE:
				if (bookItemInfoList != null) {
					adapter.addItems(bookItemInfoList);
					adapter.notifyDataSetChanged();
					// Worked example: a last scroll with first visible row 5 and 6 rows visible
					// gives visibleLastIndex 10, and 10 - 6 + 1 = 5, so the same first row stays
					// on top after the append.
					listView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
				}
				// 判断是否全部加载完毕
				if (adapter.getCount() == total) { 
                	listView.removeFooterView(loadMoreView);
                }
				break;
			case ConstantGDSC.CONNECT_ERROR:
				// With books already on screen, only paging stops and a message is shown; on a
				// first-page failure, the spinner gives way to the error view.
				if (adapter != null) {
					listView.removeFooterView(loadMoreView);
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_connect));
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					errorView.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;   
		// Worked example: first visible row 4 with 7 rows visible gives last index 10.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next request starts once scrolling stops with the footer as the last visible row.
		// The book count serves as the next start offset. Nothing is requested before the first
		// page has shown or while the next page is still on its way.
		if (adapter == null || loadingMore) {
			return;
		}
		// With no header, the footer sits at the position equal to the book count. Example: with
		// 10 books, the footer is row 10, so it matches when visibleLastIndex is 10.
		loadMoreItemIndex = adapter.getCount();
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == loadMoreItemIndex) {
			loadingMore = true;
			getTypeBooks(loadMoreItemIndex);
		}
	}
}
