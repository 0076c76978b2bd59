package com.brireria.baby.imagecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches URLs into a FileCacher. A URL already in the cache is read from there and not fetched
 * again.
 */
public class HttpClient {
	private FileCacher mFileCacher;

	public HttpClient(FileCacher fileCacher) {
		mFileCacher = fileCacher;
	}

	/** The cached file of url in group, downloaded first when needed; null when the fetch fails. */
	public File getFile(String url, String group) {
		File file = mFileCacher.find(url, group);
		// A cached file is complete, because store() only renames it into place after the whole
		// download.
		if (file != null) {
			return file;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200 fails without caching anything, so the next call tries
			// again.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return mFileCacher.store(url, group, in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
