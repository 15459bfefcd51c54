/*
 * Converts a string to toneless lower-case pinyin with pinyin4j, one character at a time, for name
 * search.
 */
package com.bratalix.mobile.util;

import android.content.Context;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ChineseToEnglish {

	/**
	 * Pinyin of a name for the name search, e.g. "张三" gives "zhangsan": lower case, no tones,
	 * the first reading of each character; other characters are kept as they are.
	 */
	public static String getPingYin(String src, Context context) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as "v", so e.g. "女" gives "nv".
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		for (char c : src.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// On a format error pinyins stays null, and the character is appended unchanged.
				e.printStackTrace();
			}
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				// Letters, digits and unknown characters pass through; e.g. "A张" gives "Azhang".
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
