package com.velbevia.gudianshucheng.store.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.service.DownloadBookService;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import org.geometerplus.android.util.UIUtil;

/**
 * Base activity that binds DownloadBookService, tracks connectivity and drives the download-count
 * indicator. A subclass must set a layout containing gdsc_fl_download_book_indicator before
 * onStart runs, because onStart looks it up and calls setVisibility on it.
 */
public class BookActivity extends FragmentActivity {
	private View fl_download_book_indicator;
	private NetworkReceiver receiver = null;
	private UpdateReceiver updateReceiver = null;
	private TextView tv_downloading_book_count;
	// Whether there is a Wi-Fi connection.
	private static boolean wifiConnected = false;
	// Whether there is a mobile connection.
	private static boolean mobileConnected = false;
	private static final String WIFI = "Wi-Fi";
	private static final String ANY = "Any";
	// The user's current network preference setting.
	private static String sPref = null;

	/**
	 * Static, so shared by every BookActivity instance. NetworkReceiver sets it, and onStop sets
	 * it back to true. It decides whether onStart calls refresh().
	 */
	static boolean refreshDisplay = true;
	public DownloadBookService downloadBookService;
	public boolean mBound = false;
	private ServiceConnection downloadBookConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for the in-process binder returned by DownloadBookService.
			DownloadBookService.DownloadBookBinder binder = (DownloadBookService.DownloadBookBinder) service;
			downloadBookService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register BroadcastReceiver to track connection changes.
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new NetworkReceiver();
		// CONNECTIVITY_ACTION is sticky, so NetworkReceiver also runs once right after this call.
		// It stays registered until onDestroy, so it keeps updating refreshDisplay while the
		// activity is stopped.
		this.registerReceiver(receiver, filter);

		Intent intent = new Intent(BookActivity.this, DownloadBookService.class);
		bindService(intent, downloadBookConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Gets the user's network preference settings
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing key falls back to "Any". refresh() and connected() call sPref.equals, so they
		// depend on this having run.
		sPref = sharedPrefs.getString("listPref", "Any");
		updateConnectedFlags();
		fl_download_book_indicator = findViewById(R.id.gdsc_fl_download_book_indicator);
		// Stays hidden until updateIndicator reports a count above zero.
		fl_download_book_indicator.setVisibility(View.INVISIBLE);

		if (refreshDisplay) {
			refresh();

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (fl_download_book_indicator != null) {
			fl_download_book_indicator.setOnClickListener(null);
		}
		if (updateReceiver != null) {
			this.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		// Lets the next onStart refresh, unless a connectivity broadcast clears the flag before
		// then.
		refreshDisplay = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
		// Bound in onCreate, so unbound even if the connection has not arrived or has dropped.
		unbindService(downloadBookConnection);
		mBound = false;
	}

	// Checks the network connection and sets the wifiConnected and
	// mobileConnected
	// variables accordingly.
	private void updateConnectedFlags() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if (activeInfo != null && activeInfo.isConnected()) {
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}

	/* Counts the download tasks on a worker thread and updates the
	 * indicator on the UI thread.
	 */
	public void updateIndicator() {

		// The no-argument Handler binds to the calling thread's Looper. Calls come from onStart
		// and from receiver callbacks, so the result is handled on the UI thread.
		// tv_downloading_book_count must already be set, which refresh() does first.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int downloadingBookCount = msg.arg1;
				if (downloadingBookCount > 0) {
					tv_downloading_book_count.setText(String
							.valueOf(downloadingBookCount));
					fl_download_book_indicator.setVisibility(View.VISIBLE);
				} else {
					fl_download_book_indicator.setVisibility(View.INVISIBLE);
				}
			}
		};

		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				Dao dao = new Dao(BookActivity.this);
				int count = dao.getDownloadTaskCount();
				// The count travels in arg1; what (0) and arg2 are not read.
				handler.obtainMessage(0, count, 0).sendToTarget();
			}
		});
	}

	private void refresh() {
		// "Any" accepts Wi-Fi or mobile and "Wi-Fi" accepts only Wi-Fi. Any other preference value
		// counts as not connected and shows the lost-connection message.
		if (((sPref.equals(ANY)) && (wifiConnected || mobileConnected))
				|| ((sPref.equals(WIFI)) && (wifiConnected))) {

			fl_download_book_indicator.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BookActivity.this,
							DownloadManageActivity.class);
					startActivity(intent);
				}
			});
			// Must be looked up before updateIndicator, whose handler writes to it.
			tv_downloading_book_count = (TextView) fl_download_book_indicator
					.findViewById(R.id.gdsc_tv_downloading_book_count);
			updateIndicator();
			IntentFilter filter = new IntentFilter(
					"android.intent.action.updateDownloadBookIndicator");
			updateReceiver = new UpdateReceiver();
			// Registered only here, so updateReceiver is non-null only after a refresh with a
			// usable connection.
			registerReceiver(updateReceiver, filter);
		} else {
			UIUtil.showMessageText(BookActivity.this, getResources().getString(R.string.gdsc_lost_connection));
		}
	}
	
	/**
	 * Reads the network state again before deciding. Requires sPref to be set by onStart.
	 */
	public boolean connected(){
		updateConnectedFlags();
		return (sPref.equals(ANY)) && (wifiConnected || mobileConnected)
				|| (sPref.equals(WIFI)) && (wifiConnected);
	}

	/**
	 * Implementation of BroadcastReceiver that listens for changes in
	 * connectivity and sets a flags according to the sPref value and the status
	 * of the connection.
	 */
	class NetworkReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This only records whether the next onStart should refresh. It does not touch the
			// indicator itself.
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// Checks the user prefs and the network connection. Based on the
			// result,
			// decides whether to refresh the display or keep the current
			// display.
			if (WIFI.equals(sPref) && networkInfo != null
					&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				// If device has its Wi-Fi connection, sets refreshDisplay
				// to true. This causes the display to be refreshed when the
				// user
				// returns to the app.
				refreshDisplay = true;
				Toast.makeText(context, R.string.gdsc_wifi_connected,
						Toast.LENGTH_SHORT).show();

				// If the setting is ANY network and there is a network
				// connection, sets refreshDisplay to true.
			} else if (ANY.equals(sPref) && networkInfo != null) {
				// Unlike refresh(), this branch needs only a non-null active network, not
				// isConnected().
				refreshDisplay = true;

				// Otherwise, the app can't download content--either because
				// there is no network connection (mobile or Wi-Fi), or because
				// the
				// pref setting is WIFI, and there is no Wi-Fi connection.
				// Sets refreshDisplay to false.
			} else {
				refreshDisplay = false;
				Toast.makeText(context, R.string.gdsc_lost_connection,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateIndicator();
		}
		
	}

}
