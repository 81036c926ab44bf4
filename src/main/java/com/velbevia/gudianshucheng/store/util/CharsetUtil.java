/*
 * Re-decodes strings by turning them into bytes in one charset and building a new string from
 * those bytes in another; both overloads return null for null input.
 */
package com.velbevia.gudianshucheng.store.util;

import java.io.UnsupportedEncodingException;

public class CharsetUtil {

	public static final String UTF_8 = "UTF-8";
	public static final String GBK = "GBK";
	
	/**
	 * 将字符串按默认编码取得的字节用新的字符编码重新生成
	 * */
	public static String changeCharset(String str, String newCharset) {
		if (str != null) {
			// Bytes come from the platform default charset, so the same call can give different
			// results on devices with different defaults.
			byte[] bs = str.getBytes();    // 用默认字符编码取得字节
			try {
				return new String(bs, newCharset);    // 用新的字符编码生成字符串
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 字符串编码转换
	 * @param str:要转换编码的字符串
	 * @param oldCharset:原编码
	 * @param newCharset:目标编码
	 * @return 转换编码后的字符串
	 */
	public static String changeCharset(String str, String oldCharset,  
	    String newCharset) {
		if (str != null) {
			byte[] bs = null;
			try {
				bs = str.getBytes(oldCharset);    // 用源字符编码取得字节
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				// If newCharset is not supported, the exception is printed and the method returns
				// null.
				return new String(bs, newCharset);    // 用新的字符编码生成字符串
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
