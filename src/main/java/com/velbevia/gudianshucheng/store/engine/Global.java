/*
 * Holds app-wide session values such as the version, device, user credentials and the book about
 * to be downloaded, in static fields, and runs book downloads to completion. A single instance
 * from getInstance keeps two maps keyed by book ID, one of Downloaders and one of ProgressBars.
 * ShowProgressReceiver advances a bar on each increment broadcast; when the bar is full it removes
 * it and starts one of two AsyncTasks. Plain books get a cover and a database row. Zip collections
 * are also unpacked, and each listed sub-book is repacked as an epub under its parent row. The
 * receiver and tasks look up both maps by book ID, so a book's entries should be present before
 * its first increment broadcast.
 */
package com.velbevia.gudianshucheng.store.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velbevia.gudianshucheng.store.domain.ToDownloadBookInfo;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.Downloader;
import com.velbevia.gudianshucheng.store.util.FileUtil;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.PlistHandler;
import com.velbevia.gudianshucheng.store.util.XZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.geometerplus.android.fbreader.library.MyBooksDatabase;
import org.geometerplus.android.util.Constant;

public class Global {
	private final static String TAG = "Global";
	private static String versionName;//版本号
	private static String model;//设备型号
	private static String udid;//设备识别号
	private static String usAuth;//usAuth
	private static int messageID;//messageID
	private static ToDownloadBookInfo toDownloadBookInfo;//当前准备下载的书籍信息
	private static String userName;//用户名
	private static String authKey;//authKey
	private static String userId;//用户ID
	private static String email;//用户email
	
	/**
	 * Static and created lazily by registerShowProgressReceiver, so the same receiver object is
	 * reused each time it is registered again.
	 */
	private static ShowProgressReceiver showProgressReceiver;
	
	/**
	 * Instance maps, so they live in the singleton. An entry is removed by myOnPostExecute, by
	 * cancelDownload, or by the failure branch of the zip task.
	 */
	public Map<Integer, Downloader> downloaders=new HashMap<Integer, Downloader>();
	/**
	 * When this map empties, the receiver is unregistered until registerShowProgressReceiver is
	 * called again.
	 */
	public Map<Integer, ProgressBar> progressBars=new HashMap<Integer, ProgressBar>();
	
	private static Context context;
	private static Global global;
	
	/**
	 * Handles a finished single book: it saves the cover, then records the book in
	 * MyBooksDatabase.
	 */
	private class SaveDownloadedBookInfoTask extends AsyncTask<Integer, Integer, Integer> {
		private int bookID;
		private String title;
		
		private SaveDownloadedBookInfoTask(int bookID) {
			this.bookID = bookID;
			// The title is read on the main thread before onPreExecute resets the Downloader. The
			// map entry stays, so doInBackground can still read its author and cover URL.
			this.title = downloaders.get(bookID).getTitle();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myOnPreExecute(bookID, title);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// The path is built from the title. For example, title "A" gives sdPath + COVER_PATH +
			// "A.jpg".
			String coverPath = sdPath+Constant.COVER_PATH+title+".jpg";
			
			try {
				// If the title resolves outside the cover folder, for example through "..", the
				// cover is not fetched. The database row is still inserted with this path.
				if(isInsideFolder(new File(sdPath+Constant.COVER_PATH), new File(coverPath)))
					saveCover(bookID, coverPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			MyBooksDatabase.Instance(context).insertBookInfo(title, downloaders.get(bookID).getAuthorStr(), coverPath);
			Log.d(TAG, "SaveDownloadedBookInfoTask has executed");
			
			// The task always returns a non-null ID, so onPostExecute always finishes the book
			// through myOnPostExecute.
			return bookID;
		}
		
		@Override
		protected void onPostExecute(Integer bookID) {
			if(bookID != null) {
				myOnPostExecute(bookID, title);
			}
		}
	}
	
	/**
	 * Handles a finished collection zip. It records the parent book, unpacks the zip and reads
	 * configad.plist. Each listed sub-book is zipped into an epub and recorded with the parent
	 * row's ID.
	 */
	private class SaveZipBooksInfoTask extends AsyncTask<Integer, Integer, Integer> {
		private int bookID;
		private String title;
		
		/**
		 * Kept as a field so that onPostExecute can delete the unpacked folder. It is only set on
		 * paths that can return a non-null result.
		 */
		private String outPathString;
		
		private SaveZipBooksInfoTask(int bookID) {
			this.bookID = bookID;
			this.title = downloaders.get(bookID).getTitle();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myOnPreExecute(bookID, title);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			String sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			String zipCoverPath = sdPath+Constant.COVER_PATH+title+".jpg";
			
			try {
				if(isInsideFolder(new File(sdPath+Constant.COVER_PATH), new File(zipCoverPath)))
					saveCover(bookID, zipCoverPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The returned row ID becomes the parentID of every sub-book. The cast to int
			// truncates values above Integer.MAX_VALUE.
			long id = MyBooksDatabase.Instance(context).insertBookInfo(title, downloaders.get(bookID).getAuthorStr(), zipCoverPath);
			
			try {
				int parentID = (int)id;
				//准备解压，先准好解压的文件夹
				outPathString = context.getFilesDir().getAbsolutePath() + File.separator + downloaders.get(bookID).getTitle();
				File outPathFile = new File(outPathString);
				// A title that escapes the app files directory ends the task with null. The parent
				// row inserted above is kept.
				if(!isInsideFolder(context.getFilesDir(), outPathFile)) {
					Log.d(getClass().getSimpleName(), "合集路径无效: " + title);
					return null;
				}
				if(!outPathFile.exists())
					outPathFile.mkdir();
				//开始解压
				XZip.UnZipFolder(downloaders.get(bookID).getLocalFilePath(), outPathString);
				
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				PlistHandler handler = new PlistHandler();
				
				File plistFile = new File(outPathString + File.separator + "configad.plist");
				if(plistFile.exists()) {
					parser.parse(plistFile, handler);
					
					// Each entry of the plist array is a map that supplies Author, File (a folder
					// inside the unpacked zip), Name and scover (an entry name in the zip).
					for(Object obj : handler.getArrayResult()) {
						Map properties = (Map)obj;
						String bookAuthor = (String)properties.get("Author");
						String bookFileName = (String)properties.get("File");
						String bookName = (String)properties.get("Name");
						String bookCover = (String)properties.get("scover");
						
						String coverPath = sdPath+Constant.COVER_PATH+bookName+".jpg";
						File f = new File(outPathString + File.separator + bookFileName);
						String zipFileString = Environment.getExternalStorageDirectory() + Constant.LOCAL_BOOK_PATH 
							+ bookName + ".epub";
						// The cover target, the source folder and the epub target must each stay
						// inside their base folder. A book that fails is skipped, and the rest are
						// still processed.
						if(!isInsideFolder(new File(sdPath+Constant.COVER_PATH), new File(coverPath))
								|| !isInsideFolder(new File(outPathString), f)
								|| !isInsideFolder(new File(Environment.getExternalStorageDirectory() + Constant.LOCAL_BOOK_PATH), new File(zipFileString))) {
							Log.d(getClass().getSimpleName(), "书籍路径无效: " + bookName);
							continue;
						}
						
						// The cover is read straight from the downloaded zip by entry name, not
						// from the unpacked folder.
						InputStream isCover = XZip.UnZip(downloaders.get(bookID).getLocalFilePath(), bookCover);
						saveCover(isCover, coverPath);
						
						String zipFolderString = f.getAbsolutePath() + File.separator;
						new File(zipFileString).getParentFile().mkdirs();
						ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(zipFileString));
						// If bookFileName is not a directory, list() returns null. The resulting
						// exception is caught below and the task returns null.
						String[] fName = f.list();
						//空文件夹时停止处理其余书籍
						if(fName.length <= 0) {
							zOut.close();
							break;
						}
						for(int j = 0; j < fName.length; j++) {
							XZip.ZipFiles(zipFolderString, fName[j], zOut);
						}
						zOut.close();
						
						MyBooksDatabase.Instance(context).insertSubBookInfo(bookName, bookAuthor, coverPath, parentID);
					}
					// Success is reported even if some books were skipped.
					return bookID;
				} else {
					Log.d(getClass().getSimpleName(), "plistFile不存在");
					return null;
				}
				
			} catch(Exception e) {
				// Any parse, IO or runtime failure ends the task with null, which takes the
				// failure branch in onPostExecute.
				e.printStackTrace();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result != null) {
				//删除zip文件
				File zipFile = new File(downloaders.get(result).getLocalFilePath());
				if(zipFile.exists()) {
					if(zipFile.delete())
						Log.d(getClass().getSimpleName(), "zip文件成功删除");
					else
						Log.d(getClass().getSimpleName(), "zip文件删除失败");
				}
				//删除合集文件夹
				File unzipFile = new File(outPathString);
				if(unzipFile.exists()) {
					if(FileUtil.deleteRecursive(unzipFile))
						Log.d(getClass().getSimpleName(), "合集文件夹成功删除");
					else
						Log.d(getClass().getSimpleName(), "合集文件夹删除失败");
				}
				
				myOnPostExecute(result, title);
			} else {
				//处理失败时也隐藏progressDialog，并去除downloader对象
				Intent intent = new Intent("android.intent.action.updateProgressDialog");
				intent.putExtra("showProgressDialog", false);
				context.sendBroadcast(intent);
				downloaders.remove(bookID);
			}
		}
	}
	
	/**
	 * Runs on the UI thread at the start of both tasks. It resets the Downloader but leaves it in
	 * the map, refreshes the download indicator and shows a progress dialog titled with the book.
	 */
	private void myOnPreExecute(int bookID, String title) {
		downloaders.get(bookID).delete(bookID);
		downloaders.get(bookID).reset();
		//发广播更新“下载指示器”
		Intent intent = new Intent("android.intent.action.updateDownloadBookIndicator");
		context.sendBroadcast(intent);
		//显示progressDialog
		intent = new Intent("android.intent.action.updateProgressDialog");
		intent.putExtra("showProgressDialog", true);
		intent.putExtra("title", title);
		context.sendBroadcast(intent);
		//toast信息
		Toast.makeText(context.getApplicationContext(), "《"+title+"》已下载完毕，开始处理文件。", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Ends a successful task: it hides the dialog, broadcasts ACTION_DOWNLOAD_SUCCESS, and only
	 * then drops the Downloader.
	 */
	private void myOnPostExecute(int bookID, String title) {
		Toast.makeText(context.getApplicationContext(), "《"+title+"》已处理完成，您可以阅读了！", Toast.LENGTH_SHORT).show();
		
		Intent intent = new Intent("android.intent.action.updateProgressDialog");
		intent.putExtra("showProgressDialog", false);
		intent.putExtra("title", title);
		context.sendBroadcast(intent);
		intent = new Intent(Constant.ACTION_DOWNLOAD_SUCCESS);
		context.sendBroadcast(intent);
		//去除关键的downloader对象
		downloaders.remove(bookID);
	}
	
	class ShowProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0 and false, so an increment without a bookID is applied
			// to book 0.
			int increment = intent.getIntExtra("downloadBookIncrement", 0);
			int bookID = intent.getIntExtra("bookID", 0);
			boolean isZip = intent.getBooleanExtra("isZip", false);
			
			ProgressBar progressBar = progressBars.get(bookID);
			progressBar.incrementProgressBy(increment);
			// ProgressBar keeps its progress within 0..max, so increments that overshoot still end
			// exactly at max.
			if(progressBar.getProgress() == progressBar.getMax()) {
				ViewGroup parent = (ViewGroup) progressBar.getParent();
				parent.removeView(progressBar);
				progressBars.remove(bookID);
				if(progressBars.size() == 0) {
					// The receiver is unregistered once the last bar is gone. A later download
					// must call registerShowProgressReceiver again.
					unregisterShowProgressReceiver();
				}
				//保存书籍的相关信息
				if(!FileUtil.checkExternalStorage()) {
					Toast.makeText(context, "SD卡不可写", Toast.LENGTH_SHORT).show();
				} else {
					if(isZip) 
						(new SaveZipBooksInfoTask(bookID)).execute();
					else
						(new SaveDownloadedBookInfoTask(bookID)).execute();
				}
			}
		}
	}
	
	/**
	 * The flag prevents a second registration and prevents unregistering a receiver that is not
	 * registered, which Android rejects with IllegalArgumentException.
	 */
	private boolean showProgressReceiverRegistered = false;
	public void registerShowProgressReceiver() {
		if(!showProgressReceiverRegistered) {
			if(showProgressReceiver == null)
				showProgressReceiver = new ShowProgressReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.downloadBookIncrement");
			context.registerReceiver(showProgressReceiver, filter);
			
			showProgressReceiverRegistered = true;
		}
	}
	private void unregisterShowProgressReceiver() {
		if(showProgressReceiverRegistered) {
			context.unregisterReceiver(showProgressReceiver);
			showProgressReceiverRegistered = false;
		}
	}
	
	/**
	 * The bar is dropped from the map but not from its parent view. The Downloader is reset, its
	 * file deleted, and then the Downloader is removed.
	 */
	public void cancelDownload(int bookID) {
		progressBars.remove(bookID);
		
		if(progressBars.size() == 0) {
			unregisterShowProgressReceiver();
		}
		
		downloaders.get(bookID).delete(bookID);
		downloaders.get(bookID).reset();
		downloaders.get(bookID).deleteFile();
		downloaders.remove(bookID);
		
		//发广播更新“下载指示器”
		Intent intent = new Intent("android.intent.action.updateDownloadBookIndicator");
		context.sendBroadcast(intent);
		Log.i(Global.class.getSimpleName(), "广播请求更新指示器");
	}
	
	private Global(Context context) {
		// Only the application context is kept, so the singleton never holds an Activity.
		Global.context = context.getApplicationContext();
	}
	
	/**
	 * The first non-null context creates the instance, and later contexts are ignored. Before
	 * that, a null context returns null.
	 */
	public static Global getInstance(Context context) {
		if(global == null && context != null) 
			global = new Global(context);
		return global;
	}
	
	/**
	 * These static accessors hold session values in memory only; they do not depend on the
	 * instance.
	 */
	public static void setVersionName(String versionName) {
		Global.versionName = versionName;
	}
	
	public static String getVersionName() {
		return versionName;
	}
	
	public static void setModel(String model) {
		Global.model = model;
	}
	
	public static String getModel() {
		return Global.model;
	}
	
	public static void setUdid(String udid) {
		Global.udid = udid;
	}
	
	public static String getUdid() {
		return udid;
	}
	
	public static void setUsAuth(String usAuth) {
		Global.usAuth = usAuth;
	}
	
	public static String getUsAuth() {
		return Global.usAuth;
	}

	public static void setMessageID(int messageID) {
		Global.messageID = messageID;
	}
	
	public static int getMessageID() {
		return messageID;
	}
	
	public static ToDownloadBookInfo getToDownloadBookInfo() {
		return toDownloadBookInfo;
	}
	
	public static void setToDownloadBookInfo(ToDownloadBookInfo toDownloadBookInfo) {
		Global.toDownloadBookInfo = toDownloadBookInfo;
	}

	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		Global.userId = userId;
	}

	public static String getAuthKey() {
		return authKey;
	}

	public static void setAuthKey(String authKey) {
		Global.authKey = authKey;
	}

	public static String getUserName() {
		return userName;
	}

	public static void setUserName(String userName) {
		Global.userName = userName;
	}

	public static String getEmail() {
		return email;
	}

	public static void setEmail(String email) {
		Global.email = email;
	}
	
	/**
	 * Canonical paths resolve ".." and links. With base /s/c, /s/c/../x.jpg becomes /s/x.jpg and
	 * fails. Appending the separator stops /s/c2 from matching /s/c.
	 */
	private static boolean isInsideFolder(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}
	
	/**
	 * The cover URL is relative and is prefixed with PIC_BASE_PATH. A null stream is ignored by
	 * the overload below.
	 */
	private void saveCover(int bookID, String coverPath) throws IOException {
		String coverUrlString = downloaders.get(bookID).getCoverUrl();
		InputStream in = NetUtil.downloadUrl(ConstantGDSC.PIC_BASE_PATH + coverUrlString, null);
		
		saveCover(in, coverPath);
	}
	
	/**
	 * Writes only when external storage is mounted and the stream is non-null, copying in
	 * 1024-byte chunks. IO errors are printed, not thrown, so callers cannot tell that a cover
	 * failed.
	 */
	private void saveCover(InputStream in, String coverPath) {
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) 
				&& in != null) {
			byte[] buffer = new byte[1024];
			File f = new File(coverPath);
			//建立封面所在文件夹
			if(!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(f);
				int len;
				while((len = in.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally  {
				try {
					if(os != null) {
						os.flush();
						os.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The input stream is closed here even when the output could not be opened.
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
