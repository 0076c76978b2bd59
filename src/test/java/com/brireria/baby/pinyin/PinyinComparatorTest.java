/*
 * Sorts four UserContact objects with PinyinComparator and checks that the names come out in
 * pinyin order: 阿 (a), then the two 李 (li) names, then 张 (zhang).
 */
package com.brireria.baby.pinyin;

import static org.junit.Assert.assertEquals;

import com.brireria.baby.bin.UserContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PinyinComparatorTest {

	/** Contacts sort by the pinyin of their names. */
	@Test
	public void sortsByPinyin() {
		List<UserContact> contacts = new ArrayList<UserContact>();
		for (String name : new String[] { "张三", "李四", "阿明", "李斯文" }) {
			contacts.add(new UserContact(name));
		}
		Collections.sort(contacts, new PinyinComparator());
		List<String> names = new ArrayList<String>();
		for (UserContact contact : contacts) {
			names.add(contact.getName());
		}
		// 李四 (li si) comes before 李斯文 (li si wen) because its pinyin is a prefix of the longer
		// name's.
		assertEquals(Arrays.asList("阿明", "李四", "李斯文", "张三"), names);
	}
}
