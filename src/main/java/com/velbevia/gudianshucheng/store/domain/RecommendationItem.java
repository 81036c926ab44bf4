/*
 * Marker interface with no methods, implemented by BookSubject and Link.
 */
package com.velbevia.gudianshucheng.store.domain;

public interface RecommendationItem {
	
}
