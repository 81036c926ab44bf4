/*
 * A RecommendationItem that wraps a single Uri, set once and read back.
 */
package com.velbevia.gudianshucheng.store.domain;

import android.net.Uri;

public class Link implements RecommendationItem {

	private Uri uri;
	
	public Link(Uri uri){
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}
	
}
