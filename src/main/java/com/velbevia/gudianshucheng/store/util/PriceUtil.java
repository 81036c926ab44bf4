/*
 * Sorts a book's pair of price values into a display category and writes a price string into a
 * TextView, optionally struck through.
 */
package com.velbevia.gudianshucheng.store.util;

import android.graphics.Paint;
import android.widget.TextView;

public class PriceUtil {
	/**
	 * originalPrice 0 means free; actualPrice -1 means no discount. For example, (30, 15) gives
	 * CUT, (30, 0) gives LIMITED_FREE, and (30, -2) or any negative original gives UNKNOWN.
	 */
	public static GlobalValue.PriceInfo getPriceInfo(int originalPrice, int actualPrice) {
		GlobalValue.PriceInfo priceInfo;
		
		if(0 == originalPrice){
			priceInfo = GlobalValue.PriceInfo.FREE;
		}else if(originalPrice > 0){
			if(-1 == actualPrice){ // 无打折
				// 显示: 原价
				return GlobalValue.PriceInfo.NORMAL;
			}else if(0 == actualPrice){ // 限时免费,折扣为0
				return GlobalValue.PriceInfo.LIMITED_FREE;
			}else if(actualPrice > 0){ // 打折
				return GlobalValue.PriceInfo.CUT;
			}else {
				priceInfo = GlobalValue.PriceInfo.UNKNOWN;
			}
		}else { // originalPrice < 0
			priceInfo = GlobalValue.PriceInfo.UNKNOWN;
		}

		return priceInfo;
	}

	public static void setPrice(TextView tvPrice, String price, boolean showDiscount){
		tvPrice.setText(price);
		
		// When showDiscount is false, the view's paint flags are left as they were.
		if(showDiscount){
			// 中划线, 抗锯齿
			int flag = tvPrice.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
			tvPrice.setPaintFlags(flag);
		} 
	}
}
