/*
 * Robolectric tests of the book detail screen. One test checks the fields and cover shown for book
 * 1, then follows the third related-book cover to a second detail screen. The other two check the
 * price button's text as a book goes from free or paid through downloading to readable. Detail
 * screens are opened from a StoreActivity through DownloadTest's helpers. The download steps run
 * while the test holds Host.server's monitor, so a started download is still in progress when the
 * next screen opens.
 */
package com.velbevia.gudianshucheng.store;

import static com.velbevia.gudianshucheng.store.DownloadTest.open;
import static com.velbevia.gudianshucheng.store.DownloadTest.price;
import static com.velbevia.gudianshucheng.store.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.activity.BookDetailActivity;
import com.velbevia.gudianshucheng.store.activity.StoreActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

	static String text(BookDetailActivity activity, int id) {
		// Removes every ideographic space (U+3000) from the view's text, so assertions do not
		// depend on full-width padding.
		return ((TextView) activity.findViewById(id)).getText().toString().replace("　", "");
	}

	@Test
	public void detailShowsTheBookAndOpensARelatedOne() throws Exception {
		final BookDetailActivity activity = DownloadTest.detail(1);
		assertEquals("论语", text(activity, R.id.gdsc_tv_book_detail_title));
		assertEquals("孔子弟子", text(activity, R.id.gdsc_tv_book_detail_author));
		assertEquals("2012-09-01", text(activity, R.id.gdsc_tv_book_detail_updated_date_value));
		assertEquals("20.22 KB", text(activity, R.id.gdsc_tv_book_detail_file_size_value));
		assertEquals("记录孔子及其弟子言行的语录体著作，儒家最重要的经典之一。", text(activity, R.id.gdsc_tv_book_detail_description));
		final int[] covers = { R.id.gdsc_iv_book_detail_recommendation_book_cover_1,
				R.id.gdsc_iv_book_detail_recommendation_book_cover_2, R.id.gdsc_iv_book_detail_recommendation_book_cover_3 };
		// The cover and the related book JSON are read only after the cover's progress bar is no
		// longer visible and all three recommendation covers carry a tag.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				boolean loaded = activity.findViewById(R.id.gdsc_pb_book_detail_cover).getVisibility() != View.VISIBLE;
				for (int id : covers) {
					loaded &= activity.findViewById(id).getTag() != null;
				}
				return loaded;
			}
		});
		assertNotNull(((ImageView) activity.findViewById(R.id.gdsc_iv_book_detail_cover)).getDrawable());
		// The tag of the third recommendation is the related book's JSON; its book_title must
		// equal the title on the detail screen built from the intent the click starts.
		JSONObject related = (JSONObject) activity.findViewById(covers[2]).getTag();
		activity.findViewById(covers[2]).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		BookDetailActivity other = Robolectric.buildActivity(BookDetailActivity.class, next).setup().get();
		assertEquals(related.getString("book_title"), text(other, R.id.gdsc_tv_book_detail_title));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void priceStates() throws Exception {
		Host.prepare();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		// The ids and the price texts expected under the zh-rCN qualifier are paired index by
		// index.
		int[] ids = { 1, 4, 6, 9 };
		String[] prices = { "免费", "¥3", "限时免费", "¥4" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(prices[i], text(open(store, DownloadTest.book(ids[i])), R.id.gdsc_tv_book_detail_price));
		}
		JSONObject book = DownloadTest.book(1);
		BookDetailActivity first = open(store, book);
		// The click, the reopen and the second click all happen inside the lock, so the reopened
		// screen still sees the first download running and shows 正在下载, and the second click only
		// raises that toast.
		synchronized (Host.server) {
			price(first).performClick();
			BookDetailActivity again = open(store, book);
			assertEquals("正在下载", text(again, R.id.gdsc_tv_book_detail_price));
			price(again).performClick();
			assertEquals("正在下载", ShadowToast.getTextOfLatestToast());
		}
		waitFor(DownloadTest.priceIs(first, "阅读"));
		assertEquals("阅读", text(open(store, book), R.id.gdsc_tv_book_detail_price));
	}

	@Test
	public void compilationOpenedWhileDownloadingTapsAsItsFirstDetail() throws Exception {
		Host.prepare();
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		JSONObject book = DownloadTest.book(24);
		BookDetailActivity again;
		synchronized (Host.server) {
			price(open(store, book)).performClick();
			again = open(store, book);
		}
		// Once the download started before the lock was released ends, a tap on the second screen
		// must start it again, showing 正在下载 and then 已下载.
		waitFor(DownloadTest.priceIs(again, "已下载"));
		price(again).performClick();
		assertEquals("正在下载", text(again, R.id.gdsc_tv_book_detail_price));
		waitFor(DownloadTest.priceIs(again, "已下载"));
	}
}
