/*
 * Downloads an app package, from the URL in the start intent's appUrl extra, to a fixed file on
 * external storage while showing progress in a status-bar notification. onStartCommand prepares
 * the file paths and the notification, then starts UpdateRunnable on a new thread.
 * downloadUpdateFile streams the data and refreshes the notification, and the runnable reports
 * success or failure to updateHandler. The handler, on the main thread, replaces the notice with
 * an install prompt or a failure message and stops the service. Notification ID 0 is used
 * throughout, so each update replaces the last one.
 */
package com.velbevia.gudianshucheng.store.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velbevia.gudianshucheng.store.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.geometerplus.android.util.UIUtil;

/**
 * 下载升级包的服务。
 *
 */
public class UpdateService extends Service {
	
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;
	/**
	 * Set from each start intent and read later by the worker thread.
	 */
	private String appUrl;
	
	// 安装包保存的本地目录和文件
	private File updateDir = null;
	private File updateFile = null;
	// 通知栏
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	// 通知栏跳转Intent
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	
	/**
	 * 更新UI
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				//点击安装PendingIntent
				Uri uri = Uri.fromFile(updateFile);
				// Viewing the saved file with the package-archive MIME type makes a tap on the
				// notification open the system installer for it.
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri, "application/vnd.android.package-archive");

				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, installIntent, 0);

				updateNotification.icon = android.R.drawable.stat_sys_download_done;
				updateNotification.tickerText = UpdateService.this.getResources().getString(R.string.gdsc_download_done_ok);
				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.setLatestEventInfo(UpdateService.this, UpdateService.this.getResources().
						getString(R.string.gdsc_app_name), UpdateService.this.getResources().
						getString(R.string.gdsc_download_done_install), updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				UIUtil.showMessageText(UpdateService.this.getApplicationContext(), 
						UpdateService.this.getResources().
						getString(R.string.gdsc_download_done_ok));
				//停止服务
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				// An empty intent gives the failure notice nothing to open when tapped.
				updatePendingIntent = PendingIntent.getActivity(UpdateService.this, 0, new Intent(), 0);

				updateNotification.icon = android.R.drawable.stat_sys_download_done;
				updateNotification.tickerText = UpdateService.this.getResources().getString(R.string.gdsc_download_failure);
				updateNotification.defaults = Notification.DEFAULT_SOUND;
				updateNotification.setLatestEventInfo(UpdateService.this, UpdateService.this.getResources().
						getString(R.string.gdsc_app_name), UpdateService.this.getResources().
						getString(R.string.gdsc_download_failure), updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				UIUtil.showMessageText(UpdateService.this.getApplicationContext(), 
						UpdateService.this.getResources().
						getString(R.string.gdsc_download_failure));
			// DOWNLOAD_FAIL has no break, so it falls through into default and the service stops
			// here too.
			default:
				stopSelf();
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appUrl = intent.getStringExtra("appUrl");
		// 准备保存路径
		String fullApkName = "";
		// If external storage is not mounted, updateDir and updateFile are not assigned (null on a
		// first start), so the worker's first file check throws and is reported as a failure.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory(), "app/download/");
			fullApkName = getResources().getString(R.string.gdsc_app_name)+ ".apk";
			updateFile = new File(updateDir.getPath(), fullApkName);
		}
		//创建通知，开始下载
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		// 设置图标
		updateNotification.icon = android.R.drawable.stat_sys_download;
		// 设置提示
		updateNotification.tickerText = getResources().getString(R.string.gdsc_start_download);
		// 跳转
		updateIntent = new Intent();
		// With an empty intent, tapping the progress notice opens nothing; the same PendingIntent
		// is reused for every progress update.
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		updateNotification.setLatestEventInfo(this, getResources().getString(R.string.gdsc_app_name), "0%", updatePendingIntent);
		// 通知
		updateNotificationManager.notify(0, updateNotification);
		UIUtil.showMessageText(getApplicationContext(), 
				getResources().getString(R.string.gdsc_start_download));
		// 开始下载
		new Thread(new UpdateRunnable()).start();
		// 进程被杀后重启时重新送来原intent，以便重新下载
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * 下载更新文件
	 * @param downloadUrl
	 * 			下载路径
	 * @param saveFile
	 * 			存放下载文件的路径
	 * @return
	 * @throws Exception
	 * 			如果下载过程中出错就抛出异常
	 */
	public long downloadUpdateFile(String downloadUrl, File saveFile) throws Exception {
		// 进度
		int downloadCount = 0;
		int currentSize = 0;//当前下载大小
		long totalSize = 0;
		int updateTotalSize = 0;//总大小
		HttpURLConnection httpConnection = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(downloadUrl);
			httpConnection = (HttpURLConnection) url.openConnection();
			if (currentSize > 0) {
				httpConnection.setRequestProperty("RANGE", "bytes=" + currentSize + "-");
			}
			httpConnection.setConnectTimeout(10000);
			httpConnection.setReadTimeout(20000);
			// The content length is read before the status check, and a 404 becomes an exception
			// so that the runnable reports failure.
			updateTotalSize = httpConnection.getContentLength();
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new Exception("fail!");
			}
			is = httpConnection.getInputStream();
			// 创建文件输出流
			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[4096];
			int readsize = 0;
			while ((readsize = is.read(buffer)) > 0) {
				fos.write(buffer, 0, readsize);
				totalSize += readsize;
				// 为了防止频繁的通知导致应用吃紧，百分比增加10才通知一次
				if ((downloadCount == 0) || (int) (totalSize * 100 / updateTotalSize) - 10 > downloadCount) {
					downloadCount += 10;
					updateNotification.setLatestEventInfo(this, getResources().getString(R.string.gdsc_app_name) + "　" + 
							getResources().getString(R.string.gdsc_downloading), (int) (totalSize * 100 / updateTotalSize) + "%", updatePendingIntent);
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} finally {
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		// Returns the bytes received; the runnable reports success only when this count is
		// positive.
		return totalSize;
	}
	
	class UpdateRunnable implements Runnable {
		
		/**
		 * Obtained once when the runnable is built and sent at most once, with what set by the
		 * outcome.
		 */
		Message message = updateHandler.obtainMessage();
		
		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				// Creates the directory and the empty file before downloading; an exception here,
				// like any from the download, lands in the catch and reports DOWNLOAD_FAIL.
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}
				long downloadSize = downloadUpdateFile(appUrl, updateFile);
				if (downloadSize > 0) {
					// 下载成功
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
			}
		}
	}
	
}
