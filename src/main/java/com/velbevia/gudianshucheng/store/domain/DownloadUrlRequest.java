/*
 * Pairs a URL string with a map of string parameters. The map is stored by reference, so later
 * changes to it show through getParameterMap.
 */
package com.velbevia.gudianshucheng.store.domain;

import java.util.Map;

public class DownloadUrlRequest {
	String urlString;
	Map<String, String> parameterMap;
	
	public DownloadUrlRequest(String urlString, Map<String, String> parameterMap){
		this.urlString = urlString;
		this.parameterMap = parameterMap;
	}

	public String getUrlString() {
		return urlString;
	}

	public Map<String, String> getParameterMap() {
		return parameterMap;
	}
	
}
