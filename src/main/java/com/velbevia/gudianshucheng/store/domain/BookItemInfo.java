/*
 * Pairs a SimpleBookInfo with a JSONObject for the same book; both are set once in the constructor
 * and only read back through getters.
 */
package com.velbevia.gudianshucheng.store.domain;

import org.json.JSONObject;

public class BookItemInfo {
	
	private SimpleBookInfo simpleBookInfo;
	private JSONObject book;
	
	public BookItemInfo(SimpleBookInfo simpleBookInfo, JSONObject book){
		this.simpleBookInfo = simpleBookInfo;
		this.book = book;
	}
	
	public SimpleBookInfo getSimpleBookInfo(){
		return simpleBookInfo;
	}
	
	public JSONObject getBook() {
		return book;
	}
	
}
