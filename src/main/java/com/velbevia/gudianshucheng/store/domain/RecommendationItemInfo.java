/*
 * Attaches a picture path to a RecommendationItem. Because the interface has no methods, users
 * must cast the item to a concrete type such as BookSubject or Link.
 */
package com.velbevia.gudianshucheng.store.domain;

public class RecommendationItemInfo {
	
	String picPath;
	RecommendationItem item;
	
	public RecommendationItemInfo(String picPath, RecommendationItem item){
		this.picPath = picPath;
		this.item = item;
	}
	
	public String getPicPath(){
		return picPath;
	}
	
	public RecommendationItem getItem(){
		return item;
	}
	
}
