/*
 * Holds one constant: the file name of an APK plugin package.
 */
package com.velbevia.gudianshucheng.store.alipay;

public class PartnerConfig {
	public final static String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
}
