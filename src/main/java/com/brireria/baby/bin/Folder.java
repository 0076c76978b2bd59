package com.brireria.baby.bin;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A MediaStore bucket (a folder of local pictures) and its photos. Folders are equal when their
 * bucket ids are.
 */
public class Folder {
	private String id;
	private String name;
	private ArrayList<Photo> photos = new ArrayList<Photo>();

	public Folder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Photo> getPhotos() {
		return photos;
	}

	@Override
	public boolean equals(Object o) {
		// Compares bucket ids only and handles null, so two folders with null ids are equal;
		// hashCode agrees with this.
		return o instanceof Folder && TextUtils.equals(id, ((Folder) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
