/*
 * Two integer identifiers, 1 and 2, derived from a zero base.
 */
package com.velbevia.gudianshucheng.store.alipay;

public final class AlixId {

	public static final int BASE_ID = 0;
	public static final int RQF_PAY = BASE_ID + 1;
	public static final int RQF_INSTALL_CHECK = BASE_ID + 2;

}
