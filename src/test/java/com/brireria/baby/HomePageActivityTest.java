/*
 * Drives HomePageActivity under Robolectric with the JpegCamera shadow, so each capture returns a
 * real 64x48 JPEG. setUp mounts storage and registers two cameras. It then has a WebActivity
 * receive a homepage_req through Page, and the intent that activity starts (carrying the titles
 * and the left and right urls) launches the home screen. Every test shares the controller, the
 * activity and the photo strip. take() presses the shutter, waits until the strip grows and
 * returns the saved file path that the new thumbnail keeps as its tag. postedPhoto() checks the
 * WebActivity intent the home screen started and unpacks the first photo from its post data.
 */
package com.brireria.baby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.brireria.baby.bin.Photo;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.photo.SelectAlbumPhotoActivity;
import com.brireria.baby.util.Constants;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.view.HorizontalListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.JpegCamera.class)
public class HomePageActivityTest {

	/**
	 * Kept so that tests can pause, resume and recreate the same activity instance.
	 */
	private ActivityController<HomePageActivity> controller;
	private HomePageActivity home;
	/**
	 * Each child is a thumbnail row whose selected_item_imageview carries the photo's file path as
	 * its tag.
	 */
	private HorizontalListView strip;

	@Before
	public void setUp() throws Exception {
		Page.mountStorage();
		// Registers camera ids 0 and 1 with facing 0 (back) and 1 (front). The switch-camera test
		// depends on two cameras existing.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// The home screen is reached the same way the app reaches it: WebActivity handles
		// homepage_req and starts HomePageActivity. The setting and next tests later expect the
		// left and right urls sent here.
		WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
		new Page(web.findViewById(R.id.webview)).send("homepage_req", "{\"title\":\"T\",\"left_button\":{\"title\":\"L\",\"url\":\"http://m.example/left\"},"
				+ "\"right_button\":{\"title\":\"R\",\"url\":\"http://m.example/right\"}}");
		// The accelerometer is registered with the sensor service before the home screen is built
		// from WebActivity's started intent.
		shadowOf((SensorManager) web.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// getNextStartedActivity is the intent WebActivity started for homepage_req. setup() runs
		// create, start and resume on it.
		controller = Robolectric.buildActivity(HomePageActivity.class, shadowOf(web).getNextStartedActivity()).setup();
		home = controller.get();
		// The preview surface is reported as created by hand, so the camera preview can start. The
		// flash and switch tests read JpegCamera.previewing, which startPreview sets.
		home.mCameraPreview.surfaceCreated(home.mCameraPreview.getHolder());
		strip = home.findViewById(R.id.photosView);
	}

	/**
	 * The count is read before the click, so the wait needs exactly one new row, and that row sits
	 * at index count.
	 */
	private String take() throws Exception {
		int count = strip.getAdapter().getCount();
		Thread.sleep(2);
		home.findViewById(R.id.take).performClick();
		// The capture finishes off the main thread. Device.until idles the main looper until the
		// new row appears and fails after 10 s.
		Device.until(() -> strip.getChildCount() == count + 1);
		return (String) strip.getChildAt(count).findViewById(R.id.selected_item_imageview).getTag();
	}

	/**
	 * Post data has the form content=<json>. The prefix is checked, its 8 characters are cut off,
	 * and the first entry of the PHOTO array is returned.
	 */
	private JSONObject postedPhoto(String url) throws Exception {
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(url, next.getStringExtra(WebActivity.NEWURL));
		String post = next.getStringExtra(WebActivity.POSTDATA);
		assertTrue(post.startsWith("content="));
		return new JSONObject(post.substring("content=".length())).getJSONArray("PHOTO").getJSONObject(0);
	}

	/** Capture: the camera's JPEG is saved (turned upright) under IMAGE_PATH and shown in the strip. */
	@Test
	public void takeSavesThePhotoIntoTheStrip() throws Exception {
		String path = take();
		// The file is saved directly in IMAGE_PATH, not in a subfolder.
		assertEquals(new File(FileManager.IMAGE_PATH), new File(path).getParentFile());
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		byte[] saved = Files.readAllBytes(Paths.get(path));
		// With inJustDecodeBounds set, only the size is decoded. The 64x48 camera picture reads
		// back as 48 wide and 64 tall, so it was turned a quarter turn.
		BitmapFactory.decodeByteArray(saved, 0, saved.length, size);
		assertEquals(48, size.outWidth);
		assertEquals(64, size.outHeight);
	}

	/** Rule: after each capture the strip scrolls to its end, clamped to its content. */
	@Test
	public void stripScrollIsClampedToItsContent() throws Exception {
		for (int n = 1; n <= 5; n++) {
			take();
			// Every row is taken to be as wide as the first. Example with 100 px rows and a 320 px
			// strip: after 3 photos the expected scroll is 0, after 4 it is 80, after 5 it is 180.
			int content = n * strip.getChildAt(0).getWidth();
			assertEquals(Math.max(0, content - strip.getWidth()), strip.getScrollX());
		}
		// Without this check the test would also pass if the strip never scrolled at all.
		assertTrue(strip.getScrollX() > 0);
	}

	/** Flash: each click switches the camera's flash mode and the flash icon. */
	@Test
	public void flashClickSwitchesFlashModeAndIcon() {
		TextView flash = home.findViewById(R.id.flash);
		// The flash starts off. The icon is read from the left compound drawable of the flash
		// label.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.JpegCamera.previewing.getParameters().getFlashMode());
		home.findViewById(R.id.flash_container).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_ON, Device.JpegCamera.previewing.getParameters().getFlashMode());
		assertEquals(R.mipmap.ic_camera_flash2, shadowOf(flash.getCompoundDrawables()[0]).getCreatedFromResId());
		home.findViewById(R.id.flash_container).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.JpegCamera.previewing.getParameters().getFlashMode());
		assertEquals(R.mipmap.ic_camera_flash, shadowOf(flash.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	/** Switch camera: the other camera is opened (keeping the flash) when two exist; with one nothing changes. */
	@Test
	public void selfTakeSwitchesCameraWhenTwoExist() {
		// The flash is turned on first, so the new camera must carry FLASH_MODE_ON over.
		home.findViewById(R.id.flash_container).performClick();
		Camera back = Device.JpegCamera.previewing;
		home.findViewById(R.id.self_take).performClick();
		Camera front = Device.JpegCamera.previewing;
		assertNotSame(back, front);
		// Id 1 is the second registered camera, and the back camera must be released once the
		// front one takes over.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(back).isReleased());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, front.getParameters().getFlashMode());
		// A second switch goes back to camera 0.
		home.findViewById(R.id.self_take).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// With only one camera registered, a switch must keep the same camera object previewing
		// and must not release it.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Camera only = Device.JpegCamera.previewing;
		home.findViewById(R.id.self_take).performClick();
		assertSame(only, Device.JpegCamera.previewing);
		assertFalse(shadowOf(only).isReleased());
	}

	/** Close a thumbnail: its file is deleted and it leaves the strip. */
	@Test
	public void closeThumbnailDeletesItsFile() throws Exception {
		String first = take();
		String second = take();
		// The close button on row 0, which belongs to the first photo.
		strip.getChildAt(0).findViewById(R.id.close).performClick();
		// Removal is asynchronous, so the test waits for the strip to drop to one row.
		Device.until(() -> strip.getChildCount() == 1);
		assertFalse(new File(first).exists());
		assertTrue(new File(second).exists());
		assertEquals(second, strip.getChildAt(0).findViewById(R.id.selected_item_imageview).getTag());
	}

	/** Close on a row recycled for another photo: the photo it now shows is removed. */
	@Test
	public void closeOnRecycledRowRemovesItsNewPhoto() throws Exception {
		String first = take();
		take();
		// getView(1, child 0, strip) rebinds row 0 as if it were recycled for position 1, so its
		// close button now belongs to the second photo. Only the second photo may go, which leaves
		// the first.
		strip.getAdapter().getView(1, strip.getChildAt(0), strip).findViewById(R.id.close).performClick();
		Device.until(() -> strip.getChildCount() == 1);
		assertEquals(first, strip.getChildAt(0).findViewById(R.id.selected_item_imageview).getTag());
	}

	/** Pause stops both sensor listeners and resume starts them again; recreation keeps the captured photos. */
	@Test
	public void pauseStopsSensorsAndRecreationKeepsPhotos() throws Exception {
		take();
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		// After pause no listener may stay registered. After resume exactly two must be registered
		// again.
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertEquals(2, shadowOf(sensors).getListeners().size());
		// recreate() destroys the activity and builds a new one. Its strip must still hold the one
		// captured photo.
		HorizontalListView again = controller.recreate().get().findViewById(R.id.photosView);
		assertEquals(1, again.getAdapter().getCount());
	}

	/** Next: WebActivity opens the right url with the photos posted as content={"PHOTO":[...]}. */
	@Test
	public void nextPostsThePhotosToTheRightUrl() throws Exception {
		String path = take();
		home.findViewById(R.id.next).performClick();
		JSONObject photo = postedPhoto("http://m.example/right");
		// The local path is served through MyServer.HOST. The width and height are those of the
		// turned file, 48 by 64.
		assertEquals(MyServer.HOST + path, photo.getString("path"));
		assertEquals(path, photo.getString("local_path"));
		assertEquals(48, photo.getInt("width"));
		assertEquals(64, photo.getInt("height"));
		assertTrue(photo.getBoolean("local"));
	}

	/** Setting: WebActivity opens the left url. */
	@Test
	public void settingOpensTheLeftUrl() {
		// The setting button uses the left url from homepage_req.
		home.findViewById(R.id.setting).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://m.example/left", intent.getStringExtra(WebActivity.NEWURL));
	}

	/** Local: the album picker is asked for several photos, and the picked ones go on as next does. */
	@Test
	public void localPicksAlbumPhotosThenGoesNext() throws Exception {
		// The album picker is started for request code 1002, and the same code is passed as the
		// SAPTYPE extra.
		home.findViewById(R.id.local).performClick();
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SelectAlbumPhotoActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1002, request.requestCode);
		assertEquals(1002, request.intent.getIntExtra(Constants.SAPTYPE_KEY, 0));

		Photo picked = new Photo();
		picked.setPath("/sdcard/DCIM/a.jpg");
		picked.setWidth(30);
		picked.setHeight(20);
		picked.setIsLocal(true);
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(picked);
		// The picked photos come back in a photos extra. The home screen then posts them at once
		// to the right url, in the same form as next.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
		JSONObject photo = postedPhoto("http://m.example/right");
		// A picked local file also gets the MyServer.HOST prefix.
		assertEquals(MyServer.HOST + "/sdcard/DCIM/a.jpg", photo.getString("path"));
		assertEquals(30, photo.getInt("width"));
	}
}
