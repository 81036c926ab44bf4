package com.velbevia.gudianshucheng.store.listener;

import android.view.View;

/**
 * 点击书籍项的监听接口。
 */
public interface OnBooksClickListener {
	
	/**
	 * 当书籍项点击时调用。
	 * 
	 * @param v
	 */
	void onBooksClick(View v);
	
}
