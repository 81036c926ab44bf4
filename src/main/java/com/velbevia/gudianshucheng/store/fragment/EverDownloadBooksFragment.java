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
import com.velbevia.gudianshucheng.store.domain.DownloadInfo;
import com.velbevia.gudianshucheng.store.domain.EverDownloadBookInfo;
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

public class EverDownloadBooksFragment extends PageFragment<EverDownloadBookInfo> implements View.OnClickListener {

	private View progressBar;
	private TextView emptyView;
	private View errorView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Called so PageFragment inflates loadMoreView; the view it returns is discarded for this
		// layout, which ListFragment needs to hold a ListView with id android.R.id.list so
		// getListView works.
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.gdsc_bought_books_content, container, false);
		progressBar = view.findViewById(R.id.gdsc_pb_bought_books);
		emptyView = (TextView) view.findViewById(R.id.gdsc_tv_bought_books_empty);
		// The bought-books layout is reused, so only its empty-state text is replaced here.
		emptyView.setText(getResources().getString(R.string.gdsc_no_ever_download_books_tip));

		errorView = view.findViewById(R.id.gdsc_tv_fail_to_connect);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the super call, so PageFragment has already added the footer and scroll
		// listener before the first page (start index 0) is requested.
		getItems(0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Redrawing rows on every start re-runs the library and Dao checks in getView, so labels
		// and button texts reflect downloads changed while the fragment was stopped.
		BaseAdapter adapter = (BaseAdapter) getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Only download buttons get this fragment as listener, and getView tags each one with its
		// row position as an Integer.
		if (tag != null && tag instanceof Integer) {
			Button btn = (Button) v;
			String content = btn.getText().toString();
			String downloading = getResources().getString(R.string.gdsc_downloading);
			// The button text is the only state checked: "downloading" gives a toast and nothing
			// else. Any other text flips it and starts the download. getView later recomputes the
			// text from Dao when it rebinds the row.
			if (content.equals(downloading)) {
				UIUtil.showMessageText(getActivity(), downloading);
			} else {
				btn.setText(downloading);

				// The tag is the adapter position, which indexes itemList directly because the
				// adapter reads straight from that list.
				Integer position = (Integer) tag;
				Integer bookID = itemList.get(position).getBookID();
				String author = itemList.get(position).getAuthor();
				String title = itemList.get(position).getTitle();
				Integer fileSize = itemList.get(position).getFileSize();

				boolean isZip = itemList.get(position).isZip();

				String picPath = itemList.get(position).getPicPath();
				ToDownloadBookInfo toDownloadBookInfo = new ToDownloadBookInfo(bookID, fileSize, title, author, picPath,
						null, isZip);
				// The book is passed through Global, not the intent; the intent carries only the
				// boolean extra downloadBoughtBook.
				Global.setToDownloadBookInfo(toDownloadBookInfo);

				Intent intent = new Intent(getActivity(), DownloadManageActivity.class);
				intent.putExtra("downloadBoughtBook", true);
				startActivity(intent);
			}
		}
	}

	@Override
	public void getItems(final int startIndex) {
		final Map<String, String> parameterMap = new HashMap<String, String>();
		// The auth key ties the list to the logged-in user; udid, appid and version identify the
		// device and app build.
		parameterMap.put("udid", Global.getUdid());
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", Global.getVersionName());
		parameterMap.put("auth_key", Global.getAuthKey());
		// "per" carries the start index and "page" is always LOAD_QUANTITY.
		parameterMap.put("per", String.valueOf(startIndex));
		parameterMap.put("page", String.valueOf(ConstantGDSC.LOAD_QUANTITY));

		// Network I/O runs off the main thread. The result fields are assigned before the message
		// is sent, so the handler sees them when it runs.
		ThreadPoolUtils.execute(new Runnable() {
			@Override
			public void run() {
				// Message codes: SET_CONTENT is the first page, LOAD_MORE a further page,
				// CONNECT_ERROR any exception.
				// Every path assigns one of these before the finally block.
				int what = -1;

				try {
					String url = ConstantGDSC.GET_BOUGHT_BOOKLIST_URL_STR;
					JSONObject jObj = NetUtil.getJSONFromUrl(url, parameterMap);
					// A null response on the first page throws here and is reported as
					// CONNECT_ERROR. On later pages parse(null) yields a null moreItemList, which
					// loadMore ignores.
					if (startIndex == 0) {
						what = ConstantGDSC.SET_CONTENT;
						// total is what checkToRemoveFooter compares against the adapter count to
						// decide when the last page has arrived.
						total = jObj.getInt("total");
						// parse yields null on a non-zero status or bad JSON, which the handler
						// turns into the empty view.
						itemList = parse(jObj);
					} else {
						what = ConstantGDSC.LOAD_MORE;
						moreItemList = parse(jObj);
					}
				} catch (Exception e) {
					e.printStackTrace();
					what = ConstantGDSC.CONNECT_ERROR;
				} finally {
					// Sending from finally guarantees the handler runs for every outcome, so the
					// progress bar is always hidden.
					handler.obtainMessage(what).sendToTarget();
				}
			}
		});
	}

	/**
	 * A Handler built with no Looper binds to the thread constructing the fragment, so this UI
	 * work relies on that being the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case ConstantGDSC.SET_CONTENT:
				// Only null shows emptyView; an empty but non-null list still installs an adapter
				// with zero rows.
				if (itemList != null) {
					adapter = new EverDownloadBooksAdapter();
					setListAdapter(adapter);
				} else {
					emptyView.setVisibility(View.VISIBLE);
				}
				break;

			case ConstantGDSC.LOAD_MORE:
				loadMore();
				break;

			case ConstantGDSC.CONNECT_ERROR:
				// 失败了
				if (adapter != null) {
					getListView().removeFooterView(loadMoreView);
					UIUtil.showMessageText(getActivity(),
							getResources().getString(R.string.gdsc_fail_to_connect));
				} else {
					errorView.setVisibility(View.VISIBLE);
				}
				break;
			}
			// Checked after every message. For example, with total 25 and 25 rows loaded, the
			// footer is removed and no further pages are requested.
			checkToRemoveFooter();
		}
	};

	/**
	 * Returns one entry per element of "data" when status is 0. Otherwise it logs the description
	 * and returns null. A missing "status", "description" or "data" key throws JSONException and
	 * also yields null, even on status 0.
	 */
	private List<EverDownloadBookInfo> parse(JSONObject jObj) {
		if (jObj == null) {
			return null;
		}
		try {
			List<EverDownloadBookInfo> list = null;
			int status = jObj.getInt("status");
			String description = jObj.getString("description");
			if (status == 0) {
				JSONArray data = jObj.getJSONArray("data");
				list = new ArrayList<EverDownloadBookInfo>(data.length());
				for (int i = 0; i < data.length(); i++) {
					JSONObject obj = data.getJSONObject(i);
					EverDownloadBookInfo everDownloadBookInfo = JsonUtil.getEverDownloadBookInfo(obj);
					list.add(everDownloadBookInfo);

				}
			} else {
				Log.e(getClass().getSimpleName(), description);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads itemList live, so rows appended by loadMore appear after notifyDataSetChanged without
	 * rebuilding the adapter.
	 */
	class EverDownloadBooksAdapter extends BaseAdapter {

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
			ViewHolder viewHolder;
			// Rows are inflated once and recycled; the holder caches their child views in the
			// row's tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.gdsc_bought_book_list_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final EverDownloadBookInfo bookInfo = itemList.get(position);
			if (bookInfo != null) {
				final String picPath = bookInfo.getPicPath();
				// The tags come from picPath so the callback can find this row's views later. If
				// the row was recycled for another book, its tag has changed, findViewWithTag
				// returns null, and the late image is dropped.
				final String tag_iv = picPath + "iv";
				final String tag_pb = picPath + "pb";

				viewHolder.iv_pic.setTag(tag_iv);
				// The cover is reset to the default first so a recycled row does not keep showing
				// the previous book's picture.
				viewHolder.iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.gdsc_cover_default));
				viewHolder.pb_pic.setVisibility(View.VISIBLE);
				viewHolder.pb_pic.setTag(tag_pb);
				// A non-null return is used at once below; otherwise the callback fills in the
				// image when it arrives.
				Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(picPath,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								// The callback can fire after the fragment is detached; it then
								// skips touching the list.
								if (!isAdded()) {
									return;
								}
								ImageView iv = (ImageView) getListView().findViewWithTag(tag_iv);
								if (iv != null) {
									// A null image keeps the default cover, but the spinner is
									// still hidden.
									if (imageDrawable != null) {
										iv.setImageDrawable(imageDrawable);
									}

									ProgressBar pb = (ProgressBar) getListView().findViewWithTag(tag_pb);
									pb.setVisibility(View.INVISIBLE);
								}
							}
						});

				if (drawable != null) {
					viewHolder.iv_pic.setImageDrawable(drawable);
					viewHolder.pb_pic.setVisibility(View.INVISIBLE);
				}

				viewHolder.tv_title.setText(bookInfo.getTitle());
				viewHolder.tv_author.setText(bookInfo.getAuthor());
				viewHolder.tv_time.setVisibility(View.GONE);

				String title = bookInfo.getTitle();

				// A title already in the local library shows the downloaded label and hides the
				// button, so onClick cannot be triggered for it.
				if (MyBooksDatabase.Instance(getActivity()).checkLibrary(title)) {
					viewHolder.tv_downloaded.setVisibility(View.VISIBLE);
					viewHolder.tv_downloaded.setText(getResources().getString(R.string.gdsc_downloaded));
					viewHolder.btn_download.setVisibility(View.GONE);
				} else {
					viewHolder.btn_download.setVisibility(View.VISIBLE);
					// The position tag is refreshed on every bind because recycled buttons keep
					// the tag of their previous row.
					viewHolder.btn_download.setTag(Integer.valueOf(position));
					viewHolder.btn_download.setOnClickListener(null);
					viewHolder.btn_download.setOnClickListener(EverDownloadBooksFragment.this);
					// A Dao record for the book id shows "downloading", which onClick treats as
					// already started.
					Dao dao = new Dao(getActivity());
					DownloadInfo info = dao.getInfo(bookInfo.getBookID());
					if (info == null) {
						viewHolder.btn_download.setText(getResources().getString(R.string.gdsc_download));
					} else {
						viewHolder.btn_download.setText(getResources().getString(R.string.gdsc_downloading));
					}

					viewHolder.tv_downloaded.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Holds the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	static class ViewHolder {
		private ImageView iv_pic;
		private ProgressBar pb_pic;
		private TextView tv_title;
		private TextView tv_author;
		private TextView tv_time;
		private TextView tv_downloaded;
		private Button btn_download;

		public ViewHolder(View baseView) {
			iv_pic = (ImageView) baseView.findViewById(R.id.gdsc_iv_bought_book_pic);
			pb_pic = (ProgressBar) baseView.findViewById(R.id.gdsc_pb_bought_book_pic);
			tv_title = (TextView) baseView.findViewById(R.id.gdsc_tv_bought_book_title);
			tv_author = (TextView) baseView.findViewById(R.id.gdsc_tv_bought_book_author);
			tv_time = (TextView) baseView.findViewById(R.id.gdsc_tv_bought_book_time);
			tv_downloaded = (TextView) baseView.findViewById(R.id.gdsc_tv_bought_book_downloaded);
			btn_download = (Button) baseView.findViewById(R.id.gdsc_btn_bought_book_download);
		}
	}
}
