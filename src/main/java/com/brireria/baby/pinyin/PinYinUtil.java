package com.brireria.baby.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinYinUtil {

	/** The pinyin of each Chinese character, lowercase without tones; other characters kept (张三 gives zhangsan). */
	public static String getPinYin(String text) {
		return convert(text, false);
	}

	/** The first letter of each Chinese character's pinyin; other characters kept (张三 gives zs). */
	public static String converterToFirstSpell(String text) {
		return convert(text, true);
	}

	private static String convert(String text, boolean firstLetter) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 绿 gives lv, not lü.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		// text must not be null; an empty text gives an empty string.
		for (char c : text.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// Characters with no pinyin, such as letters, digits and punctuation, come back as
			// null and are copied unchanged.
			if (pinyins == null || pinyins.length == 0) {
				sb.append(c);
			} else if (firstLetter) {
				// A character with several readings always takes the first reading listed.
				sb.append(pinyins[0].charAt(0));
			} else {
				sb.append(pinyins[0]);
			}
		}
		return sb.toString();
	}
}
