/*
 * Provides the login form. It validates email and password locally, then posts them with device
 * and app identifiers to the login URL on a pool thread. The reply is handed back to the main
 * thread by posting to et_password, and parse then reads it. On success, parse stores the returned
 * user fields in Global, saves the email and password through ProtectedConfigFile, and notifies
 * the host activity. That activity must implement OnLoginSuccessListener. The register and
 * forgot-password controls only open their activities.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.GetPasswordActivity;
import com.velbevia.gudianshucheng.store.activity.RegisterActivity;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.listener.OnLoginSuccessListener;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.InputValidationUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.Log;
import org.geometerplus.android.util.UIUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener {

	private EditText et_email;
	private EditText et_password;
	private ProgressDialog progressDialog;

	private OnLoginSuccessListener onLoginSuccessListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Failing the cast fails the attach with a message naming the host activity, so a
			// wrong host is caught before any login can run.
			onLoginSuccessListener = (OnLoginSuccessListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnLoginSuccessListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.log_in_content, container, false);

		final ScrollView scrollView = (ScrollView) view.findViewById(R.id.gdsc_sv_log_in_content);
		Button btn_register = (Button) view.findViewById(R.id.gdsc_btn_register);
		Button btn_login = (Button) view.findViewById(R.id.gdsc_btn_login);
		et_email = (EditText) view.findViewById(R.id.gdsc_et_login_email);
		et_password = (EditText) view.findViewById(R.id.gdsc_et_login_password);
		et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, final boolean hasFocus) {
				// Scrolls to the bottom 100 ms after the focus change, using the hasFocus value
				// captured when focus changed, so losing focus never scrolls.
				et_password.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (hasFocus) {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}
				}, 100);
			}
		});

		View tv_forget_password = view.findViewById(R.id.gdsc_tv_forget_password);
		btn_register.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_forget_password.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gdsc_btn_register:
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			startActivity(intent);
			break;

		case R.id.gdsc_tv_forget_password:
			Intent getPasswordIntent = new Intent(getActivity(), GetPasswordActivity.class);
			startActivity(getPasswordIntent);
			break;

		case R.id.gdsc_btn_login:
			String email = et_email.getText().toString();
			// Checks run in order: email empty, email format, password empty, password format. The
			// first failure shows its toast and returns before any dialog or request.
			if (TextUtils.isEmpty(email)) {
				UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_email_empty));
				return;
			}
			if (!InputValidationUtil.isEmailValid(email)) {
				UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_email_invalid));
				return;
			}

			String password = et_password.getText().toString();
			if (TextUtils.isEmpty(password)) {
				UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_password_empty));
				return;
			}
			if (!InputValidationUtil.isPasswordValid(password)) {
				UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_password_invalid));
				return;
			}

			final Map<String, String> parameterMap = new HashMap<String, String>();
			parameterMap.put("udid", Global.getUdid());
			parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
			parameterMap.put("version", Global.getVersionName());
			parameterMap.put("email", email);
			parameterMap.put("password", password);

			// The dialog is indeterminate and cannot be cancelled by the user; only the delayed
			// dismissal scheduled in parse closes it.
			progressDialog = ProgressDialog.show(getActivity(),
					getResources().getString(R.string.gdsc_be_resolving),
					getResources().getString(R.string.gdsc_please_wait), true, false);

			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.LOG_IN_URL_STR, parameterMap);
						// Posting through a view moves the reply to the main thread, where parse
						// may touch views and Global. A null JSON result is handled there as a
						// failed request.
						et_password.post(new Runnable() {
							@Override
							public void run() {
								parse(jObj);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// 请求失败时也要关闭进度对话框
						et_password.post(new Runnable() {
							@Override
							public void run() {
								parse(null);
							}
						});
					}
				}
			});

			break;
		}
	}

	/**
	 * Always schedules the dialog dismissal 500 ms later, whatever the result. It returns false on
	 * every path. A failed request (null) shows the connection error; JSON errors are only logged.
	 */
	private boolean parse(JSONObject jObj) {
		et_password.postDelayed(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}, 500);

		if (jObj != null) {
			// optInt with a -1 default keeps this log line from throwing when "status" is absent.
			Log.d(getClass().getSimpleName(), "LoginResult status=" + jObj.optInt("status", -1));
			try {
				int status = jObj.getInt("status");
				if (status == 0) {
					JSONObject data = jObj.getJSONObject("data");
					// All four fields must be present; Global is written only after every read
					// succeeds, so a partial reply stores nothing.
					String userId = data.getString("userid");
					String authKey = data.getString("auth_key");
					String username = data.getString("username");
					String email = data.getString("email");

					Global.setAuthKey(authKey);
					Global.setUserId(userId);
					Global.setUserName(username);
					Global.setEmail(email);

					// Saves the password as the field reads when the reply arrives, not the copy
					// sent in parameterMap.
					ProtectedConfigFile.save(email, et_password.getText().toString(), getActivity());

					onLoginSuccessListener.onLoginSuccess();
				} else {
					// On a non-zero status the server's own description is shown as the error
					// text.
					String description = jObj.getString("description");
					UIUtil.showMessageText(getActivity(), description);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			UIUtil.showMessageText(getActivity(), getResources().getString(R.string.gdsc_fail_to_connect));
		}
		return false;
	}

}
