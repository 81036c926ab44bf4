package com.velbevia.gudianshucheng.store.listener;

import org.json.JSONObject;

/**
 * 点击了书籍项的监听接口。
 */
public interface OnBookItemClickListener {
	
	/**
	 * 当书籍项被点击时调用。
	 * 
	 * @param bookInfo
	 */
	void onBookItemClick(JSONObject bookInfo);
	
}
