package com.velbevia.gudianshucheng.store.listener;

/**
 * 登录成功的监听接口。
 */
public interface OnLoginSuccessListener {
	
	/**
	 * 当用户登录成功时调用。
	 */
	void onLoginSuccess();

}
