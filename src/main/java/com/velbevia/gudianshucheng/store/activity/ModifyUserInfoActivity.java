/*
 * Edits the signed-in user's nickname and, optionally, the password. save builds one request that
 * carries the user's identity (udid, appid, version, userid, auth_key) plus only the fields that
 * change. It checks those fields, then posts the request on a worker thread, and the reply comes
 * back through et_new_username to parse on the UI thread. On status 0, parse stores the new
 * nickname in Global if one was sent, and saves the new password with ProtectedConfigFile together
 * with the stored email. The password fields count only while their section is expanded, which
 * toggleModifyPassword controls.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.InputValidationUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyUserInfoActivity extends Activity {

	private ProgressDialog progressDialog;
	private EditText et_former_password;
	private EditText et_new_password;
	private View ll_modify_password;
	private EditText et_new_username;
	/**
	 * Set in save when a nickname goes into the request; parse reads it to decide whether to copy
	 * the field into Global. Once set, it stays true for the life of the activity.
	 */
	private boolean isNewUserNameSubmitted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_user_info);
		final ScrollView scrollView = (ScrollView) findViewById(R.id.gdsc_sv_modify_user_info);
		ll_modify_password = findViewById(R.id.gdsc_ll_modify_password);
		et_former_password = (EditText) findViewById(R.id.gdsc_et_former_password);
		et_new_password = (EditText) findViewById(R.id.gdsc_et_new_password);
		et_new_username = (EditText) findViewById(R.id.gdsc_et_new_username);

		// When the old-password field gains focus, the scroll view jumps to the bottom so the
		// password section is in view. fullScroll(FOCUS_DOWN) gives focus to the bottom-most view,
		// so focus is requested back for this field.
		et_former_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					et_former_password.requestFocus();
				}
			}
		});

		// Pre-fills the current nickname so save can tell whether it was changed.
		String userName = Global.getUserName();
		if (!TextUtils.isEmpty(userName)) {
			et_new_username.setText(userName);
		}

	}

	public void back(View view) {
		finish();
	}

	/**
	 * Shows or hides the password section and swaps the trailing arrow on the clicked label; the
	 * view passed in must be a TextView.
	 */
	public void toggleModifyPassword(View view) {
		TextView tv = (TextView) view;
		if (ll_modify_password.getVisibility() == View.VISIBLE) {
			ll_modify_password.setVisibility(View.GONE);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
		} else {
			ll_modify_password.setVisibility(View.VISIBLE);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_up, 0);
		}

	}

	/**
	 * When checked, both password fields show plain text; when unchecked, they are masked again.
	 */
	public void togglePassword(View view) {
		CheckBox checkBox = (CheckBox) view;
		if (checkBox.isChecked()) {
			et_former_password.setInputType(InputType.TYPE_CLASS_TEXT);
			et_new_password.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			et_former_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			et_new_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}

	public void save(View view) {
		final Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("udid", Global.getUdid());
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", Global.getVersionName());
		parameterMap.put("userid", Global.getUserId());
		parameterMap.put("auth_key", Global.getAuthKey());
		
		String formerUserName = Global.getUserName();
		boolean tryToModifyUserName = false;
		String newUserName = et_new_username.getText().toString();
		// A nickname is sent only when the field is non-empty and differs from the stored one, so
		// a cleared field means no nickname change rather than an empty name.
		if (!TextUtils.isEmpty(newUserName) && !newUserName.equals(formerUserName)) {
			tryToModifyUserName = true;
		}
		if (tryToModifyUserName) {
			if (!InputValidationUtil.isUserNameValid(newUserName)) {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_nickname_invalid));
				return;
			}
			parameterMap.put("username", newUserName);
			isNewUserNameSubmitted = true;
		}

		boolean tryToModifyPassword = false;
		String formerPassword = null;
		String newPassword = null;
		// A collapsed section is ignored even if its fields hold text. Filling either field starts
		// a password change, and then both fields must pass the checks below.
		if (ll_modify_password.getVisibility() == View.VISIBLE) {
			formerPassword = et_former_password.getText().toString();
			newPassword = et_new_password.getText().toString();
			if (!TextUtils.isEmpty(formerPassword) || !TextUtils.isEmpty(newPassword)) {
				tryToModifyPassword = true;
			}
		}
		if (tryToModifyPassword) {
			if (TextUtils.isEmpty(formerPassword)) {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_former_password_empty));
				return;
			} else if (TextUtils.isEmpty(newPassword)) {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_new_password_empty));
				return;
			} else if (!InputValidationUtil.isPasswordValid(formerPassword)) {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_former_password_error));
				return;
			} else if (!InputValidationUtil.isPasswordValid(newPassword)) {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_new_password_invalid));
				return;
			} else if (formerPassword.equals(newPassword)) {
				UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_password_same));
				return;
			} else {
				parameterMap.put("oldpassword", formerPassword);
				parameterMap.put("newpassword", newPassword);
			}
		}

		// Every failed check above returns before this point, so the dialog and request happen
		// only when at least one change passed its checks.
		if (!tryToModifyPassword && !tryToModifyUserName) {
			UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_no_modification));
		} else {
			// A non-cancelable, indeterminate dialog blocks further taps until parse dismisses it.
			progressDialog = ProgressDialog.show(ModifyUserInfoActivity.this, getResources().getString(R.string.gdsc_be_resolving), getResources().getString(R.string.gdsc_please_wait), true, false);

			ThreadPoolUtils.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.UPDATE_USER_DETAIL_URL_STR, parameterMap);
						et_new_username.post(new Runnable() {
							@Override
							public void run() {
								parse(jObj);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						et_new_username.post(new Runnable() {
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
			try {
				int status = jObj.getInt("status");
				if (status == 0) {
					// The server's own description text is shown as the success message.
					String description = jObj.getString("description");
					UIUtil.showMessageText(this, description);
					if (isNewUserNameSubmitted) {
						Global.setUserName(et_new_username.getText().toString());
					}
					// Checks the live fields, not the values that were sent: the password is saved
					// only if the section is still visible and the new-password field still holds
					// text.
					if (ll_modify_password.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(et_new_password.getText())) {
						// Stores the new password together with the email held in Global.
						ProtectedConfigFile.save(Global.getEmail(), et_new_password.getText().toString(), this);
					}
					progressDialog.dismiss();
					progressDialog = null;
					finish();
				} else {
					UIUtil.showMessageText(this, this.getResources().getString(R.string.gdsc_fail_to_modify_user_info));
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
