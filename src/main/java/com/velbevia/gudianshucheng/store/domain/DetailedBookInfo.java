/*
 * Adds an update date, file size and book ID to a SimpleBookInfo by wrapping it instead of
 * subclassing it. Values are fixed at construction and read through getters.
 */
package com.velbevia.gudianshucheng.store.domain;

public class DetailedBookInfo {
	
	private SimpleBookInfo simpleBookInfo;
	private String updatedDate;
	private Integer fileSize;
	private Integer bookID;
	
	public DetailedBookInfo(SimpleBookInfo simpleBookInfo, String updatedDate, 
			Integer fileSize, Integer bookID) {
		// Calls Object's constructor, which would run even without this line.
		super();
		this.simpleBookInfo = simpleBookInfo;
		this.updatedDate = updatedDate;
		this.fileSize = fileSize;
		this.bookID = bookID;
	}

	public String getUpdatedDate() {
		return updatedDate;
	}

	public Integer getFileSize() {
		return fileSize;
	}

	public Integer getBookID() {
		return bookID;
	}

	public SimpleBookInfo getSimpleBookInfo() {
		return simpleBookInfo;
	}
	
	
}
