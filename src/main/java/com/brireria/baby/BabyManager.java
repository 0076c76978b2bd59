/*
 * Lazily creates one shared manager that hands out a home directory, a FileCacher rooted there and
 * an HttpClient built on that cacher. Each getter builds its object on the first call and returns
 * the same object afterwards, so arguments passed to later calls have no effect. getHttpClient
 * goes through getFileCacher, which goes through getHome, so the first of these calls fixes the
 * directory used by all three.
 */
package com.brireria.baby;

import android.content.Context;
import android.os.Environment;

import com.brireria.baby.imagecache.FileCacher;
import com.brireria.baby.imagecache.HttpClient;
import com.brireria.baby.util.FileManager;

import java.io.File;

public class BabyManager {
	private File mHome;
	private static BabyManager INSTANCE;
	private FileCacher mFileCacher;
	private HttpClient mHttpClient;

	private BabyManager() {
		
	}
	
	public static BabyManager getInstance() {
		// The null test runs once outside the lock and again inside it, so two threads racing on
		// the first call still create only one instance.
		if (INSTANCE == null) {
			synchronized (BabyManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new BabyManager();
				}
			}
		}
		
		return INSTANCE;
	}
	
	public boolean init(Context context) {
		return true;
	}
	
	public File getHome(Context context, String name) {
		if (mHome == null) {
			// With external storage mounted the directory is placed there and created; otherwise
			// it falls back to the app cache directory, and no directory is made.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mHome = new File(Environment.getExternalStorageDirectory(), name);
				FileManager.makeDirs(mHome.getAbsolutePath());
			} else {
				mHome = new File(context.getCacheDir(), name);
			}
		}
		
		return mHome;
	}
	
	public FileCacher getFileCacher(Context context, String name) {
		if (mFileCacher == null) {
			// A null name falls back to "baby", but only the name from the first call reaches
			// getHome, because mHome is cached there.
			if (name == null) {
				name = "baby";
			}
			
			mFileCacher = new FileCacher(getHome(context, name));
		}
		
		return mFileCacher;
	}
	
	public HttpClient getHttpClient(Context context) {
		if (mHttpClient == null) {
			mHttpClient = new HttpClient(getFileCacher(context, null));
		}
		
		return mHttpClient;
	}
}
