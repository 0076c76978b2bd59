/*
 * Checks ImageAsyncTask's disk cache. The test uploads a JPEG to a local BackendServer with
 * Download.getResponseForPostFile, takes the served path from the reply's data object, and loads
 * that URL into an ImageView through show. The first load writes exactly one file into the
 * "albums" folder under BabyManager's home for "baby". A second load after the backend is stopped
 * must still show the picture and add no file.
 */
package com.brireria.baby.imagecache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import backend.BackendServer;

import com.brireria.baby.BabyManager;
import com.brireria.baby.Device;
import com.brireria.baby.Page;
import com.brireria.baby.Tasks;
import com.brireria.baby.net.Download;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageAsyncTaskTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private BackendServer backend;

	@After
	public void tearDown() {
		if (backend != null) {
			backend.stop();
		}
	}

	private Bitmap show(String url) throws Exception {
		ImageView view = new ImageView(context);
		view.setTag(url);
		// The third argument, "albums", names the cache folder that is checked below.
		new ImageAsyncTask(context, view, "albums").execute(url);
		Tasks.settle();
		// show returns null when nothing was drawn, so a failed load makes the following getWidth
		// or getHeight call throw.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** A remote image is fetched once into BabyManager's home, in the group's folder, then shown from there with the backend gone. */
	@Test
	public void remoteImageIsCachedOnce() throws Exception {
		backend = new BackendServer();
		backend.start();
		Page.mountStorage();
		File picture = Device.writeJpeg(new File(context.getCacheDir(), "remote.jpg"), 300, 200);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("md5", "remote");
		// The uploaded file's served path becomes the remote URL to load.
		String url = new JSONObject(Download.getResponseForPostFile("http://api.photoapp.example/file", params, picture).getResult())
				.getJSONObject("data").getString("path");

		// The shown bitmap keeps the uploaded 300-pixel width.
		assertEquals(300, show(url).getWidth());
		File[] cached = new File(BabyManager.getInstance().getHome(context, "baby"), "albums").listFiles();
		assertEquals(1, cached.length);
		// The cached file is byte-for-byte the uploaded JPEG.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(cached[0].toPath()));

		backend.stop();
		backend = null;
		// With the backend gone, a height of 200 can only come from the cached copy.
		assertEquals(200, show(url).getHeight());
		// Loading again reused the cached file instead of adding a second one.
		assertEquals(1, cached[0].getParentFile().listFiles().length);
	}
}
