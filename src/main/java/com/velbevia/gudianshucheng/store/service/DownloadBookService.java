/*
 * Bound service that downloads a book file on the shared thread pool, resuming from a given byte
 * offset by writing into the local file at that position. Callers get the instance through
 * DownloadBookBinder.getService, call download, and call pause to stop a book's transfer. Per-book
 * state sits in stateMap: download marks the book downloading, pause marks it paused, and the
 * worker checks the mark after each chunk. Progress is broadcast chunk by chunk, and the byte
 * count reached is saved through Dao when a download is paused or fails.
 */
package com.velbevia.gudianshucheng.store.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.Downloader;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载书籍的服务，支持断点下载。
 */
public class DownloadBookService extends Service {
	
	/** 初始状态 */
	private static final int INIT = 1;
	
	/** 下载中状态 */
	private static final int DOWNLOADING = 2;
	
	/** 暂停状态 */
	private static final int PAUSE = 3;
	
	private int state = INIT;
	
	private final IBinder mBinder = new DownloadBookBinder();
	
	/**
	 * Keyed by book ID; concurrent because pause writes from the caller's thread while pool
	 * workers read it.
	 */
	private Map<Integer, Integer> stateMap = new ConcurrentHashMap<Integer, Integer>();
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * 下载书籍。
	 * 
	 * @param bookID
	 * 			书籍的id。
	 * @param localFilePath
	 * 			书籍保存在本地的路径。
	 * @param completeSize
	 * 			已经下载完的进度。
	 * @param outTradeNo
	 * 			订单号。
	 */
	public void download(final int bookID, final String localFilePath, final int completeSize, String outTradeNo) {
		final Map<String, String> parameterMap = new HashMap<String, String>();
		parameterMap.put("file_type", "5");
		parameterMap.put("id", String.valueOf(bookID));
		parameterMap.put("addDownload", "1");
		parameterMap.put("udid", Global.getUdid());
		parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
		parameterMap.put("version", Global.getVersionName());
		parameterMap.put("receipt_data", Global.getUsAuth());
		if (outTradeNo != null) {
			parameterMap.put("out_trade_no", outTradeNo);
		}
		
		// Set before the worker starts, since the loop unboxes stateMap.get(bookID) and a missing
		// entry would throw.
		stateMap.put(bookID, DOWNLOADING);
		ThreadPoolUtils.execute(new Runnable() {
			
			@Override
			public void run() {
				RandomAccessFile raf = null;
				InputStream is = null;
				boolean isZip = false;
				if (localFilePath.endsWith(".zip")) {
					isZip = true;
				}
				int sum = completeSize;
				try {
					// Mode rwd writes each change to the file content straight to storage, and
					// seeking to completeSize makes the new bytes follow those already on disk.
					raf = new RandomAccessFile(localFilePath, "rwd");
					raf.seek(completeSize);
					// 创建下载文件请求。
					String authKey = Global.getAuthKey();
					if (TextUtils.isEmpty(authKey)) {
						// 用户未登录，使用这个方法。
						is = NetUtil.downloadBook(ConstantGDSC.DOWNLOAD_BOOK_NON_LOGIN_URL_STR,
								parameterMap, completeSize);
					} else {
						// 用户已登录，使用这个方法。
						parameterMap.put("auth_key", authKey);
						parameterMap.put("down_type", "2");
						is = NetUtil.downloadBook(ConstantGDSC.DOWNLOAD_BOOK_LOGIN_URL_STR,
								parameterMap, completeSize);
					}
					// 接收数据。
					int c = -1;
					byte[] buf = new byte[1024];
					while ((c = is.read(buf)) != -1) {
						raf.write(buf, 0, c);
						// 已经下载完的进度的变化。
						sum += c;
						// 发送通知改变当前进度。
						Intent intent = new Intent("android.intent.action.downloadBookIncrement");
						// The extra carries only this chunk's size; e.g. resuming at 5000 with a
						// full 1024-byte read gives sum 6024 while the extra is 1024.
						intent.putExtra("downloadBookIncrement", c);
						intent.putExtra("bookID", bookID);
						intent.putExtra("isZip", isZip);
						sendBroadcast(intent);
						// 检测是否需要暂停下载。
						int currentState = stateMap.get(bookID);
						// A pause takes effect only after the current chunk is written and
						// announced, so the saved sum equals the bytes on disk.
						if (PAUSE == currentState) {
							// 中断下载。
							// 保存这个已下载的数据到数据库。
							Dao dao = new Dao(getApplicationContext());
							dao.updateInfo(bookID, sum);
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 下载失败：保存已下载的进度，改为暂停状态，并通知下载管理界面刷新，以便继续下载。
					Dao dao = new Dao(getApplicationContext());
					// Saving sum lets a later download call resume from the last written byte
					// instead of the original completeSize.
					dao.updateInfo(bookID, sum);
					Downloader downloader = Global.getInstance(getApplicationContext()).downloaders.get(bookID);
					if (downloader != null) {
						downloader.pause();
					}
					sendBroadcast(new Intent("android.intent.action.updateDownloadBookIndicator"));
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (raf != null) {
							raf.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * 暂停下载。
	 * 
	 * @param bookID
	 */
	public void pause(int bookID) {
		// Only records the request; the worker stops at its next chunk check, and a later download
		// call for this ID sets it back to downloading.
		stateMap.put(bookID, PAUSE);
	}
	
	/**
	 * binder
	 *
	 */
	public class DownloadBookBinder extends Binder {
		
		public DownloadBookService getService() {
			return DownloadBookService.this;
		}
		
	}

}
