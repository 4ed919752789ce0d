/*
 * Scans code points rather than chars, so Han characters outside the Basic Multilingual Plane
 * count too; null and empty strings give false.
 */
package com.brivinia.customer.product.start.utils;

public class CharUtils {

	/**
	 * 字符串中含有至少一个汉字时返回true
	 */
	public static final boolean isChinese(String str) {
		if (str == null) {
			return false;
		}
		return str.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
	}
}
