/*
 * Orders contacts by the pinyin spelling of their names, comparing the converted strings
 * lexicographically.
 */
package com.brireria.baby.pinyin;

import com.brireria.baby.bin.UserContact;

import java.util.Comparator;

public class PinyinComparator implements Comparator<UserContact> {

	@Override
	public int compare(UserContact lhs, UserContact rhs) {
		String pinyin1 = PinYinUtil.getPinYin(lhs.getName());
		String pinyin2 = PinYinUtil.getPinYin(rhs.getName());
		return pinyin1.compareTo(pinyin2);
	}

}
