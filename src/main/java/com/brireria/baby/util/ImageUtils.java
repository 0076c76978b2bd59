package com.brireria.baby.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.brireria.baby.bin.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	private static final int UPLOAD_WIDTH = 1024;

	/**
	 * Writes the bitmap as JPEG. With isFolder, path is a folder (made when missing) and the file
	 * is named after the current millisecond; otherwise path is the file. Returns the file's path.
	 */
	public static String saveToFile(String path, boolean isFolder, Bitmap bitmap) throws IOException {
		File file = new File(path);
		if (isFolder) {
			FileManager.makeDirs(path);
			// Two saves in the same millisecond get the same name, and the second overwrites the
			// first.
			file = new File(path, System.currentTimeMillis() + ".jpg");
		}
		writeJpeg(bitmap, file, 100);
		return file.getAbsolutePath();
	}

	/** Writes an upright JPEG copy of src, no wider than 1024 px, to dest. */
	public static void getCompressFile(String src, String dest) throws IOException {
		// Decoding only shrinks by powers of two, and rotation can swap width and height. The
		// final scale therefore enforces the 1024 px limit on the upright image.
		Bitmap bitmap = scaleToWidth(getRotateBitmap(src, loadByMaxWidth(src, UPLOAD_WIDTH)), UPLOAD_WIDTH);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + src);
		}
		File file = new File(dest);
		file.getParentFile().mkdirs();
		writeJpeg(bitmap, file, 80);
		bitmap.recycle();
	}

	/** The image decoded no wider than maxWidth, or null when it can't be decoded. */
	public static Bitmap loadByMaxWidth(String path, int maxWidth) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// outWidth is not set above 0 when the file is missing or is not an image.
		if (options.outWidth <= 0) {
			return null;
		}
		int sampleSize = 1;
		// For a 4000 px image and maxWidth 1024: 4000/2=2000 ≥ 1024 gives 2, then 4000/4=1000
		// stops. The decode is about 2000 px wide and is then scaled to 1024.
		while (options.outWidth / (sampleSize * 2) >= maxWidth) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return scaleToWidth(BitmapFactory.decodeFile(path, options), maxWidth);
	}

	private static Bitmap scaleToWidth(Bitmap bitmap, int maxWidth) {
		if (bitmap == null || bitmap.getWidth() <= maxWidth) {
			return bitmap;
		}
		// Keeps the aspect ratio: 2000×1500 becomes 1024×768. The height is at least 1, so very
		// wide images don't give 0.
		int height = Math.max(1, bitmap.getHeight() * maxWidth / bitmap.getWidth());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
		// The input is recycled, so callers must use only the returned bitmap.
		bitmap.recycle();
		return scaled;
	}

	/** The bitmap turned upright by the file's EXIF orientation; unchanged without one. */
	public static Bitmap getRotateBitmap(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			// Flipped and transposed orientations fall through and are left unrotated.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// This returns a new bitmap; the input is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Writes the bitmap to file as JPEG. */
	public static void storeImage(Bitmap bitmap, File file) {
		try {
			writeJpeg(bitmap, file, 100);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The remote photo's address at about the given width. */
	public static String getPhotoUrl(Photo photo, int width) {
		String path = photo.getPath();
		// Uses & when the path already has a query, so a.jpg?x=1 gives a.jpg?x=1&width=200.
		return path + (path.contains("?") ? "&" : "?") + "width=" + width;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// Returns the drawable's own bitmap, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// getIntrinsic* returns -1 for drawables without a size, so the bitmap is at least 1×1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** Leaves no partial file behind on failure. */
	private static void writeJpeg(Bitmap bitmap, File file, int quality) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		boolean written = false;
		try {
			written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			// The stream is closed before a failed file is deleted.
			out.close();
			if (!written) {
				file.delete();
			}
		}
		if (!written) {
			throw new IOException("Cannot write " + file);
		}
	}
}
