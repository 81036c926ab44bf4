/*
 * Robolectric tests of the account screens: log-in and automatic log-in after a restart,
 * registration, password recovery, the paged bought-books list, and the empty and error views.
 * Each test drives real activities, taps views found by their text and reads the latest toast,
 * then checks the shared static Global fields and the account saved by ProtectedConfigFile.
 * Network replies arrive on other threads, so checks that depend on them wait through
 * Host.waitFor. Host.prepare runs before every test.
 */
package com.velbevia.gudianshucheng.store;

import static com.velbevia.gudianshucheng.store.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.activity.DownloadManageActivity;
import com.velbevia.gudianshucheng.store.activity.GetPasswordActivity;
import com.velbevia.gudianshucheng.store.activity.MyAccountActivity;
import com.velbevia.gudianshucheng.store.activity.RegisterActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;
import com.velbevia.gudianshucheng.store.domain.ToDownloadBookInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.fragment.PageFragment;
import com.velbevia.gudianshucheng.store.service.AutoLoginService;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ProtectedConfigFile;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.geometerplus.android.util.Constant;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner runs the Android classes on the JVM, so shadows can record toasts,
 * dialogs and started activities and services.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/** The view under root showing text (buttons wired with android:onClick have no id). */
	static View find(View root, String text) {
		// Only clickable TextViews match, so a plain label with the same text is passed over. The
		// search is depth-first, and the first match wins.
		if (root instanceof TextView && root.isClickable() && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		// The condition checks for a ViewGroup on every pass, so a leaf view ends the loop at
		// once.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static void tap(Activity a, String text) {
		// Text that matches nothing gives null here and fails the test with a
		// NullPointerException.
		find(a.getWindow().getDecorView(), text).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Each input, then the expected message: the latest toast after submit. */
	static void expectMessages(Activity a, int[] ids, String[][] cases, String submit) {
		// Each row holds ids.length inputs followed by the expected message. For example, with two
		// ids, {"", "1", x} types "" and "1" and expects x.
		for (String[] c : cases) {
			// Reset first, so a toast left over from the previous case can't satisfy the wait.
			ShadowToast.reset();
			for (int i = 0; i < ids.length; i++) {
				type(a, ids[i], c[i]);
			}
			tap(a, submit);
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(c[ids.length], ShadowToast.getTextOfLatestToast());
		}
	}

	/** The progress dialog has closed (the log-in and log-out panes close it 500 ms later). */
	static void dialogClosed() {
		// Moving the main looper's clock on by one second passes the 500 ms delay, so the delayed
		// dismiss has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	static Intent started(Activity a, Class<?> cls) {
		// Each call takes the next recorded start, so calls must follow the order the screens
		// started activities. When none is left, getComponent throws.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** StoreActivity, its bookshelf tab, the my-account button. */
	static ActivityController<MyAccountActivity> openMyAccount() {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		((FragmentTabHost) store.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		// Runs the pending tab switch, so the shelf fragment's views exist before the lookup
		// below.
		shadowOf(Looper.getMainLooper()).idle();
		store.findViewById(R.id.ibtn_library_myaccount).performClick();
		// The account screen is built from the exact intent StoreActivity started, as the app
		// would launch it.
		return Robolectric.buildActivity(MyAccountActivity.class, started(store, MyAccountActivity.class)).setup();
	}

	/** A session from the server (log-in or register with these parameters), kept as the forms keep it. */
	static void session(String url, String... params) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		// Arguments come in key, value pairs. For example, "email", "a", "password", "b" makes two
		// entries, and an odd count throws.
		for (int i = 0; i < params.length; i += 2) {
			p.put(params[i], params[i + 1]);
		}
		// A refused reply makes getJSONFromUrl return null, so this line fails with a
		// NullPointerException instead of setting a half session.
		JSONObject data = NetUtil.getJSONFromUrl(url, p).getJSONObject("data");
		Global.setUserId(data.getString("userid"));
		Global.setAuthKey(data.getString("auth_key"));
		Global.setUserName(data.getString("username"));
		Global.setEmail(data.getString("email"));
	}

	/** The AutoLoginService that a StoreActivity started, or null. */
	static Intent autoLogin(Activity store) {
		Intent service;
		// Services of other classes started by StoreActivity are skipped; running out gives null.
		do {
			service = shadowOf(store).getNextStartedService();
		} while (service != null && !AutoLoginService.class.getName().equals(service.getComponent().getClassName()));
		return service;
	}

	static ListView list(Activity a, int rows) {
		waitFor(() -> {
			ListView list = (ListView) a.findViewById(android.R.id.list);
			// The footer is excluded from the count. For example, 10 books plus the loading footer
			// gives a count of 11, which matches rows = 10.
			return list != null && list.getAdapter() != null
					&& list.getAdapter().getCount() - list.getFooterViewsCount() == rows;
		});
		return (ListView) a.findViewById(android.R.id.list);
	}

	static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView tv = (TextView) row.findViewById(id);
		// Hidden views give null, so assertNull on a row means that view isn't shown.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	@Test
	public void logInShowsNameAndListAndLogsInByItselfAfterRestart() {
		MyAccountActivity a = openMyAccount().get();
		// Before logging in, the name shows the guest label.
		assertEquals("游客", text(a, R.id.gdsc_tv_login_username));
		type(a, R.id.gdsc_et_login_email, "zhangsan@example.com");
		type(a, R.id.gdsc_et_login_password, "123456");
		a.findViewById(R.id.gdsc_btn_login).performClick();
		// The log-in reply fills the name and a list of three bought books.
		ListView list = list(a, 3);
		assertEquals("张三", text(a, R.id.gdsc_tv_login_username));
		assertEquals("唐诗三百首", rowText(list, 0, R.id.gdsc_tv_bought_book_title));
		assertEquals("蘅塘退士", rowText(list, 0, R.id.gdsc_tv_bought_book_author));
		assertNull(rowText(list, 0, R.id.gdsc_tv_bought_book_time));
		// The cover has finished loading once its progress bar turns INVISIBLE.
		waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.gdsc_pb_bought_book_pic)
				.getVisibility() == View.INVISIBLE);

		list.getAdapter().getView(0, null, list).findViewById(R.id.gdsc_btn_bought_book_download).performClick();
		// The download button hands the book to DownloadManageActivity with downloadBoughtBook
		// set.
		assertTrue(started(a, DownloadManageActivity.class).getBooleanExtra("downloadBoughtBook", false));
		ToDownloadBookInfo book = Global.getToDownloadBookInfo();
		assertEquals(21, book.getBookID().intValue());
		assertNull(book.getOutTradeNo());

		// A successful log-in saved the account, and the stored password decrypts back to what was
		// typed.
		assertEquals("zhangsan@example.com", ProtectedConfigFile.getEmail(a));
		assertEquals("123456", ProtectedConfigFile.getPassword(a));
		// The user is cleared, so the name checked below can only come from the automatic log-in.
		Global.setUserId(null);
		Global.setUserName(null);
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// The new StoreActivity started AutoLoginService because both saved values are readable.
		Intent service = autoLogin(store);
		// Robolectric does not run started services, so this one is run by hand with start id 1.
		Robolectric.buildService(AutoLoginService.class, service).create().startCommand(0, 1);
		waitFor(() -> "张三".equals(Global.getUserName()));
		assertEquals("1", Global.getUserId());
	}

	@Test
	public void autoLogInRestartedBySystemWithoutIntentDoesNotCrash() {
		// The controller's startCommand puts in an intent of its own; a restarted sticky service gets none.
		Robolectric.buildService(AutoLoginService.class).create().get().onStartCommand(null, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// With no intent there is nothing to log in with, so no user id is set.
		assertNull(Global.getUserId());
	}

	@Test
	public void logInChecksInOrderThenShowsServerRefusal() throws Exception {
		MyAccountActivity a = openMyAccount().get();
		// Rows follow the screen's order of checks: empty email, malformed email, empty password,
		// a 5-character password, then a wrong password. The last row shows that a dotted,
		// plus-signed address passes the local check and reaches the server's refusal.
		String[][] cases = { { "", "1", a.getString(R.string.gdsc_email_empty) },
				{ "zhangsan", "1", a.getString(R.string.gdsc_email_invalid) },
				{ "zhangsan@example.com", "", a.getString(R.string.gdsc_password_empty) },
				{ "zhangsan@example.com", "12345", a.getString(R.string.gdsc_password_invalid) },
				{ "zhangsan@example.com", "654321", "邮箱或密码错误" },
				{ "zhang.san+1@example.com", "123456", "邮箱或密码错误" } };
		int[] ids = { R.id.gdsc_et_login_email, R.id.gdsc_et_login_password };
		expectMessages(a, ids, cases, "登录");
		// Offline, a valid pair gets the connection-failure message instead.
		Host.offline(() -> expectMessages(a, ids, new String[][] { { "zhangsan@example.com", "123456",
				a.getString(R.string.gdsc_fail_to_connect) } }, "登录"));
		// After every failure no user is set and no account is saved.
		assertNull(Global.getUserId());
		assertNull(ProtectedConfigFile.getEmail(a));
	}

	@Test
	public void registerReturnsToMyAccountLoggedIn() {
		ActivityController<MyAccountActivity> c = openMyAccount();
		c.get().findViewById(R.id.gdsc_btn_register).performClick();
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, started(c.get(), RegisterActivity.class))
				.setup().get();
		EditText password = (EditText) r.findViewById(R.id.gdsc_et_register_password);
		// Each tap toggles the field between plain text and a password.
		tap(r, "显示密码");
		assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
		tap(r, "显示密码");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		// The time makes a new address on each run, so the server doesn't reject it as taken.
		String email = "u" + System.nanoTime() + "@example.com";
		type(r, R.id.gdsc_et_register_username, "王五");
		type(r, R.id.gdsc_et_register_email, email);
		type(r, R.id.gdsc_et_register_password, "wangwu1");
		tap(r, "注册");
		// Success finishes RegisterActivity and starts MyAccountActivity with registerSuccess set.
		waitFor(() -> r.isFinishing());
		Intent back = started(r, MyAccountActivity.class);
		assertTrue(back.getBooleanExtra("registerSuccess", false));
		assertEquals(email, ProtectedConfigFile.getEmail(r));

		c.pause().stop();
		// The intent is delivered to the existing account screen through newIntent, as
		// singleTop-style reuse would deliver it.
		c.newIntent(back).restart().resume();
		MyAccountActivity a = c.get();
		waitFor(() -> a.findViewById(R.id.gdsc_tv_bought_books_empty) != null
				&& a.findViewById(R.id.gdsc_tv_bought_books_empty).getVisibility() == View.VISIBLE);
		assertEquals("王五", text(a, R.id.gdsc_tv_login_username));
		// The new account has bought nothing, so the empty tip shows.
		assertEquals(a.getString(R.string.gdsc_no_ever_download_books_tip), text(a, R.id.gdsc_tv_bought_books_empty));
	}

	@Test
	public void registerChecksInOrderThenShowsTakenEmail() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String fresh = "v" + System.nanoTime() + "@example.com";
		// Columns are nickname, email, password and the expected message. An empty email is
		// reported only after the nickname passes, and a nickname with a space is rejected.
		String[][] cases = { { "", "", "", r.getString(R.string.gdsc_nickname_empty) },
				{ "王 五", "", "", r.getString(R.string.gdsc_nickname_invalid) },
				{ "王五", "", "1", r.getString(R.string.gdsc_email_empty) },
				{ "王五", "wangwu", "1", r.getString(R.string.gdsc_email_invalid) },
				{ "王五", fresh, "", r.getString(R.string.gdsc_password_empty) },
				{ "王五", fresh, "12345", r.getString(R.string.gdsc_password_invalid) },
				{ "王五", "zhangsan@example.com", "123456", "该邮箱已被注册" } };
		int[] ids = { R.id.gdsc_et_register_username, R.id.gdsc_et_register_email, R.id.gdsc_et_register_password };
		expectMessages(r, ids, cases, "注册");
		Host.offline(() -> expectMessages(r, ids, new String[][] { { "王五", fresh, "123456",
				r.getString(R.string.gdsc_fail_to_connect) } }, "注册"));
		// The offline attempt left a progress dialog, which must be closed by now.
		dialogClosed();
		assertNull(Global.getUserId());
	}

	@Test
	public void forgottenPasswordChecksEmailThenAsksServer() throws Exception {
		MyAccountActivity a = openMyAccount().get();
		a.findViewById(R.id.gdsc_tv_forget_password).performClick();
		GetPasswordActivity g = Robolectric.buildActivity(GetPasswordActivity.class,
				started(a, GetPasswordActivity.class)).setup().get();
		String[][] cases = { { "", g.getString(R.string.gdsc_email_empty) },
				{ "lisi", g.getString(R.string.gdsc_email_invalid) },
				{ "nobody@example.com", g.getString(R.string.gdsc_get_password_fail) },
				{ "lisi@example.com", g.getString(R.string.gdsc_get_password_success) } };
		int[] ids = { R.id.gdsc_et_email_get_password };
		// The offline case runs first because the success case below finishes the activity.
		Host.offline(() -> expectMessages(g, ids, new String[][] { { "lisi@example.com",
				g.getString(R.string.gdsc_fail_to_connect) } }, "找回密码"));
		dialogClosed();
		expectMessages(g, ids, cases, "找回密码");
		// A successful request closes the screen.
		assertTrue(g.isFinishing());
	}

	@Test
	public void boughtListPagesShowsDaysAndDownloads() {
		// A new device id per run keeps this test's purchases apart; StoreActivity reads it into
		// Global as the udid.
		String udid = "b" + System.nanoTime();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, udid);
		// Twelve purchases fill a first page of 10 and a second of 2.
		for (int id = 1; id <= 12; id++) {
			Host.server.addPurchase(udid, id);
		}
		ActivityController<MyAccountActivity> c = openMyAccount();
		MyAccountActivity a = c.get();
		// Putting 论语 on the shelf makes its row show as downloaded.
		MyBooksDatabase.Instance(a).insertBookInfo("论语", "孔子弟子", null);
		a.findViewById(R.id.gdsc_tv_get_bought).performClick();
		assertEquals("已购图书", text(a, R.id.gdsc_tv_title_my_account));
		assertEquals(View.GONE, a.findViewById(R.id.gdsc_tv_get_bought).getVisibility());
		ListView list = list(a, 10);
		assertEquals(1, list.getFooterViewsCount());
		PageFragment<?> page = (PageFragment<?>) a.getSupportFragmentManager().findFragmentByTag("boughtBooks");
		// First 5 plus 6 visible equals the total of 11, so the footer is in view, and the idle
		// state then loads the next page.
		page.onScroll(list, 5, 6, 11);
		page.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		list = list(a, 12);
		// With all 12 loaded there is no more to fetch, so the footer is removed.
		assertEquals(0, list.getFooterViewsCount());

		// The purchases were made today, so every row shows today's date in yyyy-MM-dd form.
		String day = "购买于  " + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		int shelved = -1;
		for (int i = 0; i < 12; i++) {
			assertEquals(day, rowText(list, i, R.id.gdsc_tv_bought_book_time));
			if ("论语".equals(rowText(list, i, R.id.gdsc_tv_bought_book_title))) {
				shelved = i;
			}
		}
		assertEquals("已下载", rowText(list, shelved, R.id.gdsc_tv_bought_book_downloaded));
		// Null means the download button is hidden for a book already on the shelf.
		assertNull(rowText(list, shelved, R.id.gdsc_btn_bought_book_download));

		// Picks a row that isn't on the shelf, so its download button shows.
		int other = shelved == 0 ? 1 : 0;
		TextView download = (TextView) list.getAdapter().getView(other, null, list)
				.findViewById(R.id.gdsc_btn_bought_book_download);
		assertEquals("下载", download.getText().toString());
		download.performClick();
		assertEquals("正在下载", download.getText().toString());
		assertTrue(started(a, DownloadManageActivity.class).getBooleanExtra("downloadBoughtBook", false));
		ToDownloadBookInfo book = Global.getToDownloadBookInfo();
		assertEquals(rowText(list, other, R.id.gdsc_tv_bought_book_title), book.getTitle());
		// The trade number is 14 digits, then _ and the book id, then _ and the udid.
		assertTrue(book.getOutTradeNo().matches("\\d{14}_" + book.getBookID() + "_" + udid));

		// The "返回" button returns to the account pane without finishing the activity.
		tap(a, "返回");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("个人中心", text(a, R.id.gdsc_tv_title_my_account));
		assertEquals(View.VISIBLE, a.findViewById(R.id.gdsc_tv_get_bought).getVisibility());
		assertTrue(a.findViewById(R.id.gdsc_et_login_email) != null && !a.isFinishing());
		// A download broadcast after returning must be handled without an exception.
		a.sendBroadcast(new Intent(Constant.ACTION_DOWNLOAD_SUCCESS));
		shadowOf(Looper.getMainLooper()).idle();

		a.findViewById(R.id.gdsc_tv_get_bought).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The system back key is checked separately; it must also return to the pane.
		a.onBackPressed();
		assertEquals("个人中心", text(a, R.id.gdsc_tv_title_my_account));
		assertTrue(a.findViewById(R.id.gdsc_et_login_email) != null && !a.isFinishing());
		a.sendBroadcast(new Intent(Constant.ACTION_DOWNLOAD_SUCCESS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsShowEmptyTipAndErrorView() throws Exception {
		// A new device id with no purchases makes the bought list empty.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				"none" + System.nanoTime());
		MyAccountActivity a = openMyAccount().get();
		a.findViewById(R.id.gdsc_tv_get_bought).performClick();
		waitFor(() -> a.findViewById(R.id.gdsc_tv_bought_books_empty).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.gdsc_no_bought_books_tip), text(a, R.id.gdsc_tv_bought_books_empty));

		// The session belongs to an account with no downloads, so the new screen shows the
		// no-downloads tip.
		session(ConstantGDSC.LOG_IN_URL_STR, "email", "lisi@example.com", "password", "lisi2013");
		MyAccountActivity b = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		waitFor(() -> b.findViewById(R.id.gdsc_tv_bought_books_empty).getVisibility() == View.VISIBLE);
		assertEquals(b.getString(R.string.gdsc_no_ever_download_books_tip), text(b, R.id.gdsc_tv_bought_books_empty));

		// Offline, the account screen shows its connection-failure view.
		Host.offline(() -> {
			MyAccountActivity e = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
			waitFor(() -> e.findViewById(R.id.gdsc_tv_fail_to_connect).getVisibility() == View.VISIBLE);
		});
	}
}
