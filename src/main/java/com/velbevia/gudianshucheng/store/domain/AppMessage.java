package com.velbevia.gudianshucheng.store.domain;

/**
 * A message from the server: its id, text and link.
 */
public class AppMessage {

	private int id;
	private String info;
	private String url;

	public AppMessage(int id, String info, String url) {
		this.id = id;
		this.info = info;
		this.url = url;
	}
}
