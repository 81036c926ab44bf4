/*
 * Lists the stored download records and lets the user pause, resume or cancel each book. A
 * background task reads the records from Dao, and the adapter builds one row per record, reusing
 * the Downloader and ProgressBar kept per book ID in Global's downloaders and progressBars maps
 * and creating them when absent. Pause and resume go to both the Downloader and the
 * DownloadBookService, which is bound in onStart and unbound in onStop. Indicator-update
 * broadcasts reload the list, and progress-dialog broadcasts show or hide a resolving dialog for
 * as long as the activity exists.
 */
package com.velbevia.gudianshucheng.store.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.domain.DownloadInfo;
import com.velbevia.gudianshucheng.store.domain.ToDownloadBookInfo;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.service.DownloadBookService;
import com.velbevia.gudianshucheng.store.util.Downloader;
import com.velbevia.gudianshucheng.store.util.FileUtil;

import java.util.List;

import org.geometerplus.zlibrary.core.resources.ZLResource;

public class DownloadManageActivity extends Activity {

	private static final String TAG = "DownloadManageActivity";
	private ListView listView;
	private Dao dao;
	/**
	 * Written by GetDownloadBookInfoTask on its worker thread; the adapter keeps its own reference
	 * to the list it was built with.
	 */
	private List<DownloadInfo> infoList;
	private IntentFilter updateFilter;
	private UpdateReceiver updateReceiver;
	/**
	 * Set only when the service connection arrives, and controlDownload calls it, so it is null
	 * before the first connection.
	 */
	public DownloadBookService downloadBookService;
	private boolean mBound = false;
	private TextView tv_tip;
	/**
	 * Download to start once the service is bound; set in onCreate only when the activity is
	 * opened for a bought book.
	 */
	private Downloader downloader;
	private IntentFilter compilationFilter;
	/**
	 * At most one resolving dialog exists: ResolvingReceiver creates it only when this is null and
	 * sets it to null after dismissing.
	 */
	private ProgressDialog progressDialog;
	private ResolvingReceiver resolvingReceiver;
	private ServiceConnection downloadBookConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadBookService.DownloadBookBinder binder = (DownloadBookService.DownloadBookBinder) service;
			downloadBookService = binder.getService();
			mBound = true;

			// downloader is set only when started with downloadBoughtBook. The service is bound in
			// onStart and unbound in onStop, so it is cleared once download() has run: a reconnect
			// must not start a download that the user paused.
			if (downloader != null) {
				downloader.download();
				downloader = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateFilter = new IntentFilter(
				"android.intent.action.updateDownloadBookIndicator");
		compilationFilter = new IntentFilter("android.intent.action.updateProgressDialog");
		setContentView(R.layout.gdsc_download_manage);
		listView = (ListView) findViewById(R.id.gdsc_lv_download_manage);
		tv_tip = (TextView) findViewById(R.id.gdsc_tv_download_tip);

		Global.getInstance(this).registerShowProgressReceiver();
		
		// When opened to download a bought book, the book comes from Global.getToDownloadBookInfo;
		// an existing Downloader for its ID is reused so its state carries over, otherwise a new
		// one is created and stored under that ID.
		boolean downloadBoughtBook = getIntent().getBooleanExtra(
				"downloadBoughtBook", false);
		if (downloadBoughtBook) {
			ToDownloadBookInfo toDownloadBookInfo = Global
					.getToDownloadBookInfo();
			downloader = Global.getInstance(this).downloaders.get(toDownloadBookInfo.getBookID());
			if(downloader == null){
				downloader = new Downloader(
						toDownloadBookInfo.getBookID(),
						toDownloadBookInfo.getFileSize(),
						toDownloadBookInfo.getTitle(), this,
						toDownloadBookInfo.getAuthor(),
						toDownloadBookInfo.getCoverUrl(),
						toDownloadBookInfo.getOutTradeNo(), toDownloadBookInfo.isZip());
				Global.getInstance(this).downloaders.put(toDownloadBookInfo.getBookID(), downloader);
			}
			// A newly made bar starts at completeSize out of the file size, so 500000 done of
			// 2000000 shows a quarter full; an existing bar is left as it is.
			int completeSize = downloader.getInfo().getCompleteSize();
			ProgressBar progressBar = Global.getInstance(this).progressBars.get(toDownloadBookInfo.getBookID());
			if(progressBar == null){
				progressBar = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);
				progressBar.setMax(toDownloadBookInfo.getFileSize());
				progressBar.setProgress(completeSize);
				Global.getInstance(this).progressBars.put(toDownloadBookInfo.getBookID(), progressBar);
			}
		}

		// Registered until onDestroy, so a hide broadcast sent while stopped still dismisses the
		// dialog.
		if(resolvingReceiver == null){
			resolvingReceiver = new ResolvingReceiver();
		}
		this.registerReceiver(resolvingReceiver, compilationFilter);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = new Intent(DownloadManageActivity.this,
				DownloadBookService.class);
		// Bound on every start with BIND_AUTO_CREATE, so the service is created if needed; any
		// pending downloader then runs in onServiceConnected.
		bindService(intent, downloadBookConnection, BIND_AUTO_CREATE);

		// Reloads the records on each start so that changes made while stopped appear.
		new GetDownloadBookInfoTask().execute();

		if (updateReceiver == null) {
			updateReceiver = new UpdateReceiver();
		}
		// The receiver object is kept across stops and registered again on each onStart.
		registerReceiver(updateReceiver, updateFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Bound in every onStart, so unbound here even if the connection has not arrived yet.
		unbindService(downloadBookConnection);
		mBound = false;

		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(resolvingReceiver != null){
			unregisterReceiver(resolvingReceiver);
		}
		if(progressDialog != null){
			progressDialog.dismiss();
		}
	}

	class GetDownloadBookInfoTask extends
			AsyncTask<Object, Integer, List<DownloadInfo>> {

		@Override
		protected List<DownloadInfo> doInBackground(Object... params) {
			// Runs off the UI thread so the database read does not block it; it also stores dao
			// and infoList on the activity.
			dao = new Dao(DownloadManageActivity.this);
			infoList = dao.getInfoList();
			return infoList;
		}

		@Override
		protected void onPostExecute(List<DownloadInfo> result) {
			super.onPostExecute(result);
			Log.d(TAG, "infoListSize=" + result.size());
			// An empty result hides the list and shows the tip; records show the list and hide the tip.
			if (result.size() == 0) {
				listView.setVisibility(View.GONE);
				tv_tip.setVisibility(View.VISIBLE);
			} else {
				listView.setVisibility(View.VISIBLE);
				tv_tip.setVisibility(View.GONE);
				showListView(result);
			}
		}

	}

	/**
	 * A fresh adapter is set on each reload, replacing the previous one and its list.
	 */
	private void showListView(List<DownloadInfo> infoList) {
		DownloadManageAdapter adapter = new DownloadManageAdapter(infoList);
		listView.setAdapter(adapter);
	}

	/**
	 * Toggles one book's download from its row's control icon, whose tag holds the book ID set in
	 * getView. A running Downloader is paused in both the Downloader and the service, and the icon
	 * turns to play while cancel appears. Otherwise the Downloader is restarted and the service is
	 * told to download with the local file path, the completed size and getOutTradeNo(), and the
	 * icon turns to pause while cancel hides. This mirrors the icon choice in getView.
	 */
	public void controlDownload(View ctrlView) {
		int bookID = (Integer) ctrlView.getTag();
		// The cancel icon is found through the control icon's parent, so the row layout must keep
		// both in the same LinearLayout.
		View iv_download_cancel = ((LinearLayout)ctrlView.getParent()).findViewById(R.id.gdsc_iv_download_cancel);
		ImageView iv = (ImageView) ctrlView;
		Downloader downloader = Global.getInstance(DownloadManageActivity.this).downloaders.get(bookID);
		if (downloader != null && downloader.isDownloading()) {
			downloader.pause();
			downloadBookService.pause(bookID);
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.gdsc_play_over_video));
			iv_download_cancel.setVisibility(View.VISIBLE);
		} else {
			downloader.restart();
			downloadBookService.download(bookID,
					downloader.getLocalFilePath(), downloader.getInfo()
							.getCompleteSize(), downloader.getOutTradeNo());
			iv.setImageDrawable(getResources().getDrawable(
					R.drawable.gdsc_pause_over_video));
			iv_download_cancel.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks for confirmation before cancelling: only the yes button calls Global.cancelDownload
	 * with the book ID from the cancel icon's tag, and no just closes the dialog. Button labels
	 * come from the dialog/button resources.
	 */
	public void cancelDownload(final View cancelView) {
		final ZLResource buttonResource = ZLResource.resource("dialog")
				.getResource("button");
		TextView titleView = (TextView) View
				.inflate(this, R.layout.dialog_title, null);
		titleView.setText(getResources().getString(R.string.gdsc_cancel_confirm));
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setCustomTitle(titleView)
				.setMessage(
						getResources().getString(
								R.string.gdsc_cancel_confirm_message))
				.setPositiveButton(
						buttonResource.getResource("yes").getValue(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int bookID = (Integer) cancelView.getTag();
								Global.getInstance(DownloadManageActivity.this).cancelDownload(bookID);
							}
						})
				.setNegativeButton(
						buttonResource.getResource("no").getValue(), null)
				.show();
		((TextView) dialog.findViewById(android.R.id.message))
				.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Row ids are book IDs, and each row reads or creates its Downloader and ProgressBar in Global
	 * by that ID, so the list itself holds only the stored records.
	 */
	class DownloadManageAdapter extends BaseAdapter {
		private List<DownloadInfo> infoList;

		public DownloadManageAdapter(List<DownloadInfo> infoList) {
			this.infoList = infoList;
		}

		@Override
		public int getCount() {
			return infoList.size();
		}

		@Override
		public Object getItem(int position) {
			return infoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return infoList.get(position).getBookID();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled: a new row is inflated and its ViewHolder stored in the view's
			// tag, otherwise the holder in the tag is reused.
			if (convertView == null) {
				convertView = View.inflate(DownloadManageActivity.this,
						R.layout.gdsc_download_manage_list_item, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			int bookID = infoList.get(position).getBookID();
			// Both icons carry the book ID so that controlDownload and cancelDownload can tell
			// which book was tapped.
			viewHolder.iv_download_control.setTag(bookID);
			viewHolder.iv_download_cancel.setTag(bookID);
			// Gets or creates this book's Downloader in the shared map, so controlDownload finds
			// by ID the same instance shown here.
			Downloader downloader = Global.getInstance(DownloadManageActivity.this).downloaders.get(bookID);
			if(downloader == null){
				downloader = new Downloader(bookID,
						infoList.get(position).getFileSize(), infoList.get(position)
								.getTitle(), DownloadManageActivity.this, infoList
								.get(position).getAuthorStr(), infoList
								.get(position).getCoverUrl(), infoList
								.get(position).getOutTradeNo(), infoList.get(position).isZip());
				Global.getInstance(DownloadManageActivity.this).downloaders.put(bookID, downloader);
			}
			// The icon shows the next action: pause while downloading, with cancel hidden; play
			// otherwise, with cancel visible.
			if (downloader.isDownloading()) {
				viewHolder.iv_download_control.setImageDrawable(getResources()
						.getDrawable(R.drawable.gdsc_pause_over_video));
				viewHolder.iv_download_cancel.setVisibility(View.GONE);
			} else {
				viewHolder.iv_download_control.setImageDrawable(getResources()
						.getDrawable(R.drawable.gdsc_play_over_video));
				viewHolder.iv_download_cancel.setVisibility(View.VISIBLE);
			}
			String localFilePath = Global.getInstance(DownloadManageActivity.this).downloaders
					.get(bookID).getLocalFilePath();
			// The title comes from the local file path through FileUtil, not from the record's
			// title field.
			viewHolder.tv_title.setText(FileUtil.getBookTitle(localFilePath));
			int size = infoList.get(position).getFileSize();
			viewHolder.tv_size.setText(FileUtil.formatSize(size));
			
			// One ProgressBar per book ID is kept in Global, so it outlives list reloads and row
			// recycling; a new one is built with the application context, sized to the file and
			// set to the completed size.
			ProgressBar pb = Global.getInstance(DownloadManageActivity.this).progressBars.get(bookID);
			if(pb == null){
				pb = new ProgressBar(getApplicationContext(),
						null,
						android.R.attr.progressBarStyleHorizontal);
				pb.setMax(size);
				pb.setProgress(infoList.get(position).getCompleteSize());
				Global.getInstance(DownloadManageActivity.this).progressBars.put(bookID, pb);
			}
			
			// A cached progress bar may still be attached to a recycled row.
			if (pb.getParent() != null) {
				ViewGroup viewGroup = (ViewGroup) pb.getParent();
				viewGroup.removeView(pb);
			}
			pb.setProgressDrawable(getResources().getDrawable(
					R.drawable.gdsc_greenprogress));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Added again on every getView call, at full width and wrapping its height.
			viewHolder.ll_container.addView(pb, params);

			return convertView;
		}
	}

	/**
	 * Holds a row's subviews so they are looked up once per inflated row.
	 */
	static class ViewHolder {
		private TextView tv_title, tv_size;
		private LinearLayout ll_container;
		private ImageView iv_download_control;
		private View iv_download_cancel;

		public ViewHolder(View baseView) {
			tv_title = (TextView) baseView
					.findViewById(R.id.gdsc_tv_download_book_title);
			tv_size = (TextView) baseView
					.findViewById(R.id.gdsc_tv_download_book_size);
			ll_container = (LinearLayout) baseView
					.findViewById(R.id.gdsc_ll_progressbar_container);
			iv_download_control = (ImageView) baseView
					.findViewById(R.id.gdsc_iv_download_control);
			iv_download_cancel = baseView
					.findViewById(R.id.gdsc_iv_download_cancel);
		}
	}

	/**
	 * Every indicator-update broadcast reloads all records from Dao and rebuilds the list.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			new GetDownloadBookInfoTask().execute();
		}
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * The showProgressDialog extra decides the action: true shows an indeterminate, non-cancelable
	 * resolving dialog unless one is already open; false, or a missing extra, dismisses it and
	 * clears the field so the next show builds a new one.
	 */
	class ResolvingReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean showDialog = intent.getBooleanExtra("showProgressDialog", false);
			if(showDialog){
				if(progressDialog == null){
					progressDialog = ProgressDialog.show(

							context,
							context.getResources().getString(R.string.gdsc_file_resolving),
							context.getResources().getString(R.string.gdsc_please_wait), true, false);
				}
		        
			}else{
				if(progressDialog != null){
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
		
	}

}
