/*
 * Read-only record of one bought book: cover picture path, title, author, buy time, book ID, file
 * size and a zip flag. All of them are set by the constructor, and the class has no setters.
 */
package com.velbevia.gudianshucheng.store.domain;

public class BoughtBookInfo {
	
	private String picPath;
	private String title;
	private String author;
	private String buyTime;
	/**
	 * These are Integer rather than int, so they can hold null, and unboxing a null one into an
	 * int throws.
	 */
	private Integer bookID;
	private Integer fileSize;
	/**
	 * The default false is always overwritten, because the only constructor assigns it.
	 */
	private boolean isZip = false;
	
	public BoughtBookInfo(String picPath, String title, String author, String buyTime, Integer bookID, Integer fileSize, boolean isZip) {
		this.picPath = picPath;
		this.title = title;
		this.author = author;
		this.buyTime = buyTime;
		this.bookID = bookID;
		this.fileSize = fileSize;
		this.isZip = isZip;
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
	
	public String getBuyTime() {
		return buyTime;
	}
	
	public Integer getBookID() {
		return bookID;
	}
	
	public Integer getFileSize() {
		return fileSize;
	}

	public boolean isZip() {
		return isZip;
	}
	
	
	
}
