/*
 * Robolectric tests of the photo crop screen. Each test starts CropPhotoActivity with an intent
 * that names a JPEG written under external storage and asks for a 200×100 crop. The tests that
 * need the picture wait until the image view has a drawable, then click a control and check the
 * activity's result or its layout. setUp builds a 400×300 case before every test, and the
 * small-photo test replaces it with a 100×90 one.
 */
package com.brireria.baby.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.ImageView;

import com.brireria.baby.Device;
import com.brireria.baby.Page;
import com.brireria.baby.R;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.view.ClipView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropPhotoActivityTest {

	private CropPhotoActivity crop;

	@Before
	public void setUp() throws Exception {
		// Runs before open, because open writes its image under the external storage directory.
		Page.mountStorage();
		crop = open(400, 300);
	}

	private CropPhotoActivity open(int width, int height) throws Exception {
		// The file is named by its width, so the 100-wide image opened by the small-photo test
		// doesn't overwrite the 400-wide one from setUp.
		File image = Device.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/" + width + ".jpg"), width, height);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPhotoActivity.class)
				.putExtra(CropPhotoActivity.IMAGE_PATH_KEY, image.getPath())
				.putExtra(CropPhotoActivity.CROP_WIDTH_KEY, 200).putExtra(CropPhotoActivity.CROP_HEIGHT_KEY, 100);
		return Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
	}

	/** Crop: the image loads; next saves the framed part of it as a JPEG of the crop size and returns it. */
	@Test
	public void nextSavesAndReturnsTheCroppedPhoto() throws Exception {
		ImageView image = crop.findViewById(R.id.cut_cover_imageview);
		// The test waits until the image view holds a drawable before clicking next, so the crop
		// works on the loaded picture.
		Device.until(() -> image.getDrawable() != null);
		crop.findViewById(R.id.next).performClick();
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<Photo> photos = (ArrayList<Photo>) shadowOf(crop).getResultIntent().getSerializableExtra("photos");
		Photo photo = photos.get(0);
		assertEquals(200, photo.getWidth());
		assertEquals(100, photo.getHeight());
		File file = new File(photo.getPath());
		assertEquals(new File(FileManager.IMAGE_PATH), file.getParentFile());
		byte[] jpeg = Files.readAllBytes(file.toPath());
		BitmapFactory.Options size = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decode reads only the header, which gives the mime type
		// and size without building pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
		assertEquals("image/jpeg", size.outMimeType);
		assertEquals(200, size.outWidth);
		assertEquals(100, size.outHeight);
		// (100, 50) is the centre of the 200×100 output; a tolerance of 16 per channel absorbs
		// JPEG loss.
		int center = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(100, 50);
		assertEquals(200, Color.red(center), 16);
		assertEquals(60, Color.green(center), 16);
	}

	/** A small photo of a narrower shape than the frame is enlarged to cover the whole frame. */
	@Test
	public void smallPhotoIsEnlargedToCoverTheFrame() throws Exception {
		// The shape 100:90 is narrower than the 200:100 crop, so both sides must be scaled up to
		// at least the clip's size.
		crop = open(100, 90);
		ImageView image = crop.findViewById(R.id.cut_cover_imageview);
		Device.until(() -> image.getDrawable() != null);
		ClipView clip = crop.findViewById(R.id.clipview);
		assertTrue(image.getLayoutParams().width >= clip.getClipWidth());
		assertTrue(image.getLayoutParams().height >= clip.getClipHeight());
	}

	/** Go back: the screen closes without a result. */
	@Test
	public void gobackFinishes() {
		crop.findViewById(R.id.goback).performClick();
		assertTrue(crop.isFinishing());
		// Going back sets no result, so the code stays RESULT_CANCELED, Android's default.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
	}
}
