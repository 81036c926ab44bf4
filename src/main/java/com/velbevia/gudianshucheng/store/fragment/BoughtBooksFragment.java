package com.velbevia.gudianshucheng.store.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.DownloadManageActivity;
import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.domain.BoughtBookInfo;
import com.velbevia.gudianshucheng.store.domain.DownloadInfo;
import com.velbevia.gudianshucheng.store.domain.ToDownloadBookInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.AsyncImageLoader;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.JsonUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.geometerplus.android.util.UIUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FileName: BoughtBooksFragment.java
 */
public class BoughtBooksFragment extends PageFragment<BoughtBookInfo> implements View.OnClickListener {

	/**
	 * Handler hides progressBar on every message. emptyView appears only when the first page
	 * parses to null, and errorView only when a request fails before any adapter exists.
	 */
	private View progressBar;
	private View emptyView;
	private View errorView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view returned by the base class is not used; the inflated layout below is returned
		// instead.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.gdsc_bought_books_content,
				container, false);

		progressBar = view.findViewById(R.id.gdsc_pb_bought_books);
		emptyView = view.findViewById(R.id.gdsc_tv_bought_books_empty);
		errorView = view.findViewById(R.id.gdsc_tv_fail_to_connect);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Start index 0 marks the first-page request, the only one that sets total and replaces
		// itemList.
		getItems(0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rows read the library and download records each time they are drawn, and these may
		// change while the fragment is stopped, so the list is redrawn on every start.
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void getItems(final int startIndex) {
		final Map<String, String> parameterMap = new HashMap<String, String>();
		String udid = Global.getUdid();
		parameterMap.put("udid", udid);
		// The start index is sent as "per" and the fixed count LOAD_QUANTITY as "page".
		parameterMap.put("per", String.valueOf(startIndex));
		parameterMap.put("page", String.valueOf(ConstantGDSC.LOAD_QUANTITY));

		ThreadPoolUtils.execute(new Runnable() {

			@Override
			public void run() {
				// Message codes: SET_CONTENT is the first page, LOAD_MORE a further page, and
				// CONNECT_ERROR any exception. The finally block always posts one of these, so the
				// spinner is always hidden.
				int what = -1;

				try {
					String url = ConstantGDSC.BOUGHT_BOOKS_URL_STR;
					JSONObject jObj = NetUtil.getJSONFromUrl(url,
							parameterMap);
					if (startIndex == 0) { // 第一次进入加载
						what = ConstantGDSC.SET_CONTENT;
						// A null response throws here on the first page and becomes
						// CONNECT_ERROR. On later pages, parse(null) returns null instead.
						total = jObj.getInt("total");
						// itemList becomes null on a non-zero status or malformed data, which the
						// handler turns into the empty view.
						itemList = parse(jObj);
					} else {
						what = ConstantGDSC.LOAD_MORE;
						moreItemList = parse(jObj);
					}
				} catch (Exception e) {
					e.printStackTrace();
					what = ConstantGDSC.CONNECT_ERROR;
				} finally {
					// The handler was created with the fragment, so the view changes it makes run
					// on that thread rather than this pool thread.
					handler.obtainMessage(what).sendToTarget();
				}
			}
		});
	}

	/**
	 * Returns null for a null object, a non-zero status (after logging the description) or any
	 * JSONException. Otherwise it returns one BoughtBookInfo per element of "data", in order.
	 * "description" is read before the switch, so if it is absent even a status-0 reply yields
	 * null.
	 */
	private List<BoughtBookInfo> parse(JSONObject jObj) {
		List<BoughtBookInfo> list = null;
		if (jObj == null) {
			return null;
		}

		Log.d(getClass().getSimpleName(), "BoughtBooks=" + jObj.toString());

		try {
			int status = jObj.getInt("status");
			String jsonDescription = jObj.getString("description");
			switch (status) {
			case 0:
				JSONArray books = jObj.getJSONArray("data");
				list = new ArrayList<BoughtBookInfo>(books.length());
				for (int i = 0; i < books.length(); i++) {
					JSONObject book = books.getJSONObject(i);
					BoughtBookInfo boughtBookInfo = JsonUtil
							.getBoughtBookInfo(book);
					list.add(boughtBookInfo);
				}
				break;
			default:
				Log.e(getClass().getSimpleName(), jsonDescription);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	/**
	 * The spinner is hidden before the switch so that it disappears on success, an empty result
	 * and an error alike.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case ConstantGDSC.SET_CONTENT:
				// Only a null list shows the empty view; an empty but non-null list still installs
				// an adapter with zero rows.
				if (itemList != null) {
					adapter = new BoughtBooksAdapter();
					setListAdapter(adapter);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				break;
			case ConstantGDSC.LOAD_MORE:
				loadMore();
				break;
			case ConstantGDSC.CONNECT_ERROR:
				// A non-null adapter means the first page is already on screen, so the failure
				// came from a later page: the footer is dropped and a toast is shown instead of
				// the full-page error.
				if (adapter != null) {
					getListView().removeFooterView(loadMoreView);
					UIUtil.showMessageText(
							getActivity(),
							getResources().getString(
									R.string.gdsc_fail_to_connect));
				} else {
					errorView.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}

			checkToRemoveFooter(); // 检查是否需要移除Footer

		}
	};

	/**
	 * Only download buttons reach the main branch, because getView tags them with their Integer
	 * row position. A button already showing the "downloading" text only repeats that text as a
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null) {
			if (tag instanceof Integer) {
				Button btn = (Button) v;
				String content = btn.getText().toString();
				String downloading = getResources().getString(
						R.string.gdsc_downloading);
				if (content.equals(downloading)) {
					UIUtil.showMessageText(getActivity(), downloading);
				} else {
					// Changing the text first sends a second tap on the same button to the toast
					// branch above.
					btn.setText(downloading);
					Integer position = (Integer) tag;
					Log.d(getClass().getSimpleName(), "position=" + position);
					String buyTime = itemList.get(position).getBuyTime();
					Integer bookID = itemList.get(position).getBookID();
					String udid = Global.getUdid();
					// The trade number joins buyTime, bookID and udid with underscores; buyTime B,
					// book 42 and udid U give "B_42_U".
					String outTradeNo = buyTime + "_" + bookID + "_" + udid;
					String author = itemList.get(position).getAuthor();
					String title = itemList.get(position).getTitle();
					Integer fileSize = itemList.get(position).getFileSize();
					boolean isZip = itemList.get(position).isZip();
					String coverUrl = itemList.get(position).getPicPath();
					ToDownloadBookInfo info = new ToDownloadBookInfo(bookID,
							fileSize, title, author, coverUrl, outTradeNo, isZip);
					// The book is handed over through Global rather than as intent extras; the
					// boolean extra only tells the activity to take it from there.
					Global.setToDownloadBookInfo(info);
					Intent intent = new Intent(getActivity(),
							DownloadManageActivity.class);
					intent.putExtra("downloadBoughtBook", true);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Reads the first eight characters as yyyyMMdd, so "12345678xyz" gives "购买于  1234-56-78". A
	 * shorter string throws StringIndexOutOfBoundsException, and null throws NullPointerException.
	 */
	private String getReadableBuyTime(String buyTime) {
		String year = buyTime.substring(0, 4);
		String month = buyTime.substring(4, 6);
		String day = buyTime.substring(6, 8);
		StringBuilder builder = new StringBuilder();
		builder.append("购买于").append("  ").append(year).append("-")
				.append(month).append("-").append(day);
		return builder.toString();
	}

	/**
	 * Reads the fragment's itemList on every call, so the rows follow whatever that list holds
	 * when the adapter is notified.
	 */
	class BoughtBooksAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row layout is inflated only when there is no recycled view; its children are
			// looked up once and kept in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.gdsc_bought_book_list_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BoughtBookInfo bookInfo = itemList.get(position);
			if (bookInfo != null) {

				// 封面图片
				final String picPath = bookInfo.getPicPath();
				// The tags are derived from the cover URL, so the late callback finds the views
				// only while they still show this book. A recycled row that has been retagged for
				// another book gets no stale image.
				final String tag_iv = picPath + "iv";
				final String tag_pb = picPath + "pb";
				holder.iv_pic.setTag(tag_iv);
				// The default cover is set first because a recycled row may still show the
				// previous book's cover.
				holder.iv_pic.setImageDrawable(
						getResources().getDrawable(R.drawable.gdsc_cover_default));
				holder.pb_pic.setVisibility(View.VISIBLE);
				holder.pb_pic.setTag(tag_pb);
				Drawable coverDrawable = AsyncImageLoader.getInstance()
						.loadDrawable(picPath, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								try {
									ImageView imageViewByTag = (ImageView) getListView()
											.findViewWithTag(tag_iv);
									if (imageViewByTag != null) {
										if (imageDrawable != null) {
											imageViewByTag
													.setImageDrawable(imageDrawable);
										}
										ProgressBar progressBarPic = (ProgressBar) getListView()
												.findViewWithTag(tag_pb);
										progressBarPic
												.setVisibility(View.INVISIBLE);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
				// A drawable returned right away is used at once; otherwise the callback above
				// applies it when loading finishes.
				if (coverDrawable != null) {
					holder.iv_pic.setImageDrawable(coverDrawable);
					holder.pb_pic.setVisibility(View.INVISIBLE);
				}

				// 标题
				holder.tv_title.setText(bookInfo.getTitle());
				// 作者
				holder.tv_author.setText(bookInfo.getAuthor());
				// 购买时间
				holder.tv_time.setText(
						getReadableBuyTime(bookInfo.getBuyTime()));
				// 下载按钮
				if (MyBooksDatabase.Instance(getActivity()).checkLibrary(
						bookInfo.getTitle())) {
					holder.tv_downloaded.setVisibility(View.VISIBLE);
					holder.tv_downloaded.setText(
							getResources().getString(R.string.gdsc_downloaded));
					holder.btn_download.setVisibility(View.GONE);
				} else {
					holder.btn_download.setVisibility(View.VISIBLE);
					// onClick reads this position tag to find the book. Clearing the listener
					// before setting it again replaces the one from the row's previous use.
					holder.btn_download.setTag(position);
					holder.btn_download.setOnClickListener(null);
					holder.btn_download.setOnClickListener(
							BoughtBooksFragment.this);
					Dao dao = new Dao(getActivity());
					DownloadInfo info = dao.getInfo(bookInfo.getBookID());
					// An existing download record for this bookID shows the "downloading" text,
					// which onClick treats as a download already in progress.
					if (info == null) {
						holder.btn_download.setText(
								getResources().getString(R.string.gdsc_download));
					} else {
						holder.btn_download
								.setText(
										getResources().getString(
												R.string.gdsc_downloading));
					}
					holder.tv_downloaded.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the seven child views of one row so getView does not search the layout again when the
	 * row is reused.
	 */
	static class ViewHolder {
		private ImageView iv_pic;
		private ProgressBar pb_pic;
		private TextView tv_title;
		private TextView tv_author;
		private TextView tv_time;
		private Button btn_download;
		private TextView tv_downloaded;

		public ViewHolder(View baseView) {
			this.iv_pic = (ImageView) baseView
					.findViewById(R.id.gdsc_iv_bought_book_pic);
			this.pb_pic = (ProgressBar) baseView
					.findViewById(R.id.gdsc_pb_bought_book_pic);
			this.tv_title = (TextView) baseView
					.findViewById(R.id.gdsc_tv_bought_book_title);
			this.tv_author = (TextView) baseView
					.findViewById(R.id.gdsc_tv_bought_book_author);
			this.tv_time = (TextView) baseView
					.findViewById(R.id.gdsc_tv_bought_book_time);
			this.tv_downloaded = (TextView) baseView
					.findViewById(R.id.gdsc_tv_bought_book_downloaded);
			this.btn_download = (Button) baseView
					.findViewById(R.id.gdsc_btn_bought_book_download);
		}
	}

}
