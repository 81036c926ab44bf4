/*
 * Each test sets the store up through Host.prepare, builds a StoreActivity or one of the search
 * activities, and polls with Host.waitFor until the views reflect the local server's replies.
 * Failures come from moving http.proxyPort: Host.serverDown, a loopback ServerSocket that never
 * answers, or an HttpServer that replies 500. The tests restore the saved port in finally blocks.
 * Tests that change the server's data or hold its monitor undo the change or release the monitor
 * before returning. startHolding queues AsyncTask work in a list, so a test decides when downloads
 * begin.
 */
package com.velbevia.gudianshucheng.store;

import static com.velbevia.gudianshucheng.store.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.activity.BookDetailActivity;
import com.velbevia.gudianshucheng.store.activity.PreferencesActivity;
import com.velbevia.gudianshucheng.store.activity.SearchableActivity;
import com.velbevia.gudianshucheng.store.activity.SearchSubmitActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;
import com.velbevia.gudianshucheng.store.domain.BookSubject;
import com.velbevia.gudianshucheng.store.domain.Link;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Browsing the store from StoreActivity against the server replacement: the four store tabs,
 * subjects over the tabs and the store search; then the paging footer, the error and empty views
 * and the tabs' "new" signs.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	/**
	 * Idling the main looper after the tab switch lets the tab's fragment attach before the test
	 * looks up its views. The tests use 0 for recommendation, 1 for new books, 2 for category and
	 * 3 for download charts.
	 */
	static StoreActivity start(int tab) {
		Host.prepare();
		StoreActivity a = Robolectric.buildActivity(StoreActivity.class).setup().get();
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String title(ListView lv, int position) {
		return ((JSONObject) lv.getItemAtPosition(position)).optString("book_title");
	}

	/**
	 * Depth-first search: each child's own tag is checked before its subtree, and the first match
	 * wins. Null means no descendant's tag is an instance of type.
	 */
	static View tagged(ViewGroup group, Class<?> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (type.isInstance(v.getTag())) {
				return v;
			}
			View inner = v instanceof ViewGroup ? tagged((ViewGroup) v, type) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each click's intent is read exactly
	 * once. The book extra is a JSON string whose book_id is returned.
	 */
	static int clickedBook(Activity a, ListView lv, int position) throws Exception {
		lv.performItemClick(null, position, position);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
		return new JSONObject(intent.getStringExtra("book")).getInt("book_id");
	}

	/**
	 * The tests tell a selected tab or dot from a normal one by the drawable resource the
	 * background was created from.
	 */
	static int background(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Scrolls the what's-new list to its end and lets the fling stop there. */
	static void scrollToFooter(StoreActivity a, ListView lv) {
		// Selecting the last position brings the footer into view. The fragment is then told
		// directly that scrolling stopped, which is where it checks for the next page.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		stopAtFooter(a, lv);
	}

	/** Stops scrolling at the what's-new list's footer again, as a second fling does. */
	static void stopAtFooter(StoreActivity a, ListView lv) {
		((AbsListView.OnScrollListener) a.getSupportFragmentManager().findFragmentByTag("新书"))
				.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Lets the main looper handle the replies that are still on their way. */
	static void settle() throws InterruptedException {
		// The fixed half-second wait is used before asserting that nothing more arrived, where
		// there is no condition for waitFor to poll.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	static View sign(StoreActivity a, String tab) {
		TabHost tabHost = (TabHost) a.findViewById(android.R.id.tabhost);
		// Tab specs are looked up by their tags, such as 新书 or 推荐, and the sign frame is taken
		// from the spec's indicator view.
		return shadowOf(shadowOf(tabHost).getSpecByTag(tab)).getIndicatorAsView().findViewById(R.id.gdsc_fl_sign_tab_item);
	}

	@Test
	public void recommendation() {
		StoreActivity a = start(0);
		ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_recommendation);
		// More than two children means the third row exists; that row is then built directly from
		// the adapter for its texts.
		waitFor(() -> lv.getAdapter() != null && lv.getChildCount() > 2);
		View row = lv.getAdapter().getView(2, null, lv);
		assertEquals("史记", text(row, R.id.gdsc_tv_recommendation_lv3_title));
		assertEquals("司马迁", text(row, R.id.gdsc_tv_recommendation_lv3_author));
		assertTrue(text(row, R.id.gdsc_tv_original_price).endsWith("¥8"));
		ViewPager vp = (ViewPager) a.findViewById(R.id.gdsc_vp_first_recommendation);
		// The default data has three banners, as sevenBannersTurnToTheSeventh adds four to reach
		// seven, so the fourth dot stays gone.
		assertEquals(View.GONE, lv.findViewWithTag("gdsc_dot3").getVisibility());
		View box = a.findViewById(R.id.gdsc_iv_second_recommendation_left);
		// The box is clicked only after its tag has become a BookSubject; the click replaces the
		// tab content with the subject screen.
		waitFor(() -> box.getTag() instanceof BookSubject);
		box.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) a.findViewById(R.id.gdsc_tv_subject_title);
		assertEquals("诸子百家", title.getText().toString());
		ListView subject = (ListView) a.findViewById(R.id.gdsc_lv_subject);
		waitFor(() -> subject.getAdapter() != null);
		assertEquals(6, subject.getCount());
		// The back button must remove the subject screen, so its title view no longer exists.
		a.findViewById(R.id.gdsc_ibtn_back).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(a.findViewById(R.id.gdsc_tv_subject_title));
		// The banner's page 2 contains a view tagged with a Link; clicking it starts ACTION_VIEW
		// with the link's address.
		vp.setCurrentItem(2);
		waitFor(() -> tagged(vp, Link.class) != null);
		tagged(vp, Link.class).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/gudian", view.getDataString());
		a.findViewById(R.id.gdsc_ibtn_setting_recommendation).performClick();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.gdsc_ibtn_search_recommendation).performClick();
		assertEquals(SearchSubmitActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bannerDotsFollowThePagesFromTheFirstShow() {
		StoreActivity a = start(0);
		ViewPager vp = (ViewPager) a.findViewById(R.id.gdsc_vp_first_recommendation);
		waitFor(() -> vp.getAdapter() != null);
		// No page change happens before this one, so the dot backgrounds must already follow the
		// pager from its first show.
		vp.setCurrentItem(1);
		assertEquals(R.drawable.gdsc_dot_normal, background(vp.getRootView().findViewWithTag("gdsc_dot0")));
		assertEquals(R.drawable.gdsc_dot_focused, background(vp.getRootView().findViewWithTag("gdsc_dot1")));
	}

	@Test
	public void sevenBannersTurnToTheSeventh() {
		// four more banners in the server's data: copies of the first
		List<Object> boxes = ReflectionHelpers.getField(ReflectionHelpers.getField(Host.server, "data"), "boxes");
		synchronized (Host.server) {
			boxes.addAll(0, Collections.nCopies(4, boxes.get(0)));
		}
		try {
			StoreActivity a = start(0);
			ViewPager vp = (ViewPager) a.findViewById(R.id.gdsc_vp_first_recommendation);
			waitFor(() -> vp.getAdapter() != null);
			// Moving past the seventh page must focus dot0 again: page 7 maps back to the first
			// banner.
			vp.setCurrentItem(6);
			vp.setCurrentItem(7);
			assertEquals(R.drawable.gdsc_dot_focused, background(vp.getRootView().findViewWithTag("gdsc_dot0")));
		} finally {
			synchronized (Host.server) {
				boxes.subList(0, 4).clear();
			}
		}
	}

	/** Starts the store with its recommendation download held in downloads until the test runs it. */
	static ActivityController<StoreActivity> startHolding(List<Runnable> downloads) {
		Host.prepare();
		// With downloads::add as the executor, each AsyncTask's Runnable is queued instead of run,
		// so setup finishes before any download starts.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		return Robolectric.buildActivity(StoreActivity.class).setup();
	}

	@Test
	public void leavingBeforeTheBoxPicturesArrive() {
		List<Runnable> downloads = new ArrayList<Runnable>();
		ActivityController<StoreActivity> c = startHolding(downloads);
		View box = c.get().findViewById(R.id.gdsc_iv_second_recommendation_left);
		// Running the queued tasks starts the recommendation download; its result still needs the
		// main looper to be delivered.
		downloads.forEach(Runnable::run);
		synchronized (Host.server) {
			// the recommendation shows; its pictures wait for the server
			shadowOf(Looper.getMainLooper()).idle();
			// The activity goes through pause, stop and destroy while the server's monitor is
			// held. The box still has to end up tagged with a BookSubject once the lock is
			// released.
			c.pause().stop().destroy();
		}
		waitFor(() -> box.getTag() instanceof BookSubject);
	}

	@Test
	public void boxPicturesThatFailKeepThePlaceholders() throws Exception {
		List<Runnable> downloads = new ArrayList<Runnable>();
		StoreActivity a = startHolding(downloads).get();
		View box = a.findViewById(R.id.gdsc_iv_second_recommendation_left);
		downloads.forEach(Runnable::run);
		// Inside Host.offline the box pictures are expected to fail. The box must still get its
		// BookSubject, and its progress bar must turn invisible.
		Host.offline(() -> {
			waitFor(() -> box.getTag() instanceof BookSubject);
			assertEquals(View.INVISIBLE, a.findViewById(R.id.gdsc_pb_second_recommendation_left).getVisibility());
		});
	}

	@Test
	public void whatIsNew() throws Exception {
		StoreActivity a = start(1);
		ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_what_is_new);
		// Eleven rows are ten books plus the paging footer, which getCount includes.
		waitFor(() -> lv.getCount() == 11);
		assertEquals("唐宋八大家文钞", title(lv, 0));
		View paid = a.findViewById(R.id.gdsc_tv_paid_new);
		View free = a.findViewById(R.id.gdsc_tv_free_new);
		// The paid line starts selected: left tab selected, right tab normal. Tapping free swaps
		// both backgrounds.
		assertEquals(R.drawable.tab_bg_left_s, background(paid));
		assertEquals(R.drawable.tab_bg_right_n, background(free));
		free.performClick();
		waitFor(() -> "四书合集".equals(title(lv, 0)));
		assertEquals(R.drawable.tab_bg_left_n, background(paid));
		assertEquals(R.drawable.tab_bg_right_s, background(free));
		assertEquals(21, clickedBook(a, lv, 1));
	}

	@Test
	public void category() throws Exception {
		StoreActivity a = start(2);
		ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_category);
		waitFor(() -> lv.getCount() == 4);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("经部", text(row, R.id.gdsc_tv_name_type_list_item));
		assertEquals("儒家经典及其注疏", text(row, R.id.gdsc_tv_description_type_list_item));
		lv.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("经部", ((TextView) a.findViewById(R.id.gdsc_tv_subject_title)).getText().toString());
		ListView books = (ListView) a.findViewById(R.id.gdsc_lv_subject);
		waitFor(() -> books.getAdapter() != null);
		// The 经部 subject lists eight books with no paging footer.
		assertEquals(8, books.getCount());
		assertEquals(0, books.getFooterViewsCount());
		assertEquals(24, clickedBook(a, books, 0));
	}

	@Test
	public void downloadCharts() throws Exception {
		StoreActivity a = start(3);
		ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_download_charts);
		// The paid chart has 14 rows and the free chart 11. Each row title is prefixed with its
		// 1-based rank and a period.
		waitFor(() -> lv.getCount() == 14);
		for (int i = 0; i < 3; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals((i + 1) + ". " + title(lv, i), text(row, R.id.gdsc_tv_recommendation_lv3_title));
		}
		a.findViewById(R.id.gdsc_tv_free_charts).performClick();
		waitFor(() -> lv.getCount() == 11);
		assertEquals("0", ((JSONObject) lv.getItemAtPosition(0)).getString("book_price_android"));
		assertEquals("1. " + title(lv, 0), text(lv.getAdapter().getView(0, null, lv), R.id.gdsc_tv_recommendation_lv3_title));
	}

	@Test
	public void storeSearch() throws Exception {
		StoreActivity store = start(0);
		store.findViewById(R.id.gdsc_ibtn_search_recommendation).performClick();
		SearchSubmitActivity a = Robolectric.buildActivity(SearchSubmitActivity.class,
				shadowOf(store).getNextStartedActivity()).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gdsc_gv_item_search_submit);
		waitFor(() -> grid.getAdapter() != null);
		// Clicking a keyword cell passes that keyword as searchKeyword. The search button with an
		// empty field starts nothing.
		String keyword = (String) grid.getItemAtPosition(0);
		grid.performItemClick(null, 0, 0);
		assertEquals(keyword, shadowOf(a).getNextStartedActivity().getStringExtra("searchKeyword"));
		a.findViewById(R.id.gdsc_ibtn_search_store).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		((EditText) a.findViewById(R.id.gdsc_et_search_store)).setText("孙子");
		a.findViewById(R.id.gdsc_ibtn_search_store).performClick();
		Intent typed = shadowOf(a).getNextStartedActivity();
		SearchableActivity result = Robolectric.buildActivity(SearchableActivity.class, typed).setup().get();
		ListView lv = (ListView) result.findViewById(R.id.gdsc_lv_search_result);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(1, lv.getCount());
		assertEquals(16, clickedBook(result, lv, 0));
	}

	@Test
	public void footerLoadsTheNextPageAndGoesOnceAllBooksShow() {
		// 14 paid books: ten and the footer, then the last four; 11 free books: ten, then one
		StoreActivity a = start(1);
		ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_what_is_new);
		waitFor(() -> lv.getCount() == 11);
		assertEquals(1, lv.getFooterViewsCount());
		scrollToFooter(a, lv);
		// The second page brings the last four paid books. Row 11 is the first of them, and the
		// footer is removed once all 14 show.
		waitFor(() -> lv.getCount() == 14);
		assertEquals("尚书", title(lv, 11));
		assertEquals(0, lv.getFooterViewsCount());
		a.findViewById(R.id.gdsc_tv_free_new).performClick();
		waitFor(() -> lv.getCount() == 11);
		assertEquals(1, lv.getFooterViewsCount());
		// For the free line, ten books plus footer become eleven books with no footer, so the
		// count stays 11.
		scrollToFooter(a, lv);
		waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(11, lv.getCount());
	}

	@Test
	public void aPageIsRequestedOnceAndShownOnlyInItsOwnTab() throws Exception {
		StoreActivity a = start(1);
		ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_what_is_new);
		waitFor(() -> lv.getCount() == 11);
		scrollToFooter(a, lv);
		// A second stop at the footer must not request the page again, so the count settles at 14.
		stopAtFooter(a, lv);
		waitFor(() -> lv.getFooterViewsCount() == 0);
		settle();
		assertEquals(14, lv.getCount());
		// the free line's next page is held until the paid line shows again, then fails
		a.findViewById(R.id.gdsc_tv_free_new).performClick();
		waitFor(() -> "四书合集".equals(title(lv, 0)));
		String port = System.getProperty("http.proxyPort");
		// Requests go to this loopback socket while http.proxyPort points at it; it accepts
		// connections but never answers. Connections whose first line is not a POST are closed, so
		// the loop stops at the page request. accept gives up after ten seconds.
		try (ServerSocket hold = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			hold.setSoTimeout(10000);
			System.setProperty("http.proxyPort", String.valueOf(hold.getLocalPort()));
			scrollToFooter(a, lv);
			Socket held = hold.accept();
			while (!new BufferedReader(new InputStreamReader(held.getInputStream())).readLine().startsWith("POST")) {
				held.close(); // a cover
				held = hold.accept();
			}
			System.setProperty("http.proxyPort", port);
			// The paid line is shown again while the free page is still pending. Closing the held
			// socket then fails that request, and the paid list must keep its first page and
			// footer.
			a.findViewById(R.id.gdsc_tv_paid_new).performClick();
			waitFor(() -> "唐宋八大家文钞".equals(title(lv, 0)));
			held.close();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		settle();
		assertEquals(11, lv.getCount());
		assertEquals(1, lv.getFooterViewsCount());
	}

	@Test
	public void serverDownShowsErrorViews() throws Exception {
		// Host.serverDown returns the earlier proxy port; the finally block restores it.
		String port = Host.serverDown();
		try {
			StoreActivity a = start(0);
			waitFor(() -> shown(a, R.id.gdsc_tv_recommendation_error));
			// Index 0 is unused because the recommendation error was checked before the loop.
			int[] errors = { 0, R.id.gdsc_tv_what_is_new_error, R.id.gdsc_tv_category_error, R.id.gdsc_tv_download_charts_error };
			for (int tab = 1; tab < 4; tab++) {
				((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
				int id = errors[tab];
				waitFor(() -> shown(a, id));
			}
			// a drag on the lists without books
			stopAtFooter(a, (ListView) a.findViewById(R.id.gdsc_lv_what_is_new));
			// Opening the 経部 subject with the server down must show the fail-to-connect view. The
			// subject fragment is then sent an idle scroll with a null list.
			a.onTypeItemClick("经部");
			waitFor(() -> shown(a, R.id.gdsc_tv_fail_to_connect));
			((AbsListView.OnScrollListener) a.getSupportFragmentManager().findFragmentById(R.id.realtabcontent))
					.onScrollStateChanged(null, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void theNextLoadAfterAFailureShowsItsBooksAndAFailedTabSwitchHidesTheOldOnes() throws Exception {
		String port = Host.serverDown();
		try {
			StoreActivity a = start(1);
			ListView lv = (ListView) a.findViewById(R.id.gdsc_lv_what_is_new);
			waitFor(() -> shown(a, R.id.gdsc_tv_what_is_new_error));
			// The port is restored before the free line is requested, so that load succeeds and
			// the error view hides.
			System.setProperty("http.proxyPort", port);
			a.findViewById(R.id.gdsc_tv_free_new).performClick();
			waitFor(() -> lv.getCount() == 11);
			assertFalse(shown(a, R.id.gdsc_tv_what_is_new_error));
			// When the next line switch fails, the spinner must end and the earlier books must be
			// cleared, leaving zero rows.
			Host.serverDown();
			a.findViewById(R.id.gdsc_tv_paid_new).performClick();
			waitFor(() -> shown(a, R.id.gdsc_tv_what_is_new_error));
			assertFalse(shown(a, R.id.gdsc_pb_what_is_new));
			assertEquals(0, lv.getCount());

			((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(3);
			waitFor(() -> shown(a, R.id.gdsc_tv_download_charts_error));
			System.setProperty("http.proxyPort", port);
			a.findViewById(R.id.gdsc_tv_free_charts).performClick();
			waitFor(() -> ((ListView) a.findViewById(R.id.gdsc_lv_download_charts)).getCount() == 11);
			assertTrue(shown(a, R.id.gdsc_lv_download_charts));
			assertFalse(shown(a, R.id.gdsc_tv_download_charts_error));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void failedRequestsEndTheSpinnersOfTheStoreSearch() throws Exception {
		// first no server on the port, then one that answers every request with 500
		String port = Host.serverDown();
		// Bound to an ephemeral loopback port. It reads each request body and replies 500 with no
		// body, since a length of -1 means none.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		broken.start();
		try {
			// The first pass runs with no server on the port. At its end the proxy port is pointed
			// at the 500 server for the second pass.
			for (int i = 0; i < 2; i++) {
				Host.prepare();
				SearchSubmitActivity submit = Robolectric.buildActivity(SearchSubmitActivity.class).setup().get();
				waitFor(() -> !shown(submit, R.id.gdsc_pb_item_search_submit));
				// In both passes the keyword spinner must end with the fail-to-connect toast.
				assertEquals(submit.getString(R.string.gdsc_fail_to_connect), ShadowToast.getTextOfLatestToast());
				Intent intent = new Intent().putExtra("searchKeyword", "孙子");
				SearchableActivity result = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
				waitFor(() -> shown(result, R.id.gdsc_tv_no_search_result));
				assertFalse(shown(result, R.id.gdsc_pb_search));
				System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
			}
			// the store's lists take an error answer as a failure too
			StoreActivity a = start(1);
			waitFor(() -> shown(a, R.id.gdsc_tv_what_is_new_error));
			((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(3);
			waitFor(() -> shown(a, R.id.gdsc_tv_download_charts_error));
		} finally {
			broken.stop(0);
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void searchWithoutMatchShowsNoResultView() {
		Host.prepare();
		// No book in the server data matches this keyword, so the no-result view must show.
		Intent intent = new Intent().putExtra("searchKeyword", "红楼梦");
		SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
		waitFor(() -> shown(a, R.id.gdsc_tv_no_search_result));
	}

	@Test
	public void newSignsHideOnShowingTheirTabAndCountOnlyNewerBooks() {
		// the first start: all 25 books are newer than the stored ids (none)
		StoreActivity a = start(0);
		View newSign = sign(a, "新书");
		waitFor(() -> newSign.getVisibility() == View.VISIBLE);
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, newSign.getVisibility());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		// Showing the new-books tab stores 25, the highest book id, for both the new and favorite
		// lines.
		waitFor(() -> sp.getInt("newMaxBookId", 0) == 25 && sp.getInt("favoriteMaxBookId", 0) == 25);

		// the next start, on the category tab, with one box book newer than the stored id
		sp.edit().putInt("favoriteMaxBookId", 24).commit();
		ActivityController<StoreActivity> next = Robolectric.buildActivity(StoreActivity.class).create();
		TabHost tabHost = (TabHost) next.get().findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(2);
		next.start().postCreate(null).resume().visible();
		View favoriteSign = sign(next.get(), "推荐");
		waitFor(() -> favoriteSign.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, sign(next.get(), "新书").getVisibility());
		tabHost.setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Showing the recommendation tab hides its sign.
		assertEquals(View.GONE, favoriteSign.getVisibility());
		// a count that arrives while its tab shows leaves the sign hidden
		next.get().handler.obtainMessage(5).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, favoriteSign.getVisibility());
	}
}
