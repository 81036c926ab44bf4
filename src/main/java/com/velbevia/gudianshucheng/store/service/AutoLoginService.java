/*
 * Logs the user in in the background, using the email and password passed in the start intent,
 * then stores the returned user ID, auth key, name and email in Global. The request runs on the
 * shared thread pool, and its reply goes back through the handler to parse. The service stops
 * itself on each path: missing credentials, a failed request, a null reply, or once parse has
 * finished.
 */
package com.velbevia.gudianshucheng.store.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.velbevia.gudianshucheng.store.engine.Global;
import com.velbevia.gudianshucheng.store.util.ConstantGDSC;
import com.velbevia.gudianshucheng.store.util.NetUtil;
import com.velbevia.gudianshucheng.store.util.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.android.util.Log;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动登录服务。
 */
public class AutoLoginService extends Service {
	
	// 处理消息的Handler。
	private Handler handler = new Handler() {
		
		// The handler is bound to the thread that constructs the service, so parse and the Global
		// writes run there, not on the pool worker.
		public void handleMessage(Message msg) {
			JSONObject jObj = (JSONObject) msg.obj;
			parse(jObj);
		};
		
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 系统重启服务时intent为null，没有登录信息。
		String email = intent == null ? null : intent.getStringExtra("email");
		String password = intent == null ? null : intent.getStringExtra("password");
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			// 网络请求所需数据。
			final Map<String, String> parameterMap = new HashMap<String, String>();
			parameterMap.put("udid", Global.getUdid());
			parameterMap.put("appid", ConstantGDSC.VALUE_PARAM_APPID);
			parameterMap.put("version", Global.getVersionName());
			parameterMap.put("email", email);
			parameterMap.put("password", password);
			// 执行登录操作。
			ThreadPoolUtils.execute(new Runnable() {
				
				@Override
				public void run() {
					try {
						JSONObject jObj = NetUtil.getJSONFromUrl(ConstantGDSC.LOG_IN_URL_STR, parameterMap);
						// Message what 0 carries the reply, which may be null, as msg.obj to
						// handleMessage.
						handler.obtainMessage(0, jObj).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
						stopSelf();
					}
				}
				
			});
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 解析用户信息。
	 * 
	 * @param jObj
	 */
	private void parse(JSONObject jObj) {
		if (jObj != null) {
			try {
				int status = jObj.getInt("status");
				if (status == 0) {
					// Every field is read before any Global setter runs, so a missing key throws
					// first and nothing from a partial reply is stored.
					JSONObject data = jObj.getJSONObject("data");
					String userId = data.getString("userid");
					String authKey = data.getString("auth_key");
					String username = data.getString("username");
					String email = data.getString("email");
					// 将用户信息保存到应用。
					Global.setAuthKey(authKey);
					Global.setUserId(userId);
					Global.setUserName(username);
					Global.setEmail(email);
					Log.d(getClass().getSimpleName(), "自动登录成功");
				} else {
					String description = jObj.getString("description");
					Log.d(getClass().getSimpleName(), "自动登录失败：" + description);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// 完成解析工作之后服务停止运行。
				stopSelf();
			}
		} else {
			stopSelf();
		}
	}
	
}
