/*
 * Runs a small HTTP server on localhost port 1135 that returns images from external storage. The
 * request path is treated as a file path. Only a path that names the storage root and whose
 * canonical form lies under it is loaded through ImageUtils.loadByMaxWidth with 1024. That image
 * is encoded as JPEG at quality 100 and sent with a fixed length; any other path gets 404. The
 * constructor calls start(), so creating a MyServer begins listening.
 */
package com.brireria.baby.httpserver;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.brireria.baby.util.ImageUtils;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MyServer extends NanoHTTPD{
	private static final int PORT = 1135; // 端口

	public static final String HOST = String.format("http://localhost:%d/",
			PORT);

	private String storageRoot;

	/**
	 * @throws IOException
	 */
	public MyServer() throws IOException {
		// Listens on localhost alone, the address HOST names, so other devices cannot reach it.
		super("localhost", PORT);
		storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		start();
	}

	@Override
	public Response serve(IHTTPSession session) {
		Response response=null;
		String url= session.getUri();
		File file= new File(url);
		// The canonical check catches paths such as "<root>/../x" that contain the root text but
		// resolve outside it.
		if(url.contains(storageRoot) && isUnderStorageRoot(file)){
			Bitmap bmp = ImageUtils.loadByMaxWidth(url, 1024);
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			InputStream is= new ByteArrayInputStream(baos.toByteArray());
			long byteCount=0;
			try {
				// For a ByteArrayInputStream this is the full length of the JPEG bytes, which the
				// fixed-length response needs.
				byteCount= is.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
			response= newFixedLengthResponse(Response.Status.OK, "image/jpeg",is, byteCount);
		}else{
			response= newFixedLengthResponse(Response.Status.NOT_FOUND, "", "Not Found");
		}
		return response;
	}

	
	private boolean isUnderStorageRoot(File file) {
		try {
			String base = new File(storageRoot).getCanonicalPath();
			// The trailing separator stops a sibling folder such as "<root>x" from passing the
			// prefix test.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public long getBitmapsize(Bitmap bitmap) { // 用于计算bitmap 所占内存
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount(); // API 12 以上
		}
		// Before API 12 the size is bytes per row times the row count.
		return bitmap.getRowBytes() * bitmap.getHeight(); // API 12以前
	}
}
