/*
 * Snapshot of one book download: its ID, total file size, completed amount, title, author text,
 * trade number, zip flag and cover URL, all fixed in the constructor. It uses primitive ints, so
 * unlike the Integer-based book records it cannot hold a null ID or size.
 */
package com.velbevia.gudianshucheng.store.domain;

public class DownloadInfo {
	private int bookID;
	private int fileSize;
	/**
	 * Nothing here keeps this between 0 and fileSize; any value passed in is stored as it is.
	 */
	private int completeSize;
	private String title;
	private String authorStr;
	private String outTradeNo;
	
	private boolean isZip = false;
	private String coverUrl;
	
	public DownloadInfo(int bookID, int fileSize, int completeSize, String title,
			String authorStr, String outTradeNo, boolean isZip, String coverUrl) {
		super();
		this.bookID = bookID;
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.title = title;
		this.authorStr = authorStr;
		this.outTradeNo = outTradeNo;
		this.isZip = isZip;
		this.coverUrl = coverUrl;
	}
	
	public int getBookID() {
		return bookID;
	}
	public int getFileSize() {
		return fileSize;
	}
	public int getCompleteSize() {
		return completeSize;
	}
	public String getTitle() {
		return title;
	}
	public String getAuthorStr() {
		return authorStr;
	}

	public String getOutTradeNo() {
		return outTradeNo;
	}

	public boolean isZip() {
		return isZip;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
	
	/**
	 * Lists every field in declaration order, and string concatenation prints any null string
	 * field as the text null.
	 */
	@Override
	public String toString() {
		return "DownloadInfo [bookID=" + bookID + ", fileSize=" + fileSize + ", completeSize=" + completeSize
				+ ", title=" + title + ", authorStr=" + authorStr + ", outTradeNo=" + outTradeNo + ", isZip=" + isZip
				+ ", coverUrl=" + coverUrl + "]";
	}

	
}
