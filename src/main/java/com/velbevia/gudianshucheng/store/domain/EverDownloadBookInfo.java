/*
 * Read-only record of a downloaded book: cover path, title, author, book ID, file size and zip
 * flag. It has the same fields as BoughtBookInfo except the buy time.
 */
package com.velbevia.gudianshucheng.store.domain;

public class EverDownloadBookInfo {
	
	private String picPath;
	private String title;
	private String author;
	/**
	 * These boxed fields hold null if null is passed in, and the getters return them boxed.
	 */
	private Integer bookID;
	private Integer fileSize;
	private boolean isZip = false;
	
	public EverDownloadBookInfo(String picPath, String title, String author, Integer bookID, Integer fileSize, boolean isZip) {
		this.picPath = picPath;
		this.title = title;
		this.author = author;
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
