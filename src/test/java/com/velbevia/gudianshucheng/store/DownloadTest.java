/*
 * Robolectric tests that drive the store's book download flow against the local store server that
 * Host starts. Each test fetches a book's JSON from the what's-new lists, lets the store open the
 * book's detail activity, and taps the price view to download, buy or open the book. detail() runs
 * Host.prepare and then open(), and pausedInManager builds on detail() to leave a partly
 * downloaded book paused in DownloadManageActivity. Every asynchronous result is awaited through
 * Host.waitFor, which idles the main looper between polls. Clicks that start a download run while
 * holding Host.server's monitor, and the in-progress state (cover overlay, indicator count,
 * manager row) is checked inside that block.
 */
package com.velbevia.gudianshucheng.store;

import static com.velbevia.gudianshucheng.store.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.activity.BookDetailActivity;
import com.velbevia.gudianshucheng.store.activity.DownloadManageActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;
import com.velbevia.gudianshucheng.store.alipay.MobileSecurePayer;
import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** The book's JSON as the what's-new lists send it. */
	static JSONObject book(int id) throws Exception {
		// Searches the free list first and then the paid list, and returns the first entry whose
		// book_id matches. Each list is fetched once with the same fixed parameters.
		for (String url : new String[] { ConstantGDSC.FREE_WHAT_IS_NEW_URL_STR, ConstantGDSC.PAID_WHAT_IS_NEW_URL_STR }) {
			Map<String, String> p = new HashMap<String, String>();
			p.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
			p.put("per", "0");
			p.put("page", "20");
			JSONArray books = NetUtil.getJSONFromUrl(url, p).getJSONArray("data");
			for (int i = 0; i < books.length(); i++) {
				if (books.getJSONObject(i).getInt("book_id") == id) {
					return books.getJSONObject(i);
				}
			}
		}
		// If neither list has the id, the test fails here, so callers never get null.
		throw new AssertionError("no book " + id);
	}

	/** Starts the store and opens the book's detail as a store list does. */
	static BookDetailActivity detail(int id) throws Exception {
		Host.prepare();
		// setup() takes the store through create, start and resume before the item click.
		return open(Robolectric.buildActivity(StoreActivity.class).setup().get(), book(id));
	}

	static BookDetailActivity open(StoreActivity store, JSONObject book) throws Exception {
		// The click only records the intent to start the detail screen. The detail activity is
		// built by hand from getNextStartedActivity(), because Robolectric does not launch started
		// activities itself.
		store.onBookItemClick(book);
		final BookDetailActivity activity = Robolectric.buildActivity(BookDetailActivity.class,
				shadowOf(store).getNextStartedActivity()).setup().get();
		// Polls until the activity's mBound flag is set, so callers never tap the price before
		// that.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.mBound;
			}
		});
		return activity;
	}

	static Callable<Boolean> priceIs(final BookDetailActivity activity, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Strips full-width spaces before comparing, so a label padded with them still
				// equals a plain text such as 阅读.
				return price(activity).getText().toString().replace("　", "").equals(text);
			}
		};
	}

	static TextView price(BookDetailActivity activity) {
		return (TextView) activity.findViewById(R.id.gdsc_tv_book_detail_price);
	}

	@Test
	public void freeBookDownloadsAndOpens() throws Exception {
		final BookDetailActivity activity = detail(1);
		FrameLayout cover = (FrameLayout) activity.findViewById(R.id.gdsc_fl_book_detail_cover);
		int children = cover.getChildCount();
		// While the server's monitor is held, the click must add exactly one child to the cover
		// frame, and the indicator must show 1.
		synchronized (Host.server) {
			price(activity).performClick();
			assertEquals(children + 1, cover.getChildCount());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "1".equals(count(activity));
				}
			});
		}
		// After the monitor is released, the label turns to 阅读. The checks that follow need the
		// epub's bytes to equal what the server serves, a non-empty cover image, a library entry,
		// and the extra cover child removed again.
		waitFor(priceIs(activity, "阅读"));
		File sd = Environment.getExternalStorageDirectory();
		File epub = new File(sd, "GuDianShuCheng/Books/论语.epub");
		assertArrayEquals(Host.server.bookFile(1), Files.readAllBytes(epub.toPath()));
		assertTrue(new File(sd, ".gudianshucheng/.covers/论语.jpg").length() > 0);
		assertTrue(MyBooksDatabase.Instance().checkLibrary("论语"));
		assertEquals(children, cover.getChildCount());
		// The same view that started the download now starts FBReader, with the epub's path as
		// BookPath.
		price(activity).performClick();
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
		assertEquals(epub.getPath(), reader.getStringExtra("BookPath"));
	}

	static String count(Activity activity) {
		View indicator = activity.findViewById(R.id.gdsc_fl_download_book_indicator);
		TextView count = (TextView) activity.findViewById(R.id.gdsc_tv_downloading_book_count);
		// Returns null while the indicator is hidden, so callers can tell "no download" apart from
		// a shown count.
		return indicator.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
	}

	/**
	 * Counts the registered receivers whose filter has the indicator-update action. Tests compare
	 * this count before and after a step rather than against a fixed number.
	 */
	static int indicatorReceivers() {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			n += w.getIntentFilter().hasAction("android.intent.action.updateDownloadBookIndicator") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void indicatorReceiverIsReleasedWhenStoppedOffline() throws Exception {
		// The detail activity registers one indicator receiver. Going offline (a null active
		// network plus a CONNECTIVITY_ACTION broadcast) and then stopping the activity must
		// unregister it.
		Host.prepare();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		int registered = indicatorReceivers();
		store.onBookItemClick(book(1));
		ActivityController<BookDetailActivity> c = Robolectric.buildActivity(BookDetailActivity.class,
				shadowOf(store).getNextStartedActivity()).setup();
		assertEquals(registered + 1, indicatorReceivers());
		shadowOf(store.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		store.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the connectivity broadcast before pause and stop, so the receiver is released
		// in the offline state.
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop();
		assertEquals(registered, indicatorReceivers());
	}

	/** Starts the book's download, opens the manager from the indicator and pauses it there. */
	static DownloadManageActivity pausedInManager(final int id) throws Exception {
		final BookDetailActivity activity = detail(id);
		final DownloadManageActivity manager;
		// The first waitFor only ends once a download is counted. The indicator click then opens
		// the manager while the download still holds the server.
		synchronized (Host.server) {
			price(activity).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return count(activity) != null;
				}
			});
			activity.findViewById(R.id.gdsc_fl_download_book_indicator).performClick();
			manager = Robolectric.buildActivity(DownloadManageActivity.class,
					shadowOf(activity).getNextStartedActivity()).setup().get();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Both the first row and the bound service must exist before the row's control
					// is clicked; otherwise the click would have nothing to pause.
					return row(manager) != null && manager.downloadBookService != null;
				}
			});
			row(manager).findViewById(R.id.gdsc_iv_download_control).performClick();
		}
		final Dao dao = new Dao(manager);
		// The pause only counts as stored once the Dao records a non-zero complete size.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return dao.getInfo(id).getCompleteSize() > 0;
			}
		});
		// the service sends the last increment before it stores the size
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	static View row(DownloadManageActivity manager) {
		ListView list = (ListView) manager.findViewById(R.id.gdsc_lv_download_manage);
		// getView builds a fresh row from the adapter on each call, so callers fetch the row again
		// after a state change instead of keeping an old view.
		return list.getAdapter() == null ? null : list.getAdapter().getView(0, null, list);
	}

	/**
	 * Tests wait on this tip to mean that no download remains in the manager's list.
	 */
	static Callable<Boolean> tipShows(final DownloadManageActivity manager) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return manager.findViewById(R.id.gdsc_tv_download_tip).getVisibility() == View.VISIBLE;
			}
		};
	}

	@Test
	public void managerPausesAndResumesFromStoredSize() throws Exception {
		DownloadManageActivity manager = pausedInManager(2);
		View row = row(manager);
		assertEquals("孟子", ((TextView) row.findViewById(R.id.gdsc_tv_download_book_title)).getText().toString());
		assertEquals("20.19 KB", ((TextView) row.findViewById(R.id.gdsc_tv_download_book_size)).getText().toString());
		// The progress bar is the third child of the row's progress container. It must show the
		// stored size, which is still below the bar's maximum.
		ProgressBar bar = (ProgressBar) ((ViewGroup) row.findViewById(R.id.gdsc_ll_progressbar_container)).getChildAt(2);
		int stored = new Dao(manager).getInfo(2).getCompleteSize();
		assertEquals(stored, bar.getProgress());
		assertTrue(stored < bar.getMax());
		// Resuming from the paused state must finish the file and clear the list.
		row.findViewById(R.id.gdsc_iv_download_control).performClick();
		waitFor(tipShows(manager));
		File epub = new File(Environment.getExternalStorageDirectory(), "GuDianShuCheng/Books/孟子.epub");
		assertArrayEquals(Host.server.bookFile(2), Files.readAllBytes(epub.toPath()));
		// Sums the downloadBookIncrement extras of all sent broadcasts. The total must equal the
		// file length, so the bytes counted before the pause and those after the resume add up to
		// exactly one copy of the file.
		int received = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			received += i.getIntExtra("downloadBookIncrement", 0);
		}
		assertEquals(epub.length(), received);
	}

	@Test
	public void cancelAsksFirstAndRemovesRecordAndFile() throws Exception {
		DownloadManageActivity manager = pausedInManager(2);
		// Cancel first shows a confirmation titled 取消下载. Only its positive button removes the Dao
		// record and the partial epub.
		row(manager).findViewById(R.id.gdsc_iv_download_cancel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消下载", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(tipShows(manager));
		assertNull(new Dao(manager).getInfo(2));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "GuDianShuCheng/Books/孟子.epub").exists());
	}

	@Test
	public void managerShowsDownloadsAfterAnEmptyList() throws Exception {
		// The manager opens on an empty list and shows the tip. It is stopped, and the download
		// starts while it is stopped.
		BookDetailActivity activity = detail(2);
		ActivityController<DownloadManageActivity> c = Robolectric.buildActivity(DownloadManageActivity.class).setup();
		DownloadManageActivity manager = c.get();
		waitFor(tipShows(manager));
		c.pause().stop();
		synchronized (Host.server) {
			price(activity).performClick();
			// Restarting while the server is still held must show the new row, so the manager
			// refreshes its list on restart and not only on creation.
			c.restart().resume();
			waitFor(() -> row(manager) != null);
		}
		assertEquals(View.VISIBLE, manager.findViewById(R.id.gdsc_lv_download_manage).getVisibility());
		assertEquals(View.GONE, manager.findViewById(R.id.gdsc_tv_download_tip).getVisibility());
		// Once the download finishes, the tip comes back.
		waitFor(tipShows(manager));
	}

	@Test
	public void failedDownloadShowsPausedAndResumes() throws Exception {
		DownloadManageActivity manager = pausedInManager(2);
		// With the proxy on a closed port, resuming fails. The row must then show its cancel
		// button again, as a paused download does.
		Host.offline(() -> {
			row(manager).findViewById(R.id.gdsc_iv_download_control).performClick();
			waitFor(() -> row(manager).findViewById(R.id.gdsc_iv_download_cancel).getVisibility() == View.VISIBLE);
		});
		// Back online, a second click resumes the download from the stored size and completes the
		// file.
		row(manager).findViewById(R.id.gdsc_iv_download_control).performClick();
		waitFor(tipShows(manager));
		File epub = new File(Environment.getExternalStorageDirectory(), "GuDianShuCheng/Books/孟子.epub");
		assertArrayEquals(Host.server.bookFile(2), Files.readAllBytes(epub.toPath()));
	}

	@Test
	public void resolvingDialogIsDismissedWhileStopped() throws Exception {
		Host.prepare();
		// No book is involved here: Host.prepare and a manager activity are enough to receive the
		// progress-dialog broadcasts.
		ActivityController<DownloadManageActivity> c = Robolectric.buildActivity(DownloadManageActivity.class).setup();
		// As Global sends them before and after unpacking a compilation.
		Intent resolving = new Intent("android.intent.action.updateProgressDialog");
		c.get().sendBroadcast(resolving.putExtra("showProgressDialog", true));
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		c.pause().stop();
		// new Intent(resolving) copies the action and extras, and putExtra then overrides only the
		// flag. This hide message arrives while the manager is stopped.
		c.get().sendBroadcast(new Intent(resolving).putExtra("showProgressDialog", false));
		shadowOf(Looper.getMainLooper()).idle();
		c.restart().resume();
		// The dialog must already be hidden after resume, so the hide sent during the stop is not
		// lost.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void compilationIsUnpackedIntoItsBooks() throws Exception {
		BookDetailActivity activity = detail(24);
		price(activity).performClick();
		// A compilation ends with the label 已下载 rather than the read label used for a single book.
		waitFor(priceIs(activity, "已下载"));
		File sd = Environment.getExternalStorageDirectory();
		// The compilation's title must list four sub-books. Column 1 gives each book's epub name,
		// and column 3 gives a file that must be non-empty.
		Cursor books = MyBooksDatabase.Instance().getSubBooksInfo("四书合集");
		assertEquals(4, books.getCount());
		while (books.moveToNext()) {
			ZipFile epub = new ZipFile(new File(sd, "GuDianShuCheng/Books/" + books.getString(1) + ".epub"));
			assertNotNull(epub.getEntry("mimetype"));
			// Reads every entry fully, so a corrupt entry fails the test instead of passing on the
			// mimetype check alone.
			for (ZipEntry e : Collections.list(epub.entries())) {
				epub.getInputStream(e).readAllBytes();
			}
			epub.close();
			assertTrue(new File(books.getString(3)).length() > 0);
		}
		books.close();
		// Both the downloaded zip and its unpacked folder in the app's files dir must be gone
		// after unpacking.
		assertFalse(new File(activity.getFilesDir(), "四书合集.zip").exists());
		assertFalse(new File(activity.getFilesDir(), "四书合集").exists());
	}

	@Test
	public void compilationWithoutPlistHidesTheDialog() throws Exception {
		Host.prepare();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		Robolectric.buildActivity(DownloadManageActivity.class).setup();
		// Book 1 is an epub: listed as a compilation, its "zip" has no configad.plist.
		BookDetailActivity activity = open(store, book(1).put("book_downtype5", "zip"));
		// Waits until Global has no downloader left. The latest dialog must then be a
		// ProgressDialog that is no longer showing.
		price(activity).performClick();
		final Global global = Global.getInstance(activity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return global.downloaders.isEmpty();
			}
		});
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static Callable<Boolean> dialogSays(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Guards against there being no dialog yet. String.valueOf turns a null message
				// into "null" instead of throwing.
				return d != null && String.valueOf(shadowOf(d).getMessage()).contains(text);
			}
		};
	}

	/**
	 * Every purchase first shows the 购买确认 confirmation; its positive button starts payment, and
	 * the helper waits for the payer's result message.
	 */
	static void buy(BookDetailActivity activity, String result) throws Exception {
		price(activity).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("购买确认", ((TextView) shadowOf(confirm).getCustomTitleView()).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(dialogSays(result));
	}

	@Test
	public void buyingPollsUntilThePurchaseIsKnown() throws Exception {
		BookDetailActivity activity = detail(5);
		// With status 6001 the payer reports failure, and with 9000 it reports success. The
		// finally block restores 6001 for the tests that follow.
		buy(activity, "支付失败。交易状态码:6001");
		MobileSecurePayer.setResultStatusForTest("9000");
		try {
			buy(activity, "支付成功");
		} finally {
			MobileSecurePayer.setResultStatusForTest("6001");
		}
		// After a successful payment, a repeating alarm every 10000 ms sends tryToDownloadBook
		// until the purchase is known.
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(10000, alarm.interval);
		assertEquals("android.intent.action.tryToDownloadBook", shadowOf(alarm.operation).getSavedIntent().getAction());
		// Once the server completes the orders, firing the alarm by hand must switch the label to
		// 下载, cancel the alarm, and post a notification.
		Host.server.completeOrders();
		alarm.operation.send();
		waitFor(priceIs(activity, "下载"));
		assertNull(alarms.getNextScheduledAlarm());
		Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DownloadManageActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("downloadBoughtBook", false));
		// The notification's intent carries downloadBoughtBook. Building the manager from it
		// downloads the book to the end.
		DownloadManageActivity manager = Robolectric.buildActivity(DownloadManageActivity.class, intent).setup().get();
		waitFor(tipShows(manager));
		File epub = new File(Environment.getExternalStorageDirectory(), "GuDianShuCheng/Books/诗经.epub");
		assertArrayEquals(Host.server.bookFile(5), Files.readAllBytes(epub.toPath()));
	}

	@Test
	public void boughtBookDownloadsWithItsTradeNumber() throws Exception {
		// The server's data has book 8 bought by Host.DEVICE_ID, so the label turns to 下载 without
		// a purchase.
		BookDetailActivity activity = detail(8);
		waitFor(priceIs(activity, "下载"));
		price(activity).performClick();
		// The downloader for book 8 carries a trade number that ends with the book id and
		// DEVICE_ID.
		assertEquals("20130301120000_8_" + Host.DEVICE_ID, Global.getInstance(activity).downloaders.get(8).getOutTradeNo());
		waitFor(priceIs(activity, "阅读"));
		File epub = new File(Environment.getExternalStorageDirectory(), "GuDianShuCheng/Books/史记.epub");
		assertArrayEquals(Host.server.bookFile(8), Files.readAllBytes(epub.toPath()));
	}

	@Test
	public void unboughtPricedBookIsRefused() throws Exception {
		BookDetailActivity activity = detail(4);
		// As DownloadBookReceiver sends it once another book's purchase is known.
		activity.sendBroadcast(new Intent("android.intent.action.canDownloadBook"));
		waitFor(priceIs(activity, "下载"));
		price(activity).performClick();
		// Waits until the pool's worker threads are idle, so the refused request has finished
		// before the checks.
		final ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadPoolUtils.class, "pool");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0;
			}
		});
		assertEquals(0, new Dao(activity).getInfo(4).getCompleteSize());
		assertFalse(MyBooksDatabase.Instance().checkLibrary("中庸"));
		File epub = new File(Environment.getExternalStorageDirectory(), "GuDianShuCheng/Books/中庸.epub");
		// A file may be left at the book's path, but its bytes must not equal the book's.
		assertFalse(Arrays.equals(Host.server.bookFile(4), Files.readAllBytes(epub.toPath())));
	}
}
