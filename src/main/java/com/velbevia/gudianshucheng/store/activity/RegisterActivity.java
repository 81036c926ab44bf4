/*
 * Lets a user create a store account from a nickname, an email and a password. register checks the
 * three fields in that order and shows only the first problem it finds. If all pass, it sends them
 * with device and app details on a background thread while a modal progress dialog is up. The
 * reply is posted back to the main thread, where parse closes the dialog. On success it stores the
 * session in Global, saves the email and password, and opens the account screen. Otherwise it
 * shows the server's message or a connection error.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.InputValidationUtil;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.UIUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends Activity {
    /**
     * Besides holding the password, this field's view carries the network result back to the main
     * thread through post(), and its text is read again after success to save the password.
     */
    private EditText et_password;
    private EditText et_username;
    private EditText et_email;
    /**
     * Created in register and dismissed and cleared in parse, so parse expects a dialog to be
     * showing when it runs.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        // 密码输入框
        et_password = (EditText) findViewById(R.id.gdsc_et_register_password);
        et_username = (EditText) findViewById(R.id.gdsc_et_register_username);
        et_email = (EditText) findViewById(R.id.gdsc_et_register_email);
    }

    /**
     * 关闭注册界面，回到之前的界面
     */
    public void back(View view) {
        finish();
    }

    /**
     * 是否明文显示输入的密码
     */
    public void togglePassword(View view) {
        CheckBox checkBox = (CheckBox) view;
        if (checkBox.isChecked()) {
            // Plain TYPE_CLASS_TEXT shows the characters; adding TYPE_TEXT_VARIATION_PASSWORD in
            // the other branch masks them again.
            et_password.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            et_password.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Checks run in a fixed order: nickname, then email, then password. Only the first failing
     * check's message is shown and nothing is sent; for example, an empty nickname with a bad
     * email shows only the empty-nickname message.
     */
    public void register(View view) {
        final String userName = et_username.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_nickname_empty));
        } else if (!InputValidationUtil.isUserNameValid(userName)) {
            UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_nickname_invalid));
        } else {
            final String email = et_email.getText().toString();
            if (TextUtils.isEmpty(email)) {
                UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_email_empty));
            } else if (!InputValidationUtil.isEmailValid(email)) {
                UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_email_invalid));
            } else {
                final String password = et_password.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_password_empty));
                } else if (!InputValidationUtil.isPasswordValid(password)) {
                    UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_password_invalid));
                } else {
                    // Final because the background Runnable below captures it; it holds device id,
                    // app id and version along with the three form values.
                    final Map<String, String> registerParameterMap = new HashMap<String, String>();
                    registerParameterMap.put("udid", Global.getUdid());
                    registerParameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
                    registerParameterMap.put("version", Global.getVersionName());
                    // 用户名、邮箱、密码
                    registerParameterMap.put("username", userName);
                    registerParameterMap.put("email", email);
                    registerParameterMap.put("password", password);

                    // The dialog is indeterminate and not cancelable, so Back cannot close it;
                    // only parse dismisses it.
                    progressDialog = ProgressDialog.show(this,
                            getResources().getString(R.string.gdsc_be_resolving),
                            getResources().getString(R.string.gdsc_please_wait), true, false);

                    // The request runs on the pool because Android does not allow network access
                    // on the main thread.
                    ThreadPoolUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.REGISTER_URL_STR, registerParameterMap);
                                // post queues parse on the main thread's message queue, where it
                                // may touch views and the dialog.
                                et_password.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        parse(jObj);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any exception from the request ends up as parse(null), which
                                // shows the connection-failure message.
                                et_password.post(new Runnable() {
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
        }
    }

    private void parse(final JSONObject jObj) {
        // Dismissed first so the dialog closes on every path, including a malformed reply.
        progressDialog.dismiss();
        progressDialog = null;
        if (jObj != null) {
            Log.d(getClass().getSimpleName(), "registerResult status=" + jObj.optInt("status"));
            try {
                // getInt throws if status is missing or not a number, which skips to the catch
                // below; the optInt above only feeds the log line.
                int status = jObj.getInt("status");
                if (status == 0) {
                    JSONObject data = jObj.getJSONObject("data");
                    String userId = data.getString("userid");
                    // 会话密钥
                    String authKey = data.getString("auth_key");
                    String username = data.getString("username");
                    String email = data.getString("email");
                    // Session values come from the server reply, not from the form, and are kept
                    // in Global for the rest of the app.
                    Global.setUserId(userId);
                    Global.setAuthKey(authKey);
                    Global.setUserName(username);
                    Global.setEmail(email);

                    // 保存邮箱及密码
                    ProtectedConfigFile.save(email, et_password.getText().toString(), this);

                    // 注册成功
                    UIUtil.showMessageText(getApplicationContext(),
                            getResources().getString(R.string.gdsc_register_success));
                    // 进入我的账户界面
                    Intent intent = new Intent(this, MyAccountActivity.class);
                    // The extra lets the account screen know it was opened straight after
                    // registration.
                    intent.putExtra("registerSuccess", true);
                    startActivity(intent);
                    // Finishing removes the registration screen so Back from the account screen
                    // does not return here.
                    finish();
                } else {
                    // 注册失败，显示返回的描述信息
                    String description = jObj.getString("description");
                    UIUtil.showMessageText(this, description);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            UIUtil.showMessageText(this, getResources().getString(R.string.gdsc_fail_to_connect));
        }
    }
}
