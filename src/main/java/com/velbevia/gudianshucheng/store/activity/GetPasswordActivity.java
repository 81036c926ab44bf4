/*
 * Lets the user ask for a password reset by email. getPassword checks the typed address, shows a
 * blocking progress dialog, and sends udid, appid, version and email to the password endpoint on a
 * ThreadPoolUtils worker. The worker posts the reply back through et_email, so parse runs on the
 * UI thread; it passes null when the request throws. parse reads the status field, shows a success
 * or failure message, dismisses the dialog, and finishes the activity only on status 0.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.InputValidationUtil;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPasswordActivity extends Activity {

	private EditText et_email;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_password);
		et_email = (EditText) findViewById(R.id.gdsc_et_email_get_password);
	}

	/**
	 * Click handler bound from the layout; closes the screen without sending anything.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * Checks run in order: empty address first, then format. An empty field shows only the empty
	 * message, and neither failure sends a request.
	 */
	public void getPassword(View view) {
		String email = et_email.getText().toString();
		if (TextUtils.isEmpty(email)) {
			UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_email_empty));
		} else if (!InputValidationUtil.isEmailValid(email)) {
			UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_email_invalid));
		} else {

			// Final so the worker Runnable below can capture it; this thread does not touch the
			// map again after submitting it.
			final Map<String, String> parameterMap = new HashMap<String, String>();
			parameterMap.put("udid", Global.getUdid());
			parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
			parameterMap.put("version", Global.getVersionName());
			parameterMap.put("email", email);

			// The last two arguments make the dialog indeterminate and not cancelable, so the user
			// cannot start a second request while this one runs.
			progressDialog = ProgressDialog.show(GetPasswordActivity.this, getResources().getString(R.string.gdsc_be_resolving), getResources().getString(R.string.gdsc_please_wait), true, false);

			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.GET_PASSWORD_URL_STR, parameterMap);
						// Posting through a view hands the result to the main thread, where the UI
						// calls in parse are allowed.
						et_email.post(new Runnable() {
							@Override
							public void run() {
								parse(jObj);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including a network error, is passed on as null, so parse
						// shows the connection-failure message.
						et_email.post(new Runnable() {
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

	private void parse(JSONObject jObj) {
		if (jObj != null) {
			Log.d(getClass().getSimpleName(), "getPasswordResult=" + jObj.toString());
			try {
				int status = jObj.getInt("status");
				// Only status 0 counts as success. Any other value, for example 1, shows the
				// failure message and keeps the screen open for another try.
				if (status == 0) {
					UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_get_password_success));
					progressDialog.dismiss();
					progressDialog = null;
					finish();
				} else {
					UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_get_password_fail));
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_fail_to_connect));
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
