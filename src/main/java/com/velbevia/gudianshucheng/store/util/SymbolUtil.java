package com.velbevia.gudianshucheng.store.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Currency;
import java.util.Locale;

/**
 * Looks up currency symbols for display.
 */
public class SymbolUtil {
	private static final String TAG = "SymbolUtil";
	public static String getCurrencySymbol(Context context, String currency){
		String symbol = "";
		// The symbol is localised to the device's current locale.
		Configuration cfg = context.getResources().getConfiguration();        
		Locale loc = cfg.locale;
		try {
			// An unknown code throws here and gets the empty symbol.
			Currency ccy = Currency.getInstance(currency.toUpperCase());
			symbol = ccy.getSymbol(loc);
		} catch (IllegalArgumentException e) {
			symbol = "";
			Log.e(TAG, "illegal currency code !");
		}
		
		return symbol;
	}	
}
