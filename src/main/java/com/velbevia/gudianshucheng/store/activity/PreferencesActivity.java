/*
 * Shows the settings screen: the app version name, a version check, a feedback link, and a
 * container holding a guest or signed-in preferences fragment chosen from Global's user id.
 * checkVersion queries the update endpoint on a worker thread and hands the JSON to MyHandler,
 * which runs parse on the main thread. parse either offers an update dialog that starts
 * UpdateService with the download URL, or says the app is current. Click listeners are attached in
 * onStart and removed in onStop.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.fragment.CustomerPreferencesFragment;
import com.velbevia.gudianshucheng.store.fragment.GuestPreferencesFragment;
import com.velbevia.gudianshucheng.store.listener.OnLogoutSuccessListener;
import com.velbevia.gudianshucheng.store.service.UpdateService;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesActivity extends FragmentActivity implements OnLogoutSuccessListener {
	private View ibtn_back, rl_version_check, rl_send_feedback;
	private String versionName;
	/**
	 * Created with the activity on the main thread, so it uses the main looper and parse runs
	 * there.
	 */
	private MyHandler handler = new MyHandler(this);

	/**
	 * Static and holding only a weak reference, so a queued message does not keep a finished
	 * activity in memory; messages that arrive after the activity is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PreferencesActivity> mActivity;

		MyHandler(PreferencesActivity activity) {
			mActivity = new WeakReference<PreferencesActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PreferencesActivity activity = mActivity.get();
			// A null obj, as when the request returned nothing, is ignored.
			if (msg.obj != null && activity != null) {
				JSONObject jObj = (JSONObject) msg.obj;
				try {
					activity.parse(jObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// If the package lookup fails, versionName stays null.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.gdsc_preferences);
		TextView tv_version_name = (TextView) findViewById(R.id.gdsc_tv_version_name);
		tv_version_name.setText(versionName);

		ibtn_back = findViewById(R.id.gdsc_ibtn_back);
		rl_version_check = findViewById(R.id.gdsc_rl_version_check);
		rl_send_feedback = findViewById(R.id.gdsc_rl_send_feedback);

		String userId = Global.getUserId();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment;
		// An empty user id selects the guest fragment.
		if (TextUtils.isEmpty(userId)) {
			fragment = new GuestPreferencesFragment();
		} else {
			fragment = new CustomerPreferencesFragment();
		}
		transaction.add(R.id.gdsc_fl_preferences_container, fragment, null);
		transaction.commit();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are set here and cleared in onStop, so clicks act only while the activity is
		// started.
		ibtn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rl_version_check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkVersion();
			}
		});
		rl_send_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PreferencesActivity.this, FeedbackActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		ibtn_back.setOnClickListener(null);
		rl_version_check.setOnClickListener(null);
		rl_send_feedback.setOnClickListener(null);
	}

	private void parse(JSONObject jObj) throws JSONException {
		// status and description are both required; if either is missing, a JSONException is
		// thrown, which MyHandler catches and prints.
		int status = jObj.getInt("status");
		String jsonDescription = jObj.getString("description");
		if (status == 0) {
			Log.d(this.getClass().getSimpleName(), jObj.toString());
			int update = jObj.getInt("update");
			// An update value of 1 means a newer version exists, and then upinfo and appUrl must
			// be present; any other value shows the up-to-date message.
			if (1 == update) {
				String updateInfo = jObj.getString("upinfo");
				String appUrl = jObj.getString("appUrl");
				showUpdateDialog(updateInfo, appUrl);
			} else {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_current_latest));
			}
		} else {
			// A non-zero status is only logged with the server's description; the user sees
			// nothing.
			Log.e(this.getClass().getSimpleName(), jsonDescription);
		}
	}

	private void showUpdateDialog(String updateInfo, final String appUrl) {
		TextView dialogTitle = (TextView) View.inflate(this, R.layout.dialog_title, null);
		dialogTitle.setText(getResources().getString(R.string.gdsc_version_update));
		AlertDialog dialog = new AlertDialog.Builder(this).setCustomTitle(dialogTitle).setMessage(updateInfo).setPositiveButton(getResources().getString(R.string.gdsc_update_app), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent updateIntent = new Intent(PreferencesActivity.this, UpdateService.class);
				// The download URL reaches UpdateService as the appUrl extra.
				updateIntent.putExtra("appUrl", appUrl);
				startService(updateIntent);
			}
		}).setNegativeButton(getResources().getString(R.string.gdsc_cancel), null).show();
		// The dialog's message view exists only after show(), which is why this lookup comes after
		// it.
		TextView tv_message = (TextView) dialog.findViewById(android.R.id.message);
		tv_message.setGravity(Gravity.CENTER);
		dialog.show();
	}

	private void checkVersion() {
		final Map<String, String> parameterMap = new HashMap<String, String>();
		// Sends the version-check app id, not the one the other screens send, along with the
		// current version name.
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_CHECK_VERSION_APPID);
		parameterMap.put("version", Global.getVersionName());

		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.UPDATE_APP_URL_STR, parameterMap);
					// what is 0 and the JSON travels in obj. Exceptions are only printed, so a
					// failed check shows the user nothing.
					handler.obtainMessage(0, jObj).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public MyHandler getHandler() {
		return handler;
	}

	@Override
	public void onLogoutSuccess() {
		// Replaces the signed-in fragment without a back stack entry, so back closes the screen
		// rather than bringing it back.
		Fragment fragment = new GuestPreferencesFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.gdsc_fl_preferences_container, fragment);
		transaction.commit();
	}
}
