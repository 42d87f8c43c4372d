package com.belberex.hp.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckUtil {

	/** 是否是数字 **/

	public static boolean isNumber(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");

		Matcher isNum = pattern.matcher(str);

		// The pattern "[0-9]*" also matches "", so an empty string is rejected here.
		return ("").equals(str) ? false : (isNum.matches() ? true : false);

	}

	/** 手机号格式验证 **/
	public static boolean isMobileNO(String mobiles) {
		// The number needs eleven digits, a leading 1 and a second digit of 3, 4, 5, 7 or 8. For
		// example, 13812345678 passes.
		Pattern p = Pattern.compile("^[1][34578][0-9]{9}$");
		Matcher m = p.matcher(mobiles);
		boolean flag = m.matches();
		return flag;
	}

	/** 邮箱格式验证 **/
	public static boolean isEmail(String email) {
		// A local part, an "@", then at least one dot-separated domain label before a 2+ letter
		// top-level domain. For example, pet.owner@example.com passes.
		Pattern p = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
		return email != null && p.matcher(email).matches();
	}

	/**
	 * 判断一个字符串是不是json [] {}
	 */
	public static boolean isJson(String cache) {
		if (TextUtils.isEmpty(cache))
			return false;

		char[] strChar = cache.substring(0, 1).toCharArray();
		char firstChar = strChar[0];

		// Only the first character is checked, with no trimming, so " {" gives false.
		return firstChar == '{' || firstChar == '[';
	}

}
