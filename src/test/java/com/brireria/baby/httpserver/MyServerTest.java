package com.brireria.baby.httpserver;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.brireria.baby.Device;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyServerTest {

	/** The storage root of the Application that started the server: the first test's. */
	private static File root;

	@Before
	public void setUp() {
		// Only the first test's root is kept, because the running server serves that root; later
		// tests must write under it.
		if (root == null) {
			root = Environment.getExternalStorageDirectory();
		}
	}

	private static HttpURLConnection get(String path) throws Exception {
		// A file's absolute path is used as the URL path after MyServer.HOST.
		return (HttpURLConnection) new URL(MyServer.HOST + path).openConnection();
	}

	/** A picture under external storage comes back as a JPEG at most 1024 wide. */
	@Test
	public void servesAScaledJpeg() throws Exception {
		HttpURLConnection conn = get(Device.writeJpeg(new File(root, "DCIM/big.jpg"), 1500, 1000).getAbsolutePath());
		assertEquals(200, conn.getResponseCode());
		assertEquals("image/jpeg", conn.getContentType());
		Bitmap served = BitmapFactory.decodeStream(conn.getInputStream());
		assertEquals(1024, served.getWidth());
		// 1500x1000 scaled to width 1024 keeps the aspect: 1000 * 1024 / 1500 = 682.67, truncated
		// to 682.
		assertEquals(682, served.getHeight());
	}

	/** Paths outside external storage, a ../ escape and a sibling folder sharing the root's prefix give 404. */
	@Test
	public void refusesPathsOutsideStorage() throws Exception {
		Device.writeJpeg(new File(root.getParentFile(), "outside.jpg"), 10, 10);
		// root plus "2" shares root's text as a prefix but is a different folder, so a plain
		// prefix check would let it through.
		Device.writeJpeg(new File(root.getPath() + "2", "sibling.jpg"), 10, 10);
		String[] paths = { root.getParent() + "/outside.jpg", root + "/../outside.jpg", root + "2/sibling.jpg" };
		for (String path : paths) {
			assertEquals(path, 404, get(path).getResponseCode());
		}
	}

	/** The server listens on localhost alone: another address of this machine is refused. */
	@Test(expected = ConnectException.class)
	public void listensOnLocalhostOnly() throws Exception {
		new Socket("127.0.0.2", 1135).close();
	}
}
