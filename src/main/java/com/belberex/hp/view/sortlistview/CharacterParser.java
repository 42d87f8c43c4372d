package com.belberex.hp.view.sortlistview;

import java.nio.charset.Charset;

/**
 * Turns Chinese text into its pinyin spelling for sorting: each common Chinese character (the
 * first level of GB2312, which that standard orders by pinyin) becomes the lower-case initial of
 * its pinyin; any other character is kept as it is. For example "哈士奇" gives "hsq".
 */
public class CharacterParser {

	/**
	 * The first GB2312 character of each pinyin initial (no word starts with i, u or v).
	 */
	private static final String FIRST_CHARS = "啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
	private static final String INITIALS = "abcdefghjklmnopqrstwxyz";
	/**
	 * Last character of the pinyin-ordered first level, 座.
	 */
	private static final int LAST_CODE = 0xD7F9;

	private static CharacterParser characterParser;
	private final Charset gb2312 = Charset.forName("GB2312");
	private final int[] firstCodes = new int[FIRST_CHARS.length()];

	public static synchronized CharacterParser getInstance() {
		if (characterParser == null) {
			characterParser = new CharacterParser();
		}
		return characterParser;
	}

	private CharacterParser() {
		for (int i = 0; i < firstCodes.length; i++) {
			firstCodes[i] = gbCode(FIRST_CHARS.charAt(i));
		}
	}

	/**
	 * Two-byte GB2312 code of c, or -1 when GB2312 has no such character.
	 */
	private int gbCode(char c) {
		byte[] bytes = String.valueOf(c).getBytes(gb2312);
		return bytes.length < 2 ? -1 : ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
	}

	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			int code = gbCode(c);
			if (code < firstCodes[0] || code > LAST_CODE) {
				buffer.append(c);
				continue;
			}
			int i = firstCodes.length - 1;
			while (code < firstCodes[i]) {
				i--;
			}
			buffer.append(INITIALS.charAt(i));
		}
		return buffer.toString();
	}
}
