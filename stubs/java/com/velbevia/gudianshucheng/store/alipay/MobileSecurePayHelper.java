// Stand-in for the Alipay payment SDK's check that the payment service is installed: it always is.
package com.velbevia.gudianshucheng.store.alipay;

import android.content.Context;

public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}
}
