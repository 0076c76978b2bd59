/*
 * Shows a picked image behind a fixed clip frame and, on next, turns the framed area into an image
 * of the requested crop size. onCreate reads the extras and computes the on-screen frame size from
 * the screen and bar heights. initViews then passes that size to both CutCoverImageView and
 * ClipView, and a background task loads and rotates the image. Next captures the window's drawing
 * cache, cuts out the frame region, scales it, saves a JPEG and returns it under "photos",
 * optionally after uploading it first.
 */
package com.brireria.baby.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brireria.baby.BaseActivity;
import com.brireria.baby.R;
import com.brireria.baby.UploadPhotosTask;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.LayoutUtil;
import com.brireria.baby.view.ClipView;
import com.brireria.baby.view.CutCoverImageView;

import java.io.File;
import java.util.ArrayList;

public class CropPhotoActivity extends BaseActivity {

	/**
	 * Intent extra keys. When an extra is absent, width and height default to 500 and upload
	 * defaults to false.
	 */
	public static String IMAGE_PATH_KEY = "IMAGE_PATH";
	public static String CROP_WIDTH_KEY = "CROP_WIDTH_KEY";
	public static String CROP_HEIGHT_KEY = "CROP_HEIGHT";
	public static String CROP_UPLOAD_KEY = "CROP_UPLOAD";

	private CutCoverImageView cutCoverImageView;
	private RelativeLayout topBar;
	private ClipView clipview;
	private int screenWidth;
	private int screenHeight;
	/**
	 * The usable area: the full screen width, and the screen height minus the status bar and top
	 * bar from getBarHeight.
	 */
	private int width;
	private int height;
	private int statusBarHeight = 0;
	private int titleBarHeight = 0;
	private String mImagePath;

	private int mCropWidth;
	private int mCropHeight;
	/**
	 * Size of the clip frame on screen in pixels, with the same aspect ratio as the crop size.
	 */
	private int mCutFrameWidth;
	private int mCutFrameHeight;
	private Bitmap mCoverBitmap;

	public boolean mCropUpload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_photo);
		mImagePath = getIntent().getStringExtra(IMAGE_PATH_KEY);
		mCropWidth = getIntent().getIntExtra(CROP_WIDTH_KEY, 500);
		mCropHeight = getIntent().getIntExtra(CROP_HEIGHT_KEY, 500);
		mCropUpload = getIntent().getBooleanExtra(CROP_UPLOAD_KEY, false);

		topBar = (RelativeLayout) findViewById(R.id.top_layout);
		Display d = getWindowManager().getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// getBarHeight later overwrites this with a fixed 25 dp, so the bar height does not use
		// frame.top.
		statusBarHeight = frame.top;
		width = screenWidth;
		height = screenHeight - getBarHeight();
		// A wide or square crop fixes the frame width at width minus 200. For example, a 1080-wide
		// screen with a 500x300 crop gives 880 x 528. A taller crop fixes the frame height at
		// height minus 200 instead. Integer division truncates.
		if (mCropWidth >= mCropHeight) {
			mCutFrameWidth = width - 200;
			mCutFrameHeight = mCutFrameWidth * mCropHeight / mCropWidth;
		} else {
			mCutFrameHeight = height - 200;
			mCutFrameWidth = mCutFrameHeight * mCropWidth / mCropHeight;
		}
		// initViews needs the frame size computed above. The load starts afterwards because its
		// onPostExecute uses cutCoverImageView.
		initViews();
		new SetAvatarCoverTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 图片短边小于裁剪框宽度时，按比例放大图片使其铺满裁剪区域
	 */
	private void setImageViewLayoutParams(Bitmap bitmap) {
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int cw = mCutFrameWidth;
		int ch = mCutFrameHeight;
		// Example: a 400x300 bitmap with an 880x528 frame becomes 880 x 660, covering the frame.
		// Otherwise the view takes the bitmap's own size.
		if (Math.min(width, height) < mCutFrameWidth) {
			// 保持宽高比缩放
			if (bitmap.getWidth() * ch >= bitmap.getHeight() * cw) {
				// 将bitmap的高度放大到cutframeheight
				height = ch;
				// 宽度按比例放大
				width = ch * bitmap.getWidth() / bitmap.getHeight();
			} else {
				// 将bitmap的宽度放大到cutframewidth
				width = cw;
				// 高度按比例放大
				height = cw * bitmap.getHeight() / bitmap.getWidth();
			}
		}
		// Only the view's size changes here; onPostExecute sets the bitmap right after.
		cutCoverImageView.getLayoutParams().width = width;
		cutCoverImageView.getLayoutParams().height = height;
	}

	private void initViews() {
		Button goback = (Button) findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropPhotoActivity.this.finish();
			}
		});
		Button next = (Button) findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each temp file is named after the current millisecond timestamp, and makeDirs
				// runs before the write so the target directory exists.
				Long time = System.currentTimeMillis();
				String path = FileManager.IMAGE_PATH + "/" + time + "_cover_temp.jpg";
				FileManager.makeDirs(FileManager.IMAGE_PATH);
				// The cut is taken from what the window shows right now, so it must happen before
				// finish.
				Bitmap bitmap = getBitmap();
				ImageUtils.storeImage(bitmap, new File(path));

				final ArrayList<Photo> photos = new ArrayList<Photo>();
				Photo photo = new Photo();
				photo.setPath(path);
				// The recorded size is the requested crop size, which the scaling in getBitmap
				// aims at.
				photo.setWidth(mCropWidth);
				photo.setHeight(mCropHeight);
				photo.setIsLocal(true);
				photos.add(photo);
				// Both branches return the list in the launching intent under "photos" with
				// RESULT_OK, then finish. The upload branch waits for UploadPhotosTask and returns
				// its result list instead of the local one.
				if (mCropUpload) {
					UploadPhotosTask task = new UploadPhotosTask(CropPhotoActivity.this, photos) {

						@Override
						protected void onPostExecute(ArrayList<Photo> result) {
							super.onPostExecute(result);
							Intent intent = CropPhotoActivity.this.getIntent();
							intent.putExtra("photos", result);
							CropPhotoActivity.this.setResult(RESULT_OK, intent);
							CropPhotoActivity.this.finish();
						}

					};
					task.execute();
				} else {
					Intent intent = CropPhotoActivity.this.getIntent();
					intent.putExtra("photos", photos);
					CropPhotoActivity.this.setResult(RESULT_OK, intent);
					CropPhotoActivity.this.finish();
				}

			}
		});

		cutCoverImageView = (CutCoverImageView) findViewById(R.id.cut_cover_imageview);
		// Both views get the same frame size, so the visible frame matches the image view's clip
		// area.
		cutCoverImageView.setWidthHeight(width, height);
		cutCoverImageView.setClipArea(mCutFrameWidth, mCutFrameHeight);

		clipview = (ClipView) findViewById(R.id.clipview);
		clipview.setClipWidth(mCutFrameWidth);
		clipview.setClipHeight(mCutFrameHeight);
	}

	private Bitmap getBitmap() {
		Bitmap bitmap = takeScreenShot();
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// These scales map frame pixels to output pixels. An 880x528 frame for a 500x300 crop
		// gives about 0.568 on both axes, so the cut comes out near 500 x 300.
		float scaleX = (float) mCropWidth / mCutFrameWidth;
		float scaleY = (float) mCropHeight / mCutFrameHeight;
		matrix.postScale(scaleX, scaleY);

		// The top offset adds getBarHeight to the clip's top padding, because the screenshot spans
		// the whole decor view from its top edge.
		Bitmap retBitmap = Bitmap.createBitmap(bitmap, clipview.getClipPaddingLeft(), getBarHeight() + clipview.getClipPaddingTop(), clipview.getClipWidth(),
				clipview.getClipHeight(), matrix, true);

		return retBitmap;
	}

	private int getBarHeight() {
		// The result is a fixed 25 dp converted to pixels plus the top bar's layout height.
		statusBarHeight = LayoutUtil.GetPixelByDIP(CropPhotoActivity.this, 25);
		return statusBarHeight + topBar.getLayoutParams().height;
	}

	private Bitmap takeScreenShot() {

		View v = CropPhotoActivity.this.getWindow().getDecorView();
		// Turns on and builds the decor view's drawing cache, then returns the cached bitmap of
		// what is on screen.
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		Bitmap bitmap = v.getDrawingCache();
		return bitmap;
	}

	private class SetAvatarCoverTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Runs off the main thread. It loads the file through ImageUtils.loadByMaxWidth with a
			// 1024 limit, then passes the result to getRotateBitmap along with the same path.
			Bitmap bitmap = ImageUtils.loadByMaxWidth(mImagePath, 1024);
			Bitmap retBitmap = ImageUtils.getRotateBitmap(mImagePath, bitmap);
			return retBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			// A null result leaves the view empty and skips the media scan.
			if (bitmap != null) {
				setImageViewLayoutParams(bitmap);
				cutCoverImageView.setImageBitmap(bitmap);
				// Asks the media scanner to index the source file, but only once the file is
				// confirmed to exist.
				if (!TextUtils.isEmpty(mImagePath)) {
					File file = new File(mImagePath);
					if (file.exists()) {
						Uri localUri = Uri.fromFile(file);
						Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
						CropPhotoActivity.this.sendBroadcast(localIntent);
					}
				}
			}

		}
	}
}
