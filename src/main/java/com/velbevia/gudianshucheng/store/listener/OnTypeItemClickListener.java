package com.velbevia.gudianshucheng.store.listener;

/**
 * 点击了类型项的监听接口。
 */
public interface OnTypeItemClickListener {
	
	/**
	 * 当类型项被点击时调用。
	 * 
	 * @param typeName
	 */
	void onTypeItemClick(String typeName);

}
