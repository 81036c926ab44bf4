/*
 * Robolectric tests for the preferences screen, the version check and update download, changing a
 * user's info, and logging out. They reuse AccountTest's setup and helpers (session, started, tap,
 * type, text, expectMessages, dialogClosed). Accounts that tests change are registered fresh
 * through newUser, with a unique email, because the server's state lasts for the whole run.
 * Offline cases run inside Host.offline, which restores the proxy port afterwards.
 */
package com.velbevia.gudianshucheng.store;

import static com.velbevia.gudianshucheng.store.Host.waitFor;
import static com.velbevia.gudianshucheng.store.AccountTest.dialogClosed;
import static com.velbevia.gudianshucheng.store.AccountTest.expectMessages;
import static com.velbevia.gudianshucheng.store.AccountTest.session;
import static com.velbevia.gudianshucheng.store.AccountTest.started;
import static com.velbevia.gudianshucheng.store.AccountTest.tap;
import static com.velbevia.gudianshucheng.store.AccountTest.text;
import static com.velbevia.gudianshucheng.store.AccountTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.velbevia.gudianshucheng.store.activity.FeedbackActivity;
import com.velbevia.gudianshucheng.store.activity.ModifyUserInfoActivity;
import com.velbevia.gudianshucheng.store.activity.MyAccountActivity;
import com.velbevia.gudianshucheng.store.activity.PreferencesActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.service.UpdateService;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Before
	public void setUp() throws Exception {
		// Runs AccountTest's setUp on a throwaway instance, so both classes start each test from
		// the same state.
		new AccountTest().setUp();
	}

	/** A new account of its own, logged in: the server keeps state for the whole run. */
	static String newUser(String name, String password) throws Exception {
		// The nanoTime-based email keeps repeated registrations in one server run from colliding.
		String email = "p" + System.nanoTime() + "@example.com";
		session(ConstantGDSC.REGISTER_URL_STR, "username", name, "email", email, "password", password);
		return email;
	}

	@Test
	public void preferencesShowVersionGuestPaneAndFeedback() {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		store.findViewById(R.id.gdsc_ibtn_setting_recommendation).performClick();
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class,
				started(store, PreferencesActivity.class)).setup().get();
		assertEquals("1.0", text(p, R.id.gdsc_tv_version_name));
		assertNull(p.findViewById(R.id.gdsc_rl_log_out));
		p.findViewById(R.id.gdsc_rl_send_feedback).performClick();
		started(p, FeedbackActivity.class);
		p.findViewById(R.id.gdsc_rl_log_in_account).performClick();
		started(p, MyAccountActivity.class);

		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		a.findViewById(R.id.gdsc_ibtn_preferences_my_account).performClick();
		started(a, PreferencesActivity.class);
	}

	@Test
	public void versionCheckSaysLatestOrDownloadsTheUpdate() throws Exception {
		// With the app's version set to 1.1, the check reports the latest version; set to 1.0, it
		// offers 1.1 with the server's note.
		Global.setVersionName("1.1");
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		p.findViewById(R.id.gdsc_rl_version_check).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(p.getString(R.string.gdsc_current_latest), ShadowToast.getTextOfLatestToast());

		Global.setVersionName("1.0");
		p.findViewById(R.id.gdsc_rl_version_check).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本1.1：下载更稳定，支持更多合集。", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the update starts UpdateService; the test does not run it directly.
		Intent intent = shadowOf(p).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());

		// Clears the toasts, so the wait below sees only the service's own toast and not the
		// earlier one.
		ShadowToast.reset();
		// The service is built by hand from the started intent, since Robolectric does not run
		// started services itself.
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is reused: its ticker starts as 开始下载 and reads 下载完成 at the end.
		assertEquals("开始下载", shadowOf(nm).getNotification(0).tickerText);
		waitFor(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下载完成", shadowOf(nm).getNotification(0).tickerText);
		byte[] apk = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "app/download/古典书城.apk").toPath());
		// The saved apk must begin with the zip signature "PK".
		assertArrayEquals("PK".getBytes(), Arrays.copyOf(apk, 2));
	}

	@Test
	public void modifiedNameShowsAndNewPasswordIsSaved() throws Exception {
		String email = newUser("赵六", "zhaoliu1");
		// Saves the new account's credentials, so the preferences screen shows its name and email.
		ProtectedConfigFile.save(email, "zhaoliu1", RuntimeEnvironment.getApplication());
		ActivityController<PreferencesActivity> c = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity p = c.get();
		assertEquals("赵六", text(p, R.id.gdsc_tv_username_customer_preferences));
		assertEquals(email, text(p, R.id.gdsc_tv_email_customer_preferences));
		p.findViewById(R.id.gdsc_rl_modify_user_info).performClick();
		ModifyUserInfoActivity m = Robolectric.buildActivity(ModifyUserInfoActivity.class,
				started(p, ModifyUserInfoActivity.class)).setup().get();
		// Stops the preferences screen while the modify screen is used, so the restart below
		// checks that the name is refreshed on restart.
		c.pause().stop();

		assertEquals("赵六", text(m, R.id.gdsc_et_new_username));
		type(m, R.id.gdsc_et_new_username, "赵六六");
		// The password fields are only reachable after 修改密码 is tapped; the form is then saved with
		// a new name and password.
		tap(m, "修改密码");
		type(m, R.id.gdsc_et_former_password, "zhaoliu1");
		type(m, R.id.gdsc_et_new_password, "zhaoliu2");
		tap(m, "保存");
		waitFor(() -> m.isFinishing());
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		c.restart().resume();
		assertEquals("赵六六", text(p, R.id.gdsc_tv_username_customer_preferences));
		// Logging in with the new password proves that the server took it. The saved config must
		// also hold the new password.
		session(ConstantGDSC.LOG_IN_URL_STR, "email", email, "password", "zhaoliu2");
		assertEquals("zhaoliu2", ProtectedConfigFile.getPassword(p));
	}

	@Test
	public void modifyChecksInOrderThenShowsRefusal() throws Exception {
		// Each row fills the new name, former password and new password, then expects exactly one
		// message after saving.
		newUser("孙七", "sunqi77");
		ModifyUserInfoActivity m = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
		tap(m, "修改密码");
		assertEquals(View.VISIBLE, m.findViewById(R.id.gdsc_ll_modify_password).getVisibility());
		// 显示密码 switches the new-password field to plain text input.
		tap(m, "显示密码");
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) m.findViewById(R.id.gdsc_et_new_password)).getInputType());
		// Each row leaves only one rule broken. For example, an unchanged name with empty
		// passwords gives the no-modification message, and the last row, with a well-formed but
		// wrong former password, gets the refusal after trying to save.
		String[][] cases = { { "孙七", "", "", m.getString(R.string.gdsc_no_modification) },
				{ "孙 七", "", "", m.getString(R.string.gdsc_nickname_invalid) },
				{ "孙七", "", "sunqi88", m.getString(R.string.gdsc_former_password_empty) },
				{ "孙七", "sunqi77", "", m.getString(R.string.gdsc_new_password_empty) },
				{ "孙七", "sun", "sunqi88", m.getString(R.string.gdsc_former_password_error) },
				{ "孙七", "sunqi77", "sun", m.getString(R.string.gdsc_new_password_invalid) },
				{ "孙七", "sunqi77", "sunqi77", m.getString(R.string.gdsc_password_same) },
				{ "孙七", "sunqi00", "sunqi88", m.getString(R.string.gdsc_fail_to_modify_user_info) } };
		int[] ids = { R.id.gdsc_et_new_username, R.id.gdsc_et_former_password, R.id.gdsc_et_new_password };
		expectMessages(m, ids, cases, "保存");
		// A changed name saved offline must give the connection-failure message.
		Host.offline(() -> expectMessages(m, ids, new String[][] { { "孙八", "", "",
				m.getString(R.string.gdsc_fail_to_connect) } }, "保存"));
		dialogClosed();
		// None of the refusals may close the modify screen.
		assertTrue(!m.isFinishing());
	}

	@Test
	public void logOutAsksThenClearsSessionAndSavedAccount() throws Exception {
		// Starts logged in with a saved account, so log-out has both a session and saved
		// credentials to clear.
		ProtectedConfigFile.save("lisi@example.com", "lisi2013", RuntimeEnvironment.getApplication());
		session(ConstantGDSC.LOG_IN_URL_STR, "email", "lisi@example.com", "password", "lisi2013");
		PreferencesActivity p = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		p.findViewById(R.id.gdsc_rl_log_out).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.gdsc_logout_tips), shadowOf(dialog).getMessage().toString());
		assertEquals("李四", Global.getUserName());
		// Confirming offline must toast a connection failure and keep the user logged in.
		Host.offline(() -> {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		});
		assertEquals(p.getString(R.string.gdsc_fail_to_connect), ShadowToast.getTextOfLatestToast());
		dialogClosed();
		assertEquals("李四", Global.getUserName());
		p.findViewById(R.id.gdsc_rl_log_out).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming online clears the user id and swaps the log-in row in for the log-out row.
		waitFor(() -> Global.getUserId() == null && p.findViewById(R.id.gdsc_rl_log_in_account) != null);
		assertNull(p.findViewById(R.id.gdsc_rl_log_out));
		assertNull(ProtectedConfigFile.getEmail(p));
		// After log-out, the saved email is gone and a fresh store must not log in by itself.
		assertNull(AccountTest.autoLogin(Robolectric.buildActivity(StoreActivity.class).setup().get()));
	}
}
