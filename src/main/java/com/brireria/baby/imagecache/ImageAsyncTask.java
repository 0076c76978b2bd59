package com.brireria.baby.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.brireria.baby.BabyManager;
import com.brireria.baby.util.ImageUtils;

import java.io.File;

/**
 * Loads one image (a local file path, or a URL fetched through the shared HttpClient), decodes it,
 * caches it in ImageManager and shows it on the ImageView if the view's tag still equals the path.
 */
public class ImageAsyncTask extends AsyncTask<String, Void, Bitmap> {
	private static final int THUMBNAIL_WIDTH = 200;

	private ImageView mImageView;
	private int mMaxWidth;
	private HttpClient mHttpClient;
	private String mGroup;
	private String mPath;

	/** For a local file: a small thumbnail when thumbnail is true, else a screen-wide image. */
	public ImageAsyncTask(Context context, ImageView imageView, boolean thumbnail) {
		mImageView = imageView;
		// Thumbnails are capped at 200 px wide; full images at the screen width in pixels.
		mMaxWidth = thumbnail ? THUMBNAIL_WIDTH : context.getResources().getDisplayMetrics().widthPixels;
	}

	/** For a remote image, cached on disk under BabyManager's home in the group's folder. */
	public ImageAsyncTask(Context context, ImageView imageView, String group) {
		mImageView = imageView;
		mMaxWidth = context.getResources().getDisplayMetrics().widthPixels;
		mHttpClient = BabyManager.getInstance().getHttpClient(context);
		mGroup = group;
	}

	/** Shows the bitmap cached for path at once; false when there is none (or it was recycled). */
	public boolean hasSetImage(String path) {
		Bitmap bitmap = ImageManager.getInstance().getCacheBitmap(path);
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}
		mImageView.setImageBitmap(bitmap);
		return true;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		mPath = params[0];
		String file = mPath;
		// Only the remote constructor sets mHttpClient; a local task decodes the path directly.
		if (mHttpClient != null) {
			File cached = mHttpClient.getFile(mPath, mGroup);
			if (cached == null) {
				// A failed fetch shows nothing and caches nothing.
				return null;
			}
			file = cached.getAbsolutePath();
		}
		Bitmap bitmap = ImageUtils.loadByMaxWidth(file, mMaxWidth);
		if (bitmap != null) {
			// Keyed by the original path or URL, not the cache file, so hasSetImage() lookups find
			// it.
			ImageManager.getInstance().putCacheBitmap(mPath, bitmap);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Adapters recycle views, so the bitmap is only shown while the view still wants this path.
		if (result != null && mImageView != null && mPath.equals(mImageView.getTag())) {
			mImageView.setImageBitmap(result);
		}
	}
}
