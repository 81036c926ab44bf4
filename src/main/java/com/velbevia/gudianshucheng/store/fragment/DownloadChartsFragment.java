/*
 * Shows a book download chart that switches between a paid and a free list through two tab labels.
 * setContent fetches the selected chart on a pool thread and hands the result to a Handler on the
 * UI thread. The Handler parses it into BookItemInfo entries and installs a BookListAdapter, or
 * shows the error view. The field statePaid is shared by tab clicks, the background task and the
 * Handler, and replies for a tab that is no longer selected are dropped. Item clicks go to the
 * host activity, which must implement OnBookItemClickListener, and the search button opens
 * SearchSubmitActivity.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.SearchSubmitActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示下载排行
 */
public class DownloadChartsFragment extends Fragment implements View.OnClickListener {
	private ListView listView;
	private static final int MSG_WHAT_SUCCESS = 0;
	private static final int MSG_WHAT_ERROR   = 1;
	/**
	 * True while the paid tab is selected; it starts as paid and, being a field, outlives view
	 * recreation, so onCreateView restores the tab look from it.
	 */
	private boolean statePaid = true;
	/**
	 * The _s drawables go on the selected tab and the _n ones on the other, as the statePaid
	 * branches below show.
	 */
	private Drawable tab_bg_left_n;
	private Drawable tab_bg_left_s;
	private Drawable tab_bg_right_n;
	private Drawable tab_bg_right_s;
	private TextView tv_buy;
	private TextView tv_free;
	private BookListAdapter adapter;
	private View progressBar;
	private OnBookItemClickListener onBookItemClickListener;
	private View tv_error;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded in onCreate, which runs before onCreateView applies them to the tabs.
		tab_bg_left_n  = getResources().getDrawable(R.drawable.tab_bg_left_n);
		tab_bg_left_s  = getResources().getDrawable(R.drawable.tab_bg_left_s);
		tab_bg_right_n = getResources().getDrawable(R.drawable.tab_bg_right_n);
		tab_bg_right_s = getResources().getDrawable(R.drawable.tab_bg_right_s);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onBookItemClickListener = (OnBookItemClickListener) activity;
	    } catch (ClassCastException e) {
	        // Rethrown with a message naming the activity, so a host without the listener fails on
	        // attach.
	        throw new ClassCastException(activity.toString() + " must implement OnBookItemClickListener");
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gdsc_download_charts_content, container, false);
		ImageButton ibtn_search = (ImageButton) view.findViewById(R.id.gdsc_ibtn_search_download_charts);
		ibtn_search.setOnClickListener(this);
		progressBar = view.findViewById(R.id.gdsc_pb_download_charts);
		listView = (ListView) view.findViewById(R.id.gdsc_lv_download_charts);
		tv_error = view.findViewById(R.id.gdsc_tv_download_charts_error);
		tv_buy   = (TextView) view.findViewById(R.id.gdsc_tv_buy_charts);
		tv_buy.setOnClickListener(this);
		tv_free  = (TextView) view.findViewById(R.id.gdsc_tv_free_charts);
		tv_free.setOnClickListener(this);
		if (statePaid) {
			tv_buy.setBackgroundDrawable(tab_bg_left_s);
			tv_free.setBackgroundDrawable(tab_bg_right_n);
		} else {
			tv_buy.setBackgroundDrawable(tab_bg_left_n);
			tv_free.setBackgroundDrawable(tab_bg_right_s);
		}
		// Each view creation starts a new fetch for the current tab.
		setContent();
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast assumes the adapter returns the book's JSONObject as its item.
				JSONObject book = (JSONObject) parent.getItemAtPosition(position);
				onBookItemClickListener.onBookItemClick(book);
			}
		});
		if (adapter != null) {
			// Redraws the existing list on return to the foreground without refetching.
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		listView.setOnItemClickListener(null);
	}
	
	private void setContent() {
		final Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("appid",       ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version",     Global.getVersionName());
		// Snapshot of the tab at request time. Example: paid request pending, user taps free, so
		// statePaid becomes false; the paid reply arrives with paid == true, is dropped, and the
		// progress bar stays until the free reply.
		final boolean paid = statePaid;
		// Created on the UI thread (setContent is called from onCreateView and onClick), so
		// handleMessage runs there and may touch views.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (paid != statePaid) {
					return; // 另一栏的回复
				}
				progressBar.setVisibility(View.INVISIBLE);
				switch (msg.what) {
				case MSG_WHAT_SUCCESS:
					JSONObject jObj = (JSONObject) msg.obj;
					try {
						// For a nonzero status parse returns null, and that null list is handed to
						// the adapter.
						List<BookItemInfo> bookItemInfoList = parse(jObj);
						adapter = new BookListAdapter(getActivity(), bookItemInfoList, listView, true);
						listView.setAdapter(adapter);
						listView.setVisibility(View.VISIBLE);
						tv_error.setVisibility(View.GONE);
					} catch (JSONException e) {
						e.printStackTrace();
						listView.setVisibility(View.GONE);
						tv_error.setVisibility(View.VISIBLE);
					}
					break;
				case MSG_WHAT_ERROR:
					listView.setVisibility(View.GONE);
					tv_error.setVisibility(View.VISIBLE);
					break;
				}
			}
		};
		
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObj;
					// The URL is chosen from statePaid as read when the task runs, not from the
					// paid snapshot.
					if (statePaid) {
						jObj = NetUtil.getJSONFromUrl(ConstantGDSC.PAID_DOWNLOAD_CHARTS_URL_STR, parameterMap);
					} else {
						jObj = NetUtil.getJSONFromUrl(ConstantGDSC.FREE_DOWNLOAD_CHARTS_URL_STR, parameterMap);
					}
					// No reply (the server answered with an error) is an error as well.
					handler.obtainMessage(jObj != null ? MSG_WHAT_SUCCESS : MSG_WHAT_ERROR, jObj).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// Sent without an object; the Handler only needs what to show the error view.
					handler.obtainMessage(MSG_WHAT_ERROR).sendToTarget();
				}
			}
		});
	}
	
	/**
	 * Requires status and description (getString throws if description is missing, even on
	 * success), and on status 0 a data array. Each book becomes a SimpleBookInfo via JsonUtil,
	 * kept together with its raw object in a BookItemInfo, in server order.
	 */
	private List<BookItemInfo> parse(JSONObject jObj) throws JSONException {
		List<BookItemInfo> bookItemInfoList = null;
		int status = jObj.getInt("status");
		String jsonDescription = jObj.getString("description");
		if (status == 0) {
			JSONArray books = jObj.getJSONArray("data");
			bookItemInfoList = new ArrayList<BookItemInfo>(books.length());
			for (int i = 0; i < books.length(); i++) {
				JSONObject book = books.getJSONObject(i);
				SimpleBookInfo simpleBookInfo = JsonUtil.getSimpleBookInfo(book);
				BookItemInfo bookItemInfo = new BookItemInfo(simpleBookInfo, book);
				bookItemInfoList.add(bookItemInfo);
			}
		} else {
			Log.e(getClass().getSimpleName(), jsonDescription);
		}
		return bookItemInfoList;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gdsc_tv_buy_charts:
			// Acts only on a real switch; tapping the already selected tab sends no duplicate
			// request.
			if (!statePaid) {
				statePaid = true;
				tv_buy.setBackgroundDrawable(tab_bg_left_s);
				tv_free.setBackgroundDrawable(tab_bg_right_n);
				progressBar.setVisibility(View.VISIBLE);
				setContent();
			}
			break;
		case R.id.gdsc_tv_free_charts:
			if (statePaid) {
				statePaid = false;
				tv_buy.setBackgroundDrawable(tab_bg_left_n);
				tv_free.setBackgroundDrawable(tab_bg_right_s);
				progressBar.setVisibility(View.VISIBLE);
				setContent();
			}
			break;
		case R.id.gdsc_ibtn_search_download_charts:
			Intent intent = new Intent();
			// The target activity is named explicitly by this app's package name and class name.
			intent.setClassName(getActivity().getPackageName(), SearchSubmitActivity.class.getName());
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
