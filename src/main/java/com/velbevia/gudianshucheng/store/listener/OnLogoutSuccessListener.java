/*
 * Callback run once the user's logout has completed successfully.
 */
package com.velbevia.gudianshucheng.store.listener;

/**
 * 注销成功的监听接口。
 */
public interface OnLogoutSuccessListener {

	void onLogoutSuccess();
	
}
