/*
 * Builds Photo objects through Photo.getPhotoFromJsonObject and checks the parsed fields and
 * equality. Two photos are equal when their _id values match, whatever their other fields. A photo
 * with no _id equals no other photo but can still be found and removed from a list.
 */
package com.brireria.baby.bin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	/** id from _id, extension lowercased, text from "text", gallery id; missing keys stay unset; equal when the ids are. */
	@Test
	public void parsesTheServersPhoto() throws Exception {
		// The extension "MP4" is stored lowercased as "mp4", which isMp4 accepts. Height is not
		// given, so it stays 0.
		Photo photo = Photo.getPhotoFromJsonObject(new JSONObject().put("_id", "p1").put("extension", "MP4").put("width", 640)
				.put("text", "hi").put("gallery", new JSONObject().put("_id", "gal")));
		assertEquals("p1", photo.getId());
		assertEquals("mp4", photo.getExtension());
		assertTrue(photo.isMp4());
		assertEquals(640, photo.getWidth());
		assertEquals("hi", photo.getText());
		assertEquals("gal", photo.getGalleryId());
		assertNull(photo.getPath());
		assertEquals(0, photo.getHeight());
		assertNull(Photo.getPhotoFromJsonObject(null));

		// The path differs but the _id "p1" matches, so equality depends on _id alone.
		Photo same = Photo.getPhotoFromJsonObject(new JSONObject().put("_id", "p1").put("path", "http://x/other.jpg"));
		assertEquals(photo, same);
		assertFalse(photo.equals(Photo.getPhotoFromJsonObject(new JSONObject().put("_id", "p2"))));
	}

	/** A photo from JSON without _id equals no other photo, and a list still finds and removes it. */
	@Test
	public void photoWithoutIdComparesWithoutThrowing() throws Exception {
		// Only a path is set, so this photo's id is unset.
		Photo noId = Photo.getPhotoFromJsonObject(new JSONObject().put("path", "/sdcard/a.jpg"));
		Photo p1 = Photo.getPhotoFromJsonObject(new JSONObject().put("_id", "p1"));
		assertFalse(p1.equals(noId));
		assertFalse(noId.equals(p1));
		assertFalse(noId.equals(Photo.getPhotoFromJsonObject(new JSONObject().put("path", "/sdcard/b.jpg"))));
		List<Photo> list = new ArrayList<Photo>(Arrays.asList(p1, noId));
		// ArrayList.remove calls noId.equals on each element. It is false against p1 and true
		// against noId itself, so index 1 is removed and [p1] is left.
		assertTrue(list.remove(noId));
		assertEquals(Arrays.asList(p1), list);
	}
}
