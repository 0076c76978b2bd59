package com.brireria.baby.imagecache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Disk cache of downloaded files under a home folder: one file per URL, named by the URL's MD5,
 * inside a sub-folder when a group name is given.
 */
public class FileCacher {
	private File mHome;

	public FileCacher(File home) {
		mHome = home;
	}

	/** The cached file of url, or null when it has not been stored. */
	public File find(String url, String group) {
		File file = getFile(url, group);
		return file.exists() ? file : null;
	}

	/**
	 * Stores the stream as url's file. The data goes through a temporary file, so a broken
	 * download never leaves a partial file under the URL's name.
	 */
	public File store(String url, String group, InputStream in) throws IOException {
		File file = getFile(url, group);
		file.getParentFile().mkdirs();
		// Created in the target's folder, so the rename stays on one file system.
		File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			if (!tmp.renameTo(file)) {
				throw new IOException("cannot store " + file);
			}
		} finally {
			// After a successful rename tmp no longer exists; otherwise this removes the partial
			// file.
			tmp.delete();
		}
		return file;
	}

	private File getFile(String url, String group) {
		// A null group stores directly under the home folder.
		File dir = group == null ? mHome : new File(mHome, group);
		return new File(dir, md5(url));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Two hex digits per byte, giving 32 lowercase characters for the 16-byte digest.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always available.
			throw new RuntimeException(e);
		}
	}
}
