/*
 * Runs UploadPhotosTask against a BackendServer started for each test, using a WebActivity opened
 * at a login url as the task's context. photo() writes a solid-color 1500x1000 JPEG under DCIM in
 * external storage and wraps it as a local Photo. upload() executes the task, waits with
 * Tasks.settle for the serial executor and the main looper to go idle, and returns the task's
 * result list.
 */
package com.brireria.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import backend.BackendServer;

import com.brireria.baby.bin.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadPhotosTaskTest {

	private BackendServer backend;
	private WebActivity activity;

	@Before
	public void setUp() throws Exception {
		backend = new BackendServer();
		backend.start();
		Page.mountStorage();
		activity = Robolectric.buildActivity(WebActivity.class,
				new Intent().putExtra(WebActivity.NEWURL, "http://app.babyalbum.example/login")).setup().get();
	}

	@After
	public void tearDown() {
		// The field is null when a test has already stopped the backend itself.
		if (backend != null) {
			backend.stop();
		}
	}

	private static Photo photo(String name, int color) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888);
		// Different colors give different file bytes, and so a different md5 for each photo.
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Photo photo = new Photo();
		photo.setPath(file.getAbsolutePath());
		photo.setIsLocal(true);
		return photo;
	}

	private ArrayList<Photo> upload(Photo... photos) throws Exception {
		UploadPhotosTask task = new UploadPhotosTask(activity, new ArrayList<Photo>(Arrays.asList(photos)));
		task.execute();
		// The task has finished once settle returns, so get() hands back its result without
		// waiting.
		Tasks.settle();
		return task.get();
	}

	/** An unknown photo is uploaded; a photo whose md5 the backend knows is looked up, not uploaded again; both returned in order. */
	@Test
	public void uploadsUnknownAndReusesKnownPhotos() throws Exception {
		Photo known = photo("known.jpg", 0xff3366cc);
		Photo stored = upload(known).get(0);
		assertEquals(1, backend.getFiles().size());

		// The new photo comes first and the known one second. Only the new one adds a file, for 2
		// in all, and results keep the input order.
		ArrayList<Photo> result = upload(photo("new.jpg", 0xffcc6633), known);
		assertEquals(2, result.size());
		assertEquals(2, backend.getFiles().size());
		JSONObject uploaded = backend.getFiles().get(1);
		assertEquals(uploaded.getString("_id"), result.get(0).getId());
		assertEquals(uploaded.getString("path"), result.get(0).getPath());
		// The 1500-pixel-wide source comes back 1024 wide.
		assertEquals(1024, result.get(0).getWidth());
		assertEquals(stored, result.get(1));
		assertEquals(stored.getPath(), result.get(1).getPath());
	}

	/** With the backend down nothing is returned. */
	@Test
	public void backendDownGivesNothing() throws Exception {
		backend.stop();
		backend = null;
		// With the backend unreachable, the task returns an empty list rather than failing.
		assertTrue(upload(photo("down.jpg", 0xff00ff00)).isEmpty());
	}
}
