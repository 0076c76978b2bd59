/*
 * Drives CameraActivity the way the web page does. The page sends a camera_req JSON to
 * WebActivity, the camera is built from the intent WebActivity started for a result, a surface is
 * faked, the take button is clicked, and the serialized "photos" list is read from the result
 * intent. The Device.JpegCamera shadow stands in for the hardware camera. The tests cover single
 * capture (type 0) and multi capture (type 1), sensor listeners across pause and resume,
 * recreation, handing off to the crop screen, and upload to a local BackendServer.
 */
package com.brireria.baby.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.AdapterView;

import com.brireria.baby.Device;
import com.brireria.baby.Page;
import com.brireria.baby.R;
import com.brireria.baby.WebActivity;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.photo.CropPhotoActivity;
import com.brireria.baby.util.FileManager;

import backend.BackendServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.JpegCamera.class)
public class CameraActivityTest {

	private WebActivity web;
	private Page page;
	private ActivityController<CameraActivity> controller;
	private CameraActivity camera;
	/**
	 * This field is set only by the upload test, so tearDown checks it for null.
	 */
	private BackendServer backend;

	@Before
	public void setUp() {
		Page.mountStorage();
		web = Robolectric.buildActivity(WebActivity.class).setup().get();
		// The page wraps the real webview, so messages sent through it reach WebActivity as the
		// web content would send them.
		page = new Page(web.findViewById(R.id.webview));
	}

	@After
	public void tearDown() {
		if (backend != null) {
			backend.stop();
		}
	}

	private void open(String cameraReq) throws Exception {
		page.send("camera_req", cameraReq);
		// The camera is built from the very intent WebActivity started, so it sees the request's
		// type, crop and upload fields.
		controller = Robolectric.buildActivity(CameraActivity.class, shadowOf(web).getNextStartedActivityForResult().intent).setup();
		camera = controller.get();
		// surfaceCreated is called directly on the preview's holder so the camera starts as it
		// would once a surface exists.
		camera.mCameraPreview.surfaceCreated(camera.mCameraPreview.getHolder());
	}

	private void take() throws Exception {
		AdapterView<?> strip = camera.findViewById(R.id.photosView);
		// The strip's count before the click tells the wait below when the new photo has arrived.
		int count = strip.getAdapter().getCount();
		// Consecutive takes are spaced at least two milliseconds apart. The multi-capture test
		// expects each take to give a distinct path.
		Thread.sleep(2);
		camera.findViewById(R.id.take).performClick();
		// Device.until waits for the strip to grow by the captured photo.
		Device.until(() -> strip.getAdapter().getCount() > count);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Photo> result() throws Exception {
		// The result is read only once the activity is finishing, and it must be RESULT_OK before
		// the photos extra is cast.
		Device.until(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		return (ArrayList<Photo>) shadowOf(camera).getResultIntent().getSerializableExtra("photos");
	}

	/** Single capture (1001): the saved photo is returned at once. */
	@Test
	public void singleCaptureReturnsThePhoto() throws Exception {
		// With type 0 the activity finishes after one take, without a use_photo click.
		open("{\"type\":0}");
		take();
		ArrayList<Photo> photos = result();
		assertEquals(1, photos.size());
		File file = new File(photos.get(0).getPath());
		assertEquals(new File(FileManager.IMAGE_PATH), file.getParentFile());
		assertTrue(file.length() > 0);
		// The photo is marked local because nothing was uploaded, unlike in the upload test.
		assertTrue(photos.get(0).getIsLocal());
	}

	/** Multi capture (1002): the screen stays for more photos; use_photo returns them all. */
	@Test
	public void multiCaptureReturnsAllOnUsePhoto() throws Exception {
		open("{\"type\":1}");
		take();
		take();
		// With type 1 the screen is still open after two takes.
		assertFalse(camera.isFinishing());
		camera.findViewById(R.id.use_photo).performClick();
		ArrayList<Photo> photos = result();
		assertEquals(2, photos.size());
		assertNotEquals(photos.get(0).getPath(), photos.get(1).getPath());
		assertTrue(new File(photos.get(1).getPath()).exists());
	}

	/** Pause stops both sensor listeners and resume starts them again; recreation keeps the captured photos. */
	@Test
	public void pauseStopsSensorsAndRecreationKeepsPhotos() throws Exception {
		SensorManager sensors = (SensorManager) web.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added so the activity has a sensor to register on.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		open("{\"type\":1}");
		take();
		controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		// Resume registers two listeners, and pause above left none.
		assertEquals(2, shadowOf(sensors).getListeners().size());
		// The recreated activity's strip still holds the single photo taken before.
		AdapterView<?> strip = controller.recreate().get().findViewById(R.id.photosView);
		assertEquals(1, strip.getAdapter().getCount());
	}

	/** Crop: the photo goes to CropPhotoActivity with the crop size, and its result is passed back. */
	@Test
	public void cropSendsThePhotoToCropAndForwardsItsResult() throws Exception {
		// A crop object in the request sends the photo to CropPhotoActivity instead of returning
		// it.
		open("{\"type\":0,\"crop\":{\"width\":200,\"height\":100}}");
		take();
		ShadowActivity.IntentForResult crop = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(CropPhotoActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertTrue(new File(crop.intent.getStringExtra(CropPhotoActivity.IMAGE_PATH_KEY)).exists());
		assertEquals(200, crop.intent.getIntExtra(CropPhotoActivity.CROP_WIDTH_KEY, 0));
		assertEquals(100, crop.intent.getIntExtra(CropPhotoActivity.CROP_HEIGHT_KEY, 0));
		// The camera stays open while it waits for the crop screen's answer.
		assertFalse(camera.isFinishing());

		Photo cropped = new Photo();
		cropped.setPath("/cropped.jpg");
		ArrayList<Photo> photos = new ArrayList<Photo>();
		photos.add(cropped);
		// The crop screen's answer is faked with a photo at a distinct path, to show that the
		// camera passes on what it gets.
		shadowOf(camera).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("photos", photos));
		assertEquals("/cropped.jpg", result().get(0).getPath());
	}

	/** Upload: the photo is uploaded to the backend and the backend's photo is returned. */
	@Test
	public void uploadReturnsTheBackendPhoto() throws Exception {
		backend = new BackendServer();
		backend.start();
		open("{\"type\":0,\"upload\":true}");
		take();
		ArrayList<Photo> photos = result();
		// Exactly one file reached the backend, and the returned photo carries that file's path
		// and _id rather than the local ones.
		assertEquals(1, backend.getFiles().size());
		assertEquals(backend.getFiles().get(0).getString("path"), photos.get(0).getPath());
		assertEquals(backend.getFiles().get(0).getString("_id"), photos.get(0).getId());
		assertEquals(48, photos.get(0).getWidth());
		assertEquals(64, photos.get(0).getHeight());
		// The returned photo is the backend's, so it is not marked local.
		assertFalse(photos.get(0).getIsLocal());
	}
}
