/*
 * Main screen with five tabs, each tagged with a small sign view that the handler and the download
 * receiver show or hide. onCreate first fills Global with the version, model and device id. It
 * then builds the tabs, listens for finished downloads and starts the automatic log-in if an
 * account is saved. Finally it hands checkServer to a pool thread, which registers the device and
 * asks two URLs for books newer than the saved maximum ids. Books, subjects, types and searches
 * come back through the listener callbacks, which either start another activity or push a fragment
 * over the tabs.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.domain.BookSubject;
import com.velbevia.gudianshucheng.store.domain.Link;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.fragment.CategoryFragment;
import com.velbevia.gudianshucheng.store.fragment.DownloadChartsFragment;
import com.velbevia.gudianshucheng.store.fragment.RecommendationFragment;
import com.velbevia.gudianshucheng.store.fragment.SubjectFragment;
import com.velbevia.gudianshucheng.store.fragment.WhatIsNewFragment;
import com.velbevia.gudianshucheng.store.listener.OnBookItemClickListener;
import com.velbevia.gudianshucheng.store.listener.OnBooksClickListener;
import com.velbevia.gudianshucheng.store.listener.OnTypeItemClickListener;
import com.velbevia.gudianshucheng.store.service.AutoLoginService;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.geometerplus.android.fbreader.library.OnCompilationOpenListener;
import org.geometerplus.android.fbreader.library.OnMyAccountButtonClickListener;
import org.geometerplus.android.fbreader.library.ShelfFragment;
import org.geometerplus.android.fbreader.library.ShelfSearchResultFragment;
import org.geometerplus.android.util.Constant;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher: five tabs (recommendation, what's new, category, download charts, bookshelf)
 * over the download indicator of BookActivity. Subjects, types and shelf searches open over the
 * tabs, and back returns to them.
 */
public class StoreActivity extends BookActivity implements OnBookItemClickListener,
		OnBooksClickListener, OnTypeItemClickListener, OnMyAccountButtonClickListener,
		OnCompilationOpenListener {
	/**
	 * Tab indexes match the order of the addTab calls, because the handler compares them with
	 * tabHost.getCurrentTab().
	 */
	private static final int TAB_WHAT_IS_NEW = 1;
	private static final int TAB_RECOMMENDATION = 0;
	private static final int TAB_BOOKSHELF = 4;
	private FragmentTabHost tabHost;
	/**
	 * Holds one sign view per tab, indexed by tab position and filled by addTab.
	 */
	private View[] signs = new View[5];
	private ShelfSignReceiver shelfSignReceiver;

	/**
	 * what 2 hides the what's-new tab's sign and what 3 the recommendation tab's; what 4 and 5
	 * show them, when the server reports newer books, unless that tab is showing.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				signs[TAB_WHAT_IS_NEW].setVisibility(View.GONE);
				break;
			case 3:
				signs[TAB_RECOMMENDATION].setVisibility(View.GONE);
				break;
			case 4:
			case 5:
				// For example, what 4 selects the what's-new tab (1) and what 5 the recommendation
				// tab (0).
				int tab = msg.what == 4 ? TAB_WHAT_IS_NEW : TAB_RECOMMENDATION;
				// No sign is shown on the tab the user is already looking at.
				if (tabHost.getCurrentTab() != tab) {
					signs[tab].setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdsc_store_main);
		try {
			Global.setVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Global.setModel(Build.MODEL);
		// ANDROID_ID becomes the udid that checkServer sends when it registers the device.
		Global.setUdid(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		MyBooksDatabase.Instance(this);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab, since tabs need the fragment manager and the content
		// container to attach their fragments.
		tabHost.setup(this, getSupportFragmentManager(), R.id.gdsc_realtabcontent);
		// The calls run in index order 0 to 4, so each index passed in equals the tab's real
		// position.
		addTab(TAB_RECOMMENDATION, R.string.gdsc_recommendation_simple, R.drawable.gdsc_tab_item_recommendation, RecommendationFragment.class);
		addTab(TAB_WHAT_IS_NEW, R.string.gdsc_what_is_new_simple, R.drawable.gdsc_tab_item_what_is_new, WhatIsNewFragment.class);
		addTab(2, R.string.gdsc_category_simple, R.drawable.gdsc_tab_item_category, CategoryFragment.class);
		addTab(3, R.string.gdsc_download_charts_simple, R.drawable.gdsc_tab_item_download_charts, DownloadChartsFragment.class);
		addTab(TAB_BOOKSHELF, R.string.gdsc_bookshelf_simple, R.drawable.gdsc_tab_item_bookshelf, ShelfFragment.class);

		shelfSignReceiver = new ShelfSignReceiver();
		// Registered here and unregistered in onDestroy. The receiver updates signs, which addTab
		// has already filled.
		registerReceiver(shelfSignReceiver, new IntentFilter(Constant.ACTION_DOWNLOAD_SUCCESS));

		String email = ProtectedConfigFile.getEmail(this);
		String password = ProtectedConfigFile.getPassword(this);
		// getPassword gives null when the stored password can't be decrypted, so an unreadable
		// account starts no automatic log-in.
		if (email != null && password != null) {
			Intent intent = new Intent(this, AutoLoginService.class);
			intent.putExtra("email", email);
			intent.putExtra("password", password);
			startService(intent);
		}
		checkServer();
	}

	private void addTab(int index, int label, int icon, Class<? extends Fragment> fragment) {
		View indicator = View.inflate(this, R.layout.gdsc_tab_item, null);
		TextView tv = (TextView) indicator.findViewById(R.id.gdsc_tv_tab_item);
		tv.setText(label);
		tv.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		signs[index] = indicator.findViewById(R.id.gdsc_fl_sign_tab_item);
		tabHost.addTab(tabHost.newTabSpec(getString(label)).setIndicator(indicator), fragment, null);
	}

	/**
	 * Registers the device for its us_auth and asks how many books are newer than those seen.
	 */
	private void checkServer() {
		// Preferences are read on the pool thread later; the default preferences are shared with
		// checkMaxBookId.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> parameterMap = new HashMap<String, String>();
					parameterMap.put(ConstantGDSC.KEY_PARAM_UDID, Global.getUdid());
					parameterMap.put(ConstantGDSC.KEY_PARAM_APPID, ConstantGDSC.VALUE_PARAM_APPID);
					JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.REGISTER_DEVICE_URL_STR, parameterMap);
					// optInt defaults to -1, so a reply with no status counts as a failure, and
					// us_auth is left unset.
					if (jObj != null && jObj.optInt(ConstantGDSC.TAG_STATUS, -1) == 0) {
						Global.setUsAuth(jObj.getString(ConstantGDSC.TAG_US_AUTH));
					}
					// Both questions run even when registration failed, but an exception from any
					// call skips the calls after it. A missing saved id is sent as 0.
					askNewCount(ConstantGDSC.GET_NEW_COUNT_URL_STR, sp.getInt(ConstantGDSC.PREFERENCES_KEY_NEW_MAX_BOOKID, 0), 4);
					askNewCount(ConstantGDSC.CHECK_NEW_FAVORITE_URL_STR, sp.getInt(ConstantGDSC.PREFERENCES_KEY_FAVORITE_MAX_BOOKID, 0), 5);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void askNewCount(String url, int maxId, int what) throws Exception {
		Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put(ConstantGDSC.KEY_PARAM_APPID, ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put(ConstantGDSC.KEY_PARAM_MAX_ID, String.valueOf(maxId));
		JSONObject jObj = NetUtil.getJSONFromUrl(url, parameterMap);
		if (jObj != null && jObj.optInt(ConstantGDSC.TAG_STATUS, -1) == 0
				&& jObj.optInt(ConstantGDSC.TAG_TOTAL) > 0) {
			handler.obtainMessage(what).sendToTarget();
		}
	}

	/**
	 * Stores the largest book_id of books under key when it beats the stored one.
	 */
	public synchronized void checkMaxBookId(JSONArray books, String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int maxId = sp.getInt(key, 0);
		for (int i = 0; i < books.length(); i++) {
			JSONObject book = books.optJSONObject(i);
			// Null entries are skipped, and a book with no book_id counts as 0, so it never raises
			// the maximum.
			if (book != null) {
				maxId = Math.max(maxId, book.optInt(ConstantGDSC.TAG_BOOK_ID));
			}
		}
		// For example, a saved 120 and book ids 118 and 125 write 125. An empty array, or ids no
		// higher than 120, write nothing.
		if (maxId > sp.getInt(key, 0)) {
			sp.edit().putInt(key, maxId).commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only search intents are handled; other new intents just pass to the superclass.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(android.app.SearchManager.QUERY);
			showOverTabs(new ShelfSearchResultFragment(query, MyBooksDatabase.Instance(this).searchBooks(query)));
		}
	}

	@Override
	protected void onDestroy() {
		// Paired with the registerReceiver in onCreate and done before super.onDestroy.
		unregisterReceiver(shelfSignReceiver);
		super.onDestroy();
	}

	private void showOverTabs(Fragment fragment) {
		// The fragment is added rather than replaced, so the tab's fragment stays underneath. The
		// back stack entry lets back pop it and show the tab again.
		getSupportFragmentManager().beginTransaction().add(R.id.realtabcontent, fragment)
				.addToBackStack(null).commit();
	}

	@Override
	public void onBookItemClick(JSONObject book) {
		Intent intent = new Intent(this, BookDetailActivity.class);
		// The book goes across as its JSON text under the "book" extra.
		intent.putExtra("book", book.toString());
		startActivity(intent);
	}

	@Override
	public void onBooksClick(View v) {
		Object tag = v.getTag();
		// The view's tag chooses the action: a subject opens over the tabs, a link opens in a
		// viewer, and any other tag does nothing.
		if (tag instanceof BookSubject) {
			showOverTabs(new SubjectFragment((BookSubject) tag));
		} else if (tag instanceof Link) {
			startActivity(new Intent(Intent.ACTION_VIEW, ((Link) tag).getUri()));
		}
	}

	@Override
	public void onTypeItemClick(String typeName) {
		showOverTabs(new SubjectFragment(typeName));
	}

	@Override
	public void onMyAccountButtonClick() {
		startActivity(new Intent(this, MyAccountActivity.class));
	}

	@Override
	public void onCompilationOpen(String compilationTitle, Cursor cursor) {
		// The cursor is handed to the fragment, which now uses it.
		showOverTabs(new ShelfSearchResultFragment(compilationTitle, cursor));
	}

	/**
	 * A finished download shows the bookshelf tab's sign; the shelf hides it with hideShelfSign.
	 */
	class ShelfSignReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra defaults to false, so a plain download-success broadcast shows the
			// bookshelf sign, and only one carrying true hides it.
			boolean hide = intent.getBooleanExtra(Constant.INTENT_EXTRA_NAME_HIDE_SHELF_SIGN, false);
			signs[TAB_BOOKSHELF].setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}
}
