package com.brireria.baby.bin;

/**
 * A phone contact, sorted by name (PinyinComparator).
 */
public class UserContact {

	/**
	 * Set once by the constructor; there is no setter.
	 */
	private String name;

	public UserContact(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
