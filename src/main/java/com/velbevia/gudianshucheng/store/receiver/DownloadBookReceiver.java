/*
 * Asks the server whether the book held in Global's pending-download info has been bought, each
 * time its broadcast arrives. If it has, it cancels the alarm, posts a notification that opens
 * DownloadManageActivity, and broadcasts that the book can now be downloaded. The network query
 * runs on the shared thread pool, and parseIsBuy turns the reply into a yes or no.
 */
package com.velbevia.gudianshucheng.store.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velbevia.gudianshucheng.store.R;
import com.velbevia.gudianshucheng.store.activity.DownloadManageActivity;
import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.Log;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时查询服务器，检测这本书是不是已经被用户购买了，如果被购买了就通知用户下载。
 */
public class DownloadBookReceiver extends BroadcastReceiver {

	/**
	 * Does nothing when no book is pending (null ID); the query sends only the book ID and the
	 * device udid.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		final Map<String, String> parameterMap = new HashMap<String, String>(1);
		Integer bookID = Global.getToDownloadBookInfo().getBookID();
		if (bookID != null) {
			Log.d(getClass().getSimpleName(), "query server to download");
			parameterMap.put("id", String.valueOf(bookID));
			parameterMap.put("udid", Global.getUdid());
			// 执行查询和通知操作。
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Any exception here, thrown by the request or by the steps below, is only
						// printed by the catch, and the alarm is left untouched.
						JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.CHECK_IS_BUY_URL_STR, parameterMap);
						if (parseIsBuy(jObj)) {
							// 停止闹钟服务。
							Intent cancel = new Intent("android.intent.action.tryToDownloadBook");
							// AlarmManager.cancel removes only alarms whose PendingIntent is
							// equal, so this action and request code 0 must match the ones the
							// alarm was set with.
							PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(),
									0, cancel, 0);
							AlarmManager asm = (AlarmManager) context
									.getSystemService(Context.ALARM_SERVICE);
							asm.cancel(sender);
							// 显示通知
							NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							Notification notification = new Notification();
							notification.icon = R.drawable.icon;
							notification.tickerText = "您可以下载《" + Global.getToDownloadBookInfo().getTitle() + "》了。";
							notification.defaults = Notification.DEFAULT_LIGHTS;
							notification.flags = Notification.FLAG_AUTO_CANCEL;
							Intent notificationIntent = new Intent(context.getApplicationContext(),
									DownloadManageActivity.class);
							// The downloadBoughtBook extra marks the activity launch as coming
							// from this notice; FLAG_AUTO_CANCEL clears the notice once tapped.
							notificationIntent.putExtra("downloadBoughtBook", true);
							PendingIntent contentItent = PendingIntent.getActivity(context.getApplicationContext(), 0,
									notificationIntent, 0);
							notification.setLatestEventInfo(context.getApplicationContext(), "《" + Global.getToDownloadBookInfo().getTitle() + "》", "请点击下载。", contentItent);
							// Reusing ID 0 means a later notice from this receiver replaces this
							// one instead of stacking.
							nm.notify(0, notification);
							Log.d(DownloadBookReceiver.class.getSimpleName(), "notify");
							// 发送广播。
							Intent candownloadBookIntent = new Intent(
									"android.intent.action.canDownloadBook");
							context.sendBroadcast(candownloadBookIntent);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			});
		}
	}

	/**
	 * 解析是否购买。
	 * 
	 * @param jObj
	 * @return
	 */
	private boolean parseIsBuy(JSONObject jObj) {
		// True only for a non-null reply whose status is 0; a null reply, a missing or non-integer
		// status, or any other status all give false.
		boolean isBuy = false;
		if (jObj != null) {
			try {
				int status = jObj.getInt("status");
				if (status == 0) {
					isBuy = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return isBuy;
	}

}
