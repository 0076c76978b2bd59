package com.brireria.baby.imagecache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One shared in-memory cache of decoded bitmaps, keyed by file path or URL, holding up to an
 * eighth of the heap.
 */
public class ImageManager {
	private static ImageManager INSTANCE;
	private LruCache<String, Bitmap> mCache;

	private ImageManager() {
		// The limit is in bytes because sizeOf returns each bitmap's byte count; a 64 MB heap
		// gives an 8 MB cache.
		mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	public static synchronized ImageManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ImageManager();
		}
		return INSTANCE;
	}

	/** The bitmap cached for key, or null. */
	public Bitmap getCacheBitmap(String key) {
		return mCache.get(key);
	}

	public void putCacheBitmap(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}
}
