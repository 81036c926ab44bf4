/*
 * Groups recommendation content into three lists. The first two hold RecommendationItemInfo
 * entries, each a picture path plus an item such as a BookSubject or Link, and the third holds
 * BookItemInfo entries. The lists are stored by reference, not copied.
 */
package com.velbevia.gudianshucheng.store.domain;

import java.util.List;

public class RecommendationInfo {

	List<RecommendationItemInfo> lv1ItemInfoList;
	List<RecommendationItemInfo> lv2ItemInfoList;
	List<BookItemInfo> lv3ItemInfoList;
	
	public RecommendationInfo(List<RecommendationItemInfo> lv1ItemInfoList,
			List<RecommendationItemInfo> lv2ItemInfoList,
			List<BookItemInfo> lv3ItemInfoList){
		
		this.lv1ItemInfoList = lv1ItemInfoList;
		this.lv2ItemInfoList = lv2ItemInfoList;
		this.lv3ItemInfoList = lv3ItemInfoList;
		
	}

	public List<RecommendationItemInfo> getLv1ItemInfoList() {
		return lv1ItemInfoList;
	}

	public List<RecommendationItemInfo> getLv2ItemInfoList() {
		return lv2ItemInfoList;
	}

	public List<BookItemInfo> getLv3ItemInfoList() {
		return lv3ItemInfoList;
	}
	
}
