/*
 * Logs messages at info or error level under one shared tag; a null message logs as "null".
 */
package com.brireria.baby.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "baby";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
