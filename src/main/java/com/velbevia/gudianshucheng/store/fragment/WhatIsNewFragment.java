/*
 * Shows the newest books under two tabs, paid and free, each fetched page by page from its own
 * URL. getBooks runs a request on the thread pool and posts a code, the request number in arg1 and
 * the reply JSON to the handler. The handler drops replies to superseded requests, turns the JSON
 * into BookItemInfo rows through parse, and either replaces the adapter or appends to it. It also
 * keeps the footer, spinner and error view in step with the result. statePaid selects both the tab
 * highlight and the URL, and every reload from offset 0 bumps request, so replies to the old tab
 * are discarded.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.SearchSubmitActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;
import com.velbevia.gudianshucheng.store.adapter.BookListAdapter;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.SimpleBookInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnBookItemClickListener;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatIsNewFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {

	private TextView tv_paid;
	private TextView tv_free;
	
	private ListView listView;
	
	private BookListAdapter adapter;
	
	private Drawable tab_bg_left_n;
	private Drawable tab_bg_left_s;
	private Drawable tab_bg_right_n;
	private Drawable tab_bg_right_s;
	
	/**
	 * The paid tab is selected at first; onClick flips this value and reloads.
	 */
	private boolean statePaid = true;
	
	private OnBookItemClickListener onBookItemClickListener;
	
	private View progressBar;
	private View tv_error;
	
	private View loadMoreView;
	private int visibleLastIndex = 0; //最后的可视项索引   
	private int visibleItemCount;
	private int total = -1;
	private int loadMoreItemIndex = -1;
	private boolean loadingMore; // 下一页的请求还没有回复
	/**
	 * Each request captures this number, and the handler compares it with arg1 to drop stale
	 * replies.
	 */
	private int request; // 每次从0加载时加一，以前请求的回复不再显示
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The four tab backgrounds are loaded once and swapped between the two tab views on each
		// switch.
		tab_bg_left_n = getResources().getDrawable(R.drawable.tab_bg_left_n);
		tab_bg_left_s = getResources().getDrawable(R.drawable.tab_bg_left_s);
		tab_bg_right_n = getResources().getDrawable(R.drawable.tab_bg_right_n);
		tab_bg_right_s = getResources().getDrawable(R.drawable.tab_bg_right_s);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must be a StoreActivity: any other activity fails at this cast before the
		// listener check. Message code 2 is posted to its handler on every attach.
		StoreActivity storeActivity = (StoreActivity) activity;
		storeActivity.handler.obtainMessage(2).sendToTarget();
		
		try {
			onBookItemClickListener = (OnBookItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnBookItemClickListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gdsc_what_is_new_content, container, false);

		ImageButton ibtn_search = (ImageButton) view.findViewById(R.id.gdsc_ibtn_search_what_is_new);
		// One click handler serves both tabs and the search button, and dispatches on the view id.
		ibtn_search.setOnClickListener(this);
		
		progressBar = view.findViewById(R.id.gdsc_pb_what_is_new);
		
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		listView = (ListView) view.findViewById(R.id.gdsc_lv_what_is_new);
		// The footer is added before any adapter is set; the handler adds it back when a new list
		// loads after an earlier removal.
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(this);
		
		tv_error = view.findViewById(R.id.gdsc_tv_what_is_new_error);
		
		tv_paid = (TextView) view.findViewById(R.id.gdsc_tv_paid_new);
		tv_paid.setOnClickListener(this);
		tv_free = (TextView) view.findViewById(R.id.gdsc_tv_free_new);
		tv_free.setOnClickListener(this);
		// 根据statePaid初始化“付费流行”和“免费流行”控件的状态
		if (statePaid) {
			tv_paid.setBackgroundDrawable(tab_bg_left_s);
			tv_free.setBackgroundDrawable(tab_bg_right_n);
		} else {
			tv_paid.setBackgroundDrawable(tab_bg_left_n);
			tv_free.setBackgroundDrawable(tab_bg_right_s);
		}
		
		// Every view creation loads from offset 0, which bumps request and discards replies from
		// before.
		getBooks(0);
		
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the footer row shows a message instead of opening a book.
				if (view == loadMoreView) {
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.loading_more));
				} else {
					JSONObject book = (JSONObject)parent.getItemAtPosition(position);
					onBookItemClickListener.onBookItemClick(book);
				}
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		listView.setOnItemClickListener(null);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gdsc_tv_paid_new:
			// The check makes a tap on the tab already selected do nothing, so no reload happens.
			if (!statePaid) {
				statePaid = true;
				tv_paid.setBackgroundDrawable(tab_bg_left_s);
				tv_free.setBackgroundDrawable(tab_bg_right_n);
				progressBar.setVisibility(View.VISIBLE);
				// The spinner is shown again while the new tab's first page loads.
				getBooks(0);
			}
			break;
		case R.id.gdsc_tv_free_new:
			if (statePaid) {
				statePaid = false;
				tv_paid.setBackgroundDrawable(tab_bg_left_n);
				tv_free.setBackgroundDrawable(tab_bg_right_s);
				progressBar.setVisibility(View.VISIBLE);
				getBooks(0);
			}
			break;
		case R.id.gdsc_ibtn_search_what_is_new:
			Intent intent = new Intent();
			// Opens the search screen, named by class within this app's package.
			intent.setClassName(getActivity().getPackageName(), SearchSubmitActivity.class.getName());
			startActivity(intent);
			break;
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the request's number. A reply to a request made before the last reload from
			// offset 0 (a tab switch) belongs to a list no longer shown and is dropped.
			if (msg.arg1 != request) {
				return;
			}
			// Only replies to the current request reach this point; any of them, failure included,
			// lets paging be triggered again.
			loadingMore = false;
			// CONNECT_ERROR marks a failed request in getBooks. With content of this list already
			// shown, only the footer is dropped and a message is shown. Otherwise the error view
			// replaces the spinner and any books of the other tab.
			if (msg.what == ConstantGDSC.CONNECT_ERROR) {
				listView.removeFooterView(loadMoreView);
				if (adapter != null) {
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_connect));
				} else {
					progressBar.setVisibility(View.INVISIBLE);
					listView.setAdapter(null);
					tv_error.setVisibility(View.VISIBLE);
				}
			} else {
				switch (msg.what) {
				case ConstantGDSC.SET_CONTENT:
					progressBar.setVisibility(View.INVISIBLE);
					JSONObject jObj = (JSONObject)msg.obj;
					List<BookItemInfo> bookItemInfoList = null;
					try {
						// 更新总项目个数
						total = jObj.getInt("total");
						bookItemInfoList = parse(jObj);
					} catch (JSONException e) {
						e.printStackTrace();
						tv_error.setVisibility(View.VISIBLE);
						break;
					}
					if (bookItemInfoList == null) {
						tv_error.setVisibility(View.VISIBLE);
						break;
					}
					// The footer may have been removed by an earlier error or by reaching the
					// previous tab's total, so a successful reload puts it back once.
					if (listView.getFooterViewsCount() == 0) {
						listView.addFooterView(loadMoreView);
					}
					tv_error.setVisibility(View.GONE);
					adapter = new BookListAdapter(getActivity(), bookItemInfoList, listView);
					listView.setAdapter(adapter);
					break;
				case ConstantGDSC.LOAD_MORE:
					JSONObject jObjMore = (JSONObject)msg.obj;
					List<BookItemInfo> bookItemInfoListMore = null;
					try {
						// A later page that fails to parse, or whose status is not 0, ends paging
						// for this list, but the books already shown stay.
						bookItemInfoListMore = parse(jObjMore);
					} catch (JSONException e) {
						e.printStackTrace();
						listView.removeFooterView(loadMoreView);
						UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_connect));
						break;
					}
					if (bookItemInfoListMore == null) {
						listView.removeFooterView(loadMoreView);
						UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_connect));
						break;
					}
					adapter.addItems(bookItemInfoListMore);
					adapter.notifyDataSetChanged();
					// Worked example: with the last scroll at rows 8 to 13, 13 - 6 + 1 = 8 keeps
					// row 8 on top after the new rows are appended.
					listView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
					break;
				default:
					break;
				}
				
				// 判断是否全部加载完毕
	            if (adapter != null && adapter.getCount() == total) { 
	            	listView.removeFooterView(loadMoreView);
	            }
			}
		}
	};
	
	private List<BookItemInfo> parse(JSONObject jObj) throws JSONException {
		List<BookItemInfo> bookItemInfoList = null;
		// A status of 0 means success; any other status logs the server's description and returns
		// null, which the handler shows as an error. Both keys must be present, or a JSONException
		// reaches the handler's catch.
		int status = jObj.getInt("status");
		String jsonDescription = jObj.getString("description");
		if (status == 0) {
			JSONArray books = jObj.getJSONArray("data");
			((StoreActivity) getActivity()).checkMaxBookId(books, ConstantGDSC.PREFERENCES_KEY_NEW_MAX_BOOKID);
			
			// Each array entry keeps its raw JSON next to its summary, so a tap can hand the raw
			// JSON to the click listener.
			bookItemInfoList = new ArrayList<BookItemInfo>(books.length());
			for (int i = 0; i < books.length(); i++) {
				JSONObject book = books.getJSONObject(i);
				SimpleBookInfo simpleBookInfo = JsonUtil.getSimpleBookInfo(book);
				bookItemInfoList.add(new BookItemInfo(simpleBookInfo, book));
			}
		}else {
			Log.e(getClass().getSimpleName(), jsonDescription);
		}
		
		return bookItemInfoList;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;   
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// No books of this list yet, or the next page is still on its way.
		if (adapter == null || loadingMore) {
			return;
		}
		loadMoreItemIndex = adapter.getCount();
		// Paging starts only when scrolling stops with the footer as the last visible row, using
		// the book count as the next offset.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == loadMoreItemIndex) {
			loadingMore = true;
			getBooks(loadMoreItemIndex);
		}
	}
	
	private void getBooks(final int startIndex) {
		// From offset 0 a new list starts: the shown one and replies to earlier requests no
		// longer count.
		if (startIndex == 0) {
			request++;
			// Clearing adapter stops onScrollStateChanged from paging the old list, and makes a
			// failure show the full error view instead of a message.
			adapter = null;
		}
		// The number is captured at call time, so a reply is tagged with the request that asked
		// for it even if a tab switch happens while it is on its way.
		final int thisRequest = request;
		final Map<String,String> parameterMap = new HashMap<String,String>();
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", Global.getVersionName());
		parameterMap.put("page", String.valueOf(ConstantGDSC.LOAD_QUANTITY));
		// "page" carries the page-size constant and "per" carries the start offset.
		parameterMap.put("per", String.valueOf(startIndex));
		
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				int what;
				try {
					JSONObject jObj;
					// statePaid is read when the task runs on the worker thread, and it chooses
					// between the paid URL and the free URL.
					if (statePaid) {
						jObj = NetUtil.getJSONFromUrl(ConstantGDSC.PAID_WHAT_IS_NEW_URL_STR, parameterMap);
					} else {
						jObj = NetUtil.getJSONFromUrl(ConstantGDSC.FREE_WHAT_IS_NEW_URL_STR, parameterMap);
					}
					// 获取到了服务器返回的json对象
					if (jObj != null) {
						if (startIndex == 0) {
							what = ConstantGDSC.SET_CONTENT;
						} else {
							what = ConstantGDSC.LOAD_MORE;
						}
						// The JSON travels in msg.obj and is parsed on the handler's thread, not
						// here.
						handler.obtainMessage(what, thisRequest, 0, jObj).sendToTarget();
					} else {
						// The server answered with an error: reported as CONNECT_ERROR as well.
						handler.obtainMessage(ConstantGDSC.CONNECT_ERROR, thisRequest, 0).sendToTarget();
					}
				} catch (Exception e) {
					// Network errors arrive here and are reported as CONNECT_ERROR.
					what = ConstantGDSC.CONNECT_ERROR;
					handler.obtainMessage(what, thisRequest, 0).sendToTarget();
					e.printStackTrace();
				}
			}
		});
	}
}
