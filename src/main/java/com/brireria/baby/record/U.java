package com.brireria.baby.record;

import android.os.Environment;

import com.brireria.baby.util.FileManager;

public class U {

	/** Where recordings are written and played from; BaseActivity has set RECORD_PATH before RecordActivity runs. */
	public static final String DATA_DIRECTORY = FileManager.RECORD_PATH;

	public static boolean sdCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
