/*
 * Hashes a file's contents with MD5 by streaming it in 8 KB chunks, then renders the 16-byte
 * digest as 32 lowercase hex characters.
 */
package com.brireria.baby.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

	/** Lowercase hex MD5 of the file's bytes, or null when the file can't be read. */
	public static String toFileMD5(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// Masking with 0xff keeps negative bytes to two hex digits: a byte of -1 prints as
				// ff, not a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return null;
		} finally {
			// The stream is closed whether hashing succeeded or not; an error on close is ignored
			// so the result still returns.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
