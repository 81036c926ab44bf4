/*
 * Shows the signed-in customer's user name and email from Global, and offers two actions: opening
 * ModifyUserInfoActivity, or logging out after a confirmation dialog. Logout sends the session
 * values to the server on a pool thread. The JSON result is then posted back to the UI thread
 * through the logout view, where parse clears the stored session and tells the host activity.
 * Click listeners are set in onStart and removed in onStop, so they rely on the views found in
 * onCreateView, and the host activity must implement OnLogoutSuccessListener.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.ModifyUserInfoActivity;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnLogoutSuccessListener;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerPreferencesFragment extends Fragment {
	private TextView tv_username;
	private View modifyUserInfo;
	private View logout;
	/**
	 * Host activity cast in onAttach; called only after the server reports status 0 for the logout
	 * request.
	 */
	private OnLogoutSuccessListener onLogoutSuccessListener;
	/**
	 * Set by logout() just before the request starts and nulled by the delayed task in parse,
	 * which assumes it is non-null.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onLogoutSuccessListener = (OnLogoutSuccessListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a wrongly wired host fails as soon
			// as it is attached.
			throw new ClassCastException(activity.toString() + " must implement OnLogoutSuccessListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.customer_preferences, container, false);
		tv_username = (TextView) view.findViewById(R.id.gdsc_tv_username_customer_preferences);
		TextView tv_email = (TextView) view.findViewById(R.id.gdsc_tv_email_customer_preferences);
		// The email is read once, when the view is built, while the user name is re-read in
		// onStart every time the fragment becomes visible again, for example on return from
		// ModifyUserInfoActivity.
		String email = Global.getEmail();
		if (!TextUtils.isEmpty(email)) {
			tv_email.setText(email);
		} 
		modifyUserInfo = view.findViewById(R.id.gdsc_rl_modify_user_info);
		logout = view.findViewById(R.id.gdsc_rl_log_out);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		String userName = Global.getUserName();
		if (!TextUtils.isEmpty(userName)) {
			tv_username.setText(userName);
		}
		
		modifyUserInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ModifyUserInfoActivity.class);
				startActivity(intent);
			}
		});
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmToLogout();
			}
		});
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Listeners are detached here and re-attached in onStart, so clicks are handled only while
		// the fragment is started.
		modifyUserInfo.setOnClickListener(null);
		logout.setOnClickListener(null);
	}
	
	/**
	 * Runs on the UI thread, posted by logout(); a null jObj means the request threw. Status 0
	 * clears the user id, auth key, name and email in Global plus ProtectedConfigFile, then
	 * notifies the host. Any other status shows the failure text. A JSONException is only printed,
	 * with no message shown.
	 */
	private void parse(JSONObject jObj) {
		// Whatever the outcome, the progress dialog is dismissed 500 ms later rather than at once.
		logout.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}, 500);
		if (jObj != null) {
			Log.d(getClass().getSimpleName(), "logoutResult=" + jObj.toString());
			try {
				int status = jObj.getInt("status");
				if (status == 0) {
					Global.setUserId(null);
					Global.setAuthKey(null);
					Global.setUserName(null);
					Global.setEmail(null);
					ProtectedConfigFile.clear(getActivity());
					onLogoutSuccessListener.onLogoutSuccess();
				} else {
					UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_log_out));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_connect));
		}
	}
	
	private void confirmToLogout() {
		TextView dialogTitle = (TextView) View.inflate(getActivity(), R.layout.dialog_title, null);
		dialogTitle.setText(getResources().getString(R.string.gdsc_tips));
		new AlertDialog.Builder(getActivity()).
		setCustomTitle(dialogTitle).
		setMessage(getResources().getString(R.string.gdsc_logout_tips)).
		setPositiveButton(getResources().getString(R.string.gdsc_log_out), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				logout();
			}
		}).
		setNegativeButton(getResources().getString(R.string.cancel), null).
		show().show();
	}
	
	private void logout() {
		Map<String, String> parameterMap = new HashMap<String, String>();
		// The user id and auth key sent here are the same values cleared in parse when logout
		// succeeds.
		parameterMap.put("udid", 		 Global.getUdid());
		parameterMap.put("appid", 		 ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", 	 Global.getVersionName());
		parameterMap.put("auth_key", 	 Global.getAuthKey());
		parameterMap.put("userid", 		 Global.getUserId());
		// Indeterminate and not cancelable (last argument false), so the user cannot dismiss it
		// while the request runs.
		progressDialog = ProgressDialog.show(getActivity(), 
				getResources().getString(R.string.gdsc_be_resolving), 
				getResources().getString(R.string.gdsc_please_wait), true, false);
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The network call runs off the UI thread; the result is posted through the
					// logout view so parse, which touches views and dialogs, runs on the main
					// thread.
					final JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.LOG_OUT_URL_STR, parameterMap);
					logout.post(new Runnable() {
						@Override
						public void run() {
							parse(jObj);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception is turned into parse(null), which shows the connection failure
					// message.
					logout.post(new Runnable() {
						@Override
						public void run() {
							parse(null);
						}
					});
				}
			}
		});
	}
}
