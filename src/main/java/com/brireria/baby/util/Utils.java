package com.brireria.baby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class Utils {

	/**
	 * Where the upload copy of src goes (not created here), apart from the photos saved in
	 * IMAGE_PATH; null when src or IMAGE_PATH is null.
	 */
	public static File getTempFile(File src) {
		if (src == null || FileManager.IMAGE_PATH == null) {
			return null;
		}
		// The upload_ prefix keeps the copy from overwriting a same-named original already in
		// IMAGE_PATH.
		return new File(FileManager.IMAGE_PATH, "upload_" + src.getName());
	}

	/** A short client description, e.g. "android;1.0;Pixel 5". */
	public static String getAgent(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// When the lookup fails the version is empty, giving "android;;" followed by the model.
		return "android;" + version + ";" + Build.MODEL;
	}

	/** This install's id: a UUID made on first use and kept in SharedPreferences. */
	public static synchronized String getId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("baby", Context.MODE_PRIVATE);
		// The method is synchronized, so two first calls cannot store two different ids.
		String id = sp.getString("uuid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			// commit() writes synchronously, so the id is stored before it is returned.
			sp.edit().putString("uuid", id).commit();
		}
		return id;
	}

	/** The MIME type from the file name's extension, "application/octet-stream" when unknown. */
	public static String getMimeType(File file) {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		return type == null ? "application/octet-stream" : type;
	}

	/** The map as JSON text; org.json wraps nested maps and lists. */
	public static String hashMapToJson(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}
}
