/*
 * Basic display data for one book: cover picture path, title, author, description and two prices,
 * all fixed at construction. BookItemInfo and DetailedBookInfo both wrap it.
 */
package com.velbevia.gudianshucheng.store.domain;

public class SimpleBookInfo {
	
	private String picPath;
	private String title;
	private String author;
	private String description;
	/**
	 * Prices are kept as strings exactly as given, so no arithmetic or formatting is applied here.
	 */
	private String originalPrice;
	private String actualPrice;
	
	public SimpleBookInfo(String picPath, String title, String author, String description, 
			String originalPrice, String actualPrice) {
		this.picPath = picPath;
		this.title = title;
		this.author = author;
		this.description = description;
		this.originalPrice = originalPrice;
		this.actualPrice = actualPrice;
	}

	public String getPicPath() {
		return picPath;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getOriginalPrice() {
		return originalPrice;
	}
	
	public String getActualPrice() {
		return actualPrice;
	}
	
	
}
