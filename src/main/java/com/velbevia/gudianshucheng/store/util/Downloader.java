/*
 * Tracks one book download: it fixes the local target path, on first use saves a database record
 * and, when external storage is writable, a pre-sized file, then hands the transfer to the
 * download service held by the hosting activity. Callers must call getInfo() before download() or
 * restart(), which both do nothing while info is null. The state field stops a second request
 * while one is marked active; pause() and reset() clear it. The record and the file are removed
 * separately, by delete(int) and deleteFile().
 */
package com.velbevia.gudianshucheng.store.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.velbevia.gudianshucheng.store.activity.BookActivity;
import com.velbevia.gudianshucheng.store.activity.DownloadManageActivity;
import com.velbevia.gudianshucheng.store.db.Dao;
import com.velbevia.gudianshucheng.store.domain.DownloadInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.geometerplus.android.util.Constant;
import org.geometerplus.android.util.UIUtil;

public class Downloader {
	
	private int bookID;
	private String localFilePath;
	
	/**
	 * Values of state; only DOWNLOADING is ever tested.
	 */
	private static final int INIT = 1;
	private static final int DOWNLOADING = 2;
	private static final int PAUSE = 3;
	
	private int state;
	
	/**
	 * Null until getInfo() runs; afterwards it holds the completed byte count handed to the
	 * service.
	 */
	private DownloadInfo info;  // 下载信息对象
	
	/**
	 * Length in bytes that init() sets the target file to.
	 */
	private int fileSize;
	private String title;
	private String authorStr;
	private String coverUrl;
	private String outTradeNo = null;  
	
	private Context context;
	
	public Dao dao;
	
	private boolean isZip = false;
	
	public Downloader(int bookID, int fileSize, String title, Context context, String authorStr, String coverUrl, String outTradeNo, boolean isZip) {

		this.state = INIT;
		this.bookID = bookID;
		this.fileSize = fileSize;
		this.title = title;
		// toFileName keeps the file in one directory: the title "a/b" gives "a_b", and a null
		// title gives the file name "null". Zip files go to the app's private files directory,
		// EPUB files under external storage at Constant.LOCAL_BOOK_PATH.
		String fileName = toFileName(title);
		if (isZip) {
			this.localFilePath = context.getFilesDir().getAbsolutePath() + File.separator + fileName + ".zip";
		}else {
			this.localFilePath = Environment.getExternalStorageDirectory() + Constant.LOCAL_BOOK_PATH+ fileName + ".epub";
		}
		this.context = context;
		this.authorStr = authorStr;
		this.coverUrl = coverUrl;
		this.outTradeNo = outTradeNo;
		this.isZip = isZip;
		
		dao = new Dao(context);
	}
	
	public boolean isDownloading(){
		return this.state==DOWNLOADING;
	}
	
	private static String toFileName(String title) {
		if (title == null) {
			return null;
		}
		return title.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}
	
	/**
	 * 判断是否是第一次下载
	 */
	private boolean isFirst(int bookID) {
		// A book counts as new when the database has no record for its id.
		return !dao.isHasInfo(bookID);
	}
	
	/**
	 * 初始化 
	 */
	private void init() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		// Only MEDIA_MOUNTED allows writing; a read-only mount and every other state each show a
		// message and create no file.
		String sdCardState = Environment.getExternalStorageState();
		boolean sdCardExist = sdCardState.equals(Environment.MEDIA_MOUNTED);
		boolean sdCardCanRead = sdCardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
		if (sdCardExist) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (sdCardCanRead) {
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		
		if (!mExternalStorageWriteable && mExternalStorageAvailable) {
			UIUtil.showMessageText(context, "SD卡不可写");
		} else if (!mExternalStorageAvailable) {
			UIUtil.showMessageText(context, "SD卡不可获取");
		}else {
			RandomAccessFile accessFile = null;
			File file = new File(localFilePath);
			try {
				if(!file.exists()) {
					// Missing parent directories are made first, since createNewFile fails without
					// them.
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
				}
				accessFile = new RandomAccessFile(file,"rwd");
				// Sizes the file to fileSize up front; an existing file is kept and extended or
				// cut to that length, not emptied, and "rwd" writes content changes synchronously
				// to the device.
				accessFile.setLength(fileSize);
			} catch (IOException e) {
				// Failures are only printed, so getInfo() still saves a record when the file could
				// not be prepared.
				e.printStackTrace();
			} finally {
				if (accessFile != null) {
					try {
						accessFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	public DownloadInfo getInfo() {
		//初始化操作  
		if( isFirst(bookID)){
			Log.i(getClass().getSimpleName(),"isFirst");
			init();
			// A new record starts at 0 completed bytes; later sessions read the stored record back
			// through dao.getInfo instead.
			info = new DownloadInfo(bookID,fileSize, 0, title, authorStr, outTradeNo, isZip, coverUrl);
      		//保存
			dao.saveInfo(info);
		}else{
			Log.i(getClass().getSimpleName(),"notFirst");
			info = dao.getInfo(bookID);
		}
		
		return info;
	}
	
	public void download() {
		if(info != null) {
	  		// Calls while DOWNLOADING are ignored. Only pause(), reset() or a missing service clear
	  		// that state.
	  		if(state == DOWNLOADING) {
	  			return ;
	  		} else {
	  			state = DOWNLOADING;
				// The service is reached through the hosting activity; for any other Context type
				// no request is sent and state stays DOWNLOADING until pause() or reset().
				if (context instanceof BookActivity) {
					BookActivity bookActivity = (BookActivity)context;
					// Passes the stored completed size together with the target path and trade
					// number.
					bookActivity.downloadBookService.download(bookID, localFilePath, info.getCompleteSize(), outTradeNo);
				}else if (context instanceof DownloadManageActivity) {
					DownloadManageActivity downloadManageActivity = (DownloadManageActivity)context;
					if (downloadManageActivity.downloadBookService != null) {
						downloadManageActivity.downloadBookService.download(bookID, localFilePath, info.getCompleteSize(), outTradeNo);
					}else {
						Log.d(getClass().getSimpleName(), "downloadBookService null");
						// No transfer was requested, so a later download() must not be ignored.
						state = INIT;
					}
				}
	  		}
        }
	}

	/**
	 * Removes only the database record; the file on disk is left for deleteFile().
	 */
	public void delete(int bookID) {
		dao.delete(bookID);
	}

	public void pause() {
		state = PAUSE;
	}
	
	public void reset() {
		state = INIT;
	}
	/**
	 * Unlike download(), this only changes state and sends no request to the service.
	 */
	public void restart() {
        if(info != null) {
	  		if(state == DOWNLOADING) {
	  			return ;
	  		}else{
	  			state = DOWNLOADING;
	  		}
        }
	}
	
	public String getLocalFilePath() {
		return localFilePath;
	}
	
	public String getTitle() {
		return title;
	}
	
	/** 按照本地路径删除该文件
	 */
	public void deleteFile() {
		 //根据文件路径创建文件对象
		File file = new File(localFilePath);
		
		//判断文件是否存在
		if(file.exists())
		{
		  // Deletes only the file; the database record remains until delete(int) is called.
		  if (file.delete())
		  {
		   Log.i(getClass().getSimpleName(), "成功删除文件 " + localFilePath);
		  }
		  else
		  {
			  Log.i(getClass().getSimpleName(),"未能删除文件 " + localFilePath);
		  }
		}
	}

	public String getAuthorStr() {
		return authorStr;
	}
	
	public String getCoverUrl() {
		return coverUrl;
	}
	
	public String getOutTradeNo() {
		return outTradeNo;
	}
	
}
