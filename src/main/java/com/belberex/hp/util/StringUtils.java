package com.belberex.hp.util;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * True for null or "". Blank text such as " " is not empty: nothing here trims.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
