/*
 * Turns JSON book records into the store's domain objects: book summaries, detailed books, bought
 * and downloaded book entries, category types, book groups and app messages. getSimpleBookInfo is
 * the base parser. getDetailedBookInfo builds on it, and getBookItemInfoList reuses it for each
 * element of the array held by a BookSubject. A list is therefore read by calling getBookSubject
 * first and then getBookItemInfoList on its result. Methods that declare JSONException pass a
 * missing or mistyped key to the caller. The bought, downloaded and list methods catch it instead
 * and yield null or skip the element.
 */
package com.velbevia.gudianshucheng.store.util;

import com.velbevia.gudianshucheng.store.domain.AppMessage;
import com.velbevia.gudianshucheng.store.domain.BookItemInfo;
import com.velbevia.gudianshucheng.store.domain.BookSubject;
import com.velbevia.gudianshucheng.store.domain.BoughtBookInfo;
import com.velbevia.gudianshucheng.store.domain.DetailedBookInfo;
import com.velbevia.gudianshucheng.store.domain.EverDownloadBookInfo;
import com.velbevia.gudianshucheng.store.domain.SimpleBookInfo;
import com.velbevia.gudianshucheng.store.domain.TypeItemInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	private static final String TAG = "JsonUtil";

	/**
	 * 根据json,返回简单的书籍信息
	 * @param book
	 * @return
	 * @throws JSONException 
	 */
	public static SimpleBookInfo getSimpleBookInfo(JSONObject book) throws JSONException {
		// Each getString throws JSONException when its key is absent, so one missing field fails
		// the whole record; both prices are kept as strings here, not parsed.
		String picPath = book.getString("book_pic");
		String title = book.getString("book_title");
		String author = book.getString("book_author");
		String description = book.getString("book_description");
		String originalPrice = book.getString("book_price_android");
		String actualPrice = book.getString("book_price_s_android");

		return new SimpleBookInfo(picPath, title, author, description,
				originalPrice, actualPrice);
	}

	/**
	 * 根据json,返回本书的详细信息
	 * @param book
	 * @return
	 * @throws JSONException 
	 */
	public static DetailedBookInfo getDetailedBookInfo(JSONObject book) throws JSONException {
		// Reuses the simple parser for the shared fields, so a detailed record must also carry
		// every key that parser reads.
		SimpleBookInfo simpleBookInfo = getSimpleBookInfo(book);

		String updatedDate = book.getString("book_created_at");
		int fileSize = book.getInt("book_filesize5");
		int bookID = book.getInt("book_id");

		return new DetailedBookInfo(simpleBookInfo, updatedDate, fileSize, bookID);
	}

	/**
	 * Unlike the parsers above, this catches JSONException itself: the trace is printed and null
	 * is returned, so callers must check for null.
	 */
	public static BoughtBookInfo getBoughtBookInfo(JSONObject book) {
		BoughtBookInfo boughtBookInfo = null;
		try {
			String picPath = book.getString("book_pic");
			String title = book.getString("book_title");
			String author = book.getString("book_author");
			int bookID = book.getInt("book_id");
			// The date comes from "thetime" here, not from "book_created_at" as in the detailed
			// parser.
			String updatedDate = book.getString("thetime");
			int fileSize = book.getInt("book_filesize5");
			String downType = book.getString("book_downtype5");
			boolean isCompilation = false;
			// Only the exact lowercase string "zip" marks a compilation; "ZIP" or any other value
			// gives false.
			if("zip".equals(downType)) isCompilation = true;
		
			boughtBookInfo = new BoughtBookInfo(picPath, title, author, updatedDate, bookID, fileSize, isCompilation);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return boughtBookInfo;		
	}
	
	/**
	 * Same fields as the bought-book parser minus the date; returns null when any key is missing
	 * or mistyped.
	 */
	public static EverDownloadBookInfo getEverDownloadBookInfo(JSONObject book) {
		EverDownloadBookInfo everDownloadBookInfo = null;
		try {
			String picPath = book.getString("book_pic");
			String title = book.getString("book_title");
			String author = book.getString("book_author");
			int bookID = book.getInt("book_id");
			int fileSize = book.getInt("book_filesize5");
			String downType = book.getString("book_downtype5");
			boolean isCompilation = false;
			if("zip".equals(downType)) isCompilation = true;
		
			everDownloadBookInfo = new EverDownloadBookInfo(picPath, title, author, bookID, fileSize, isCompilation);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return everDownloadBookInfo;		
	}


	/**
	 * 根据json,获取 类型的信息
	 * @param type
	 * @return
	 * @throws JSONException 
	 */
	public static TypeItemInfo getTypeItemInfo(JSONObject type) throws JSONException {
		String name = type.getString("type_name");
		String description = type.getString("type_description");

		return new TypeItemInfo(name, description);
	}

	/**
	 * 根据json,获取一组书籍
	 * @param jObj
	 * @param typeName
	 * @return
	 * @throws JSONException 
	 */
	public static BookSubject getBookSubject(JSONObject jObj, String typeName) throws JSONException {
		// Stays null and is returned as null when status is non-zero, after the response's
		// description is logged.
		BookSubject bookSubject = null;  
		
		int status = jObj.getInt("status");
		// Read before the status check, so "description" must be present even in a successful
		// response.
		String jsonDescription = jObj.getString("description");

		if (status == 0) {
			JSONArray books = null;
			int total = jObj.getInt("total");
			// With total 0 or below, "data" is never read and the subject carries a null array;
			// with total 3 the "data" array is fetched.
			if(total > 0){
				books = jObj.getJSONArray("data");
			}
			bookSubject = new BookSubject(typeName, books);
		} else {
			Log.e(JsonUtil.class.getSimpleName(), jsonDescription);
		}
		
		return bookSubject;
	}

	public static List<BookItemInfo> getBookItemInfoList(BookSubject bookSubject) {
		// Stays null, not an empty list, when the subject's array is null or empty.
		List<BookItemInfo> bookItemInfoList = null;

		JSONArray books = bookSubject.getBooks();

		if(books != null && books.length() > 0){
			bookItemInfoList = new ArrayList<BookItemInfo>(books.length());
				for(int i=0; i < books.length(); i++){
					// The try covers one element at a time, so a malformed book is skipped and the
					// rest are still added; the list can end up shorter than the array.
					try {
						JSONObject book = books.getJSONObject(i);
						// Keeps the raw JSONObject next to the parsed summary.
						BookItemInfo item = new BookItemInfo(getSimpleBookInfo(book), book);

						bookItemInfoList.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		}

		return bookItemInfoList;
	}
	
	/**
	 * 根据json,获取 消息 
	 * @param jObj
	 * @return
	 * @throws JSONException 
	 */
	public static AppMessage getMessage(JSONObject jObj) throws JSONException {
		// Each key throws JSONException when absent, and message_id must convert to an int.
		int id = jObj.getInt("message_id");
		String info = jObj.getString("message_info");
		String url = jObj.getString("message_url");
		
		return new AppMessage(id, info, url);
	}

}
