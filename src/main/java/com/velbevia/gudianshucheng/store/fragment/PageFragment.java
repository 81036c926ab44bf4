/*
 * Base list fragment that adds paging. Subclasses implement getItems and fill itemList,
 * moreItemList and total. This class adds a load-more footer, tracks the last visible row, and
 * asks for the next page when scrolling stops on the footer. loadMoreView is inflated in
 * onCreateView and must exist before onActivityCreated adds it to the list.
 */
package com.velbevia.gudianshucheng.store.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.velbevia.gudianshucheng.store.R;

import java.util.List;

/**
 * 分页加载的列表Fragment，滚动到底部时加载下一页
 */
public abstract class PageFragment<ContentItem> extends ListFragment implements AbsListView.OnScrollListener {

	protected View loadMoreView;

	private int visibleLastIndex = 0; // 最后可见项的索引
	private int visibleItemCount; // 当前窗口可见项总数

	protected BaseAdapter adapter;
	protected List<ContentItem> itemList;
	protected List<ContentItem> moreItemList;
	protected int total = -1; // total < 0 说明没试图开始加载数据
	private int loadMoreItemIndex = -1;

	public abstract void getItems(int startIndex);

	/**
	 * Appends the fetched page and restores the scroll position: visibleLastIndex -
	 * visibleItemCount + 1 is the first visible row. For example, last 17 with 8 visible gives
	 * selection 10.
	 */
	protected void loadMore() {
		if (moreItemList != null) {
			itemList.addAll(moreItemList);
			adapter.notifyDataSetChanged();
			try {
				getListView().setSelection(visibleLastIndex - visibleItemCount + 1);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	protected void checkToRemoveFooter() {
		if (adapter != null) {
			// Uses exact equality, so the footer stays until the loaded count matches total
			// exactly.
			if (adapter.getCount() == total) {
				getListView().removeFooterView(loadMoreView);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().addFooterView(loadMoreView);
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 当前可见的最后一项
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits right after the last item, so its index equals the adapter count. With
		// 20 rows, stopping with index 20 as the last visible row calls getItems(20).
		loadMoreItemIndex = adapter.getCount();
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == loadMoreItemIndex) {
			getItems(loadMoreItemIndex);
		}
	}

}
