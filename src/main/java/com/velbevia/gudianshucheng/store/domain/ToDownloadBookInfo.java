/*
 * Holds a book's ID, file size, title, author, cover URL, trade number and zip flag, all fixed at
 * construction. It has the fields of DownloadInfo except completeSize, but its ID and size are
 * boxed Integers that may be null. Unboxing a null one into DownloadInfo's int parameters would
 * throw.
 */
package com.velbevia.gudianshucheng.store.domain;

public class ToDownloadBookInfo {
	
	private Integer bookID;
	private Integer fileSize;
	private String title;
	private String author;
	private String coverUrl;
	private String outTradeNo;
	private boolean isZip = false;
	
	public ToDownloadBookInfo(Integer bookID, Integer fileSize,
			String title, String author, String coverUrl,
			String outTradeNo, boolean isZip) {
		// Calls Object's constructor, which runs even without this line.
		super();
		this.bookID = bookID;
		this.fileSize = fileSize;
		this.title = title;
		this.author = author;
		this.coverUrl = coverUrl;
		this.outTradeNo = outTradeNo;
		this.isZip = isZip;
	}
	
	public Integer getBookID() {
		return bookID;
	}
	public Integer getFileSize() {
		return fileSize;
	}
	public String getTitle() {
		return title;
	}
	public String getAuthor() {
		return author;
	}
	public String getCoverUrl() {
		return coverUrl;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}
	public boolean isZip() {
		return isZip;
	}
	
	
	
}
