/*
 * A RecommendationItem that carries a title and a JSONArray of books, stored as given.
 */
package com.velbevia.gudianshucheng.store.domain;

import org.json.JSONArray;

public class BookSubject implements RecommendationItem {

	/**
	 * Package-visible, so classes in this package can read or replace these without the getters.
	 */
	String title;
	JSONArray books;
	
	public BookSubject(String title, JSONArray books){
		this.title = title;
		this.books = books;
	}
	
	public String getTitle() {
		return title;
	}

	public JSONArray getBooks() {
		return books;
	}

	
}
