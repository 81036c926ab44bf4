/*
 * Checks a freshly started StoreActivity. Each of the five tab tags 推荐, 新书, 分类, 排行 and 书架 has an
 * indicator whose text equals the tag, and the first tab, index 0, is current. Host.prepare() runs
 * first, as in the other store tests.
 */
package com.velbevia.gudianshucheng.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.activity.StoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

	@Test
	public void startShowsFiveTabs() {
		Host.prepare();
		StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
		FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
		for (String label : new String[] { "推荐", "新书", "分类", "排行", "书架" }) {
			TextView tv = (TextView) shadowOf(shadowOf(tabHost).getSpecByTag(label)).getIndicatorAsView()
					.findViewById(R.id.gdsc_tv_tab_item);
			assertEquals(label, tv.getText().toString());
		}
		assertEquals(0, tabHost.getCurrentTab());
	}
}
