package com.brireria.baby.util;

import java.io.File;

/**
 * The app's folders. BaseActivity sets the paths once mounted storage is found; they are null until then.
 */
public class FileManager {

	/**
	 * All of these stay null until set, so read them only after storage is found.
	 */
	public static String ROOT_PATH;
	public static String APK_PATH;
	public static String AVATAR_PATH;
	public static String IMAGE_PATH;
	public static String VIDEO_PATH;
	public static String MP3_PATH;
	public static String RECORD_PATH;
	public static String SAVE_VIDEO_PATH;

	/** Makes the folder and any missing parents. */
	public static void makeDirs(String path) {
		new File(path).mkdirs();
	}

	/** Deletes all files and sub-folders under path, and path itself when deleteThisPath is true. */
	public static void deleteFolderFile(String path, boolean deleteThisPath) {
		delete(new File(path), deleteThisPath);
	}

	private static void delete(File file, boolean deleteThis) {
		// listFiles() is null for a plain file or an unreadable folder, so only the file itself is
		// deleted then.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are always deleted, so a folder is empty by the time its own delete
				// runs.
				delete(child, true);
			}
		}
		if (deleteThis) {
			// Failures are silent; a folder that is still not empty stays in place.
			file.delete();
		}
	}
}
