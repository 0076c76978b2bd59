/*
 * Full-screen camera screen: each shot's JPEG bytes are decoded on a background task, rotated when
 * the phone is held upright, saved under PATH and added to a horizontal thumbnail strip. The
 * title, the two side-button labels and their URLs come from the launching intent. The right
 * button, or photos picked from the album, are turned into JSON and posted to WebActivity.
 * Accelerometer movement triggers refocusing, an orientation listener tracks portrait versus
 * landscape for the rotation step, and the "clean.action" and "logout.action" broadcasts empty the
 * strip or close the screen. The photo list, camera side and flash state are kept across
 * recreation through the saved-instance bundle.
 */
package com.brireria.baby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brireria.baby.bin.Photo;
import com.brireria.baby.camera.CameraPhotoListAdapter;
import com.brireria.baby.camera.CameraPreview;
import com.brireria.baby.camera.FocusView;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.photo.SelectAlbumPhotoActivity;
import com.brireria.baby.util.Constants;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.LogUtil;
import com.brireria.baby.view.HorizontalListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageActivity extends Activity implements CameraPreview.OnCameraStatusListener, SensorEventListener {
	private static final String TAG = "HomePageActivity";
	CameraPreview mCameraPreview;
	private CameraPhotoListAdapter mPhotosAdapter;
	private HorizontalListView mPhotosView;
	/**
	 * The adapter holds this same list object, so the list is replaced with the restored one in
	 * initView before the adapter is built, and later changes only need notifyDataSetChanged.
	 */
	private ArrayList<Photo> mPhotoList = new ArrayList<Photo>();
	// 闪光灯是否开启
	private boolean isFlashOn = false;
	// 是否是后置摄像头
	private boolean isBackCamera = true;
	private TextView mFlash;
	private OrientationEventListener mOrEventListener;
	// 广播接收者
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Deletes the cached file for every captured photo and then empties the strip.
			if (intent.getAction().equals("clean.action")) {
				for (int i = 0; i < mPhotoList.size(); i++) {
					Photo photo = mPhotoList.get(i);
					if (photo != null && photo.getPath() != null) {
						File file = new File(photo.getPath());
						if (file != null)
							// 删除缓存文件
							file.delete();
					}
				}
				// 清空照片列表
				mPhotoList.clear();
				// 刷新数据适配器
				mPhotosAdapter.notifyDataSetChanged();

			} else if (intent.getAction().equals("logout.action")) {
				// 退出登陆，关闭当前Activity
				finish();
			}
		}
	};
	private int mScreenWidth;
	private TextView mSetting;
	private TextView mNext;
	private View mLocal;

	public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * PATH is fixed once, when the class is first loaded, from whatever FileManager.IMAGE_PATH
	 * holds at that moment.
	 */
	public static final String PATH = FileManager.IMAGE_PATH + "/";

	private SensorManager mSensorManager;

	private Sensor mAccel;

	/**
	 * Keys for the intent extras read in onCreate; a missing title leaves the side button it
	 * belongs to hidden.
	 */
	public static String TITLE = "Title";
	public static String LEFT_TITLE = "LeftTitle";
	public static String RIGHT_TITLE = "RightTitle";
	public static String LEFT_URL = "LeftUrl";
	public static String RIGHT_URL = "RightUrl";
	public String mTitle;
	public String mLeftTitle;
	public String mLeftUrl;
	public String mRightTitle;
	public String mRightUrl;
	RelativeLayout mTakePhotoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.homepage);

		mTitle = getIntent().getStringExtra(TITLE);
		mLeftTitle = getIntent().getStringExtra(LEFT_TITLE);
		mLeftUrl = getIntent().getStringExtra(LEFT_URL);
		mRightTitle = getIntent().getStringExtra(RIGHT_TITLE);
		mRightUrl = getIntent().getStringExtra(RIGHT_URL);

		// The intent extras are read first because initView uses them to label or hide the title
		// and side buttons.
		initView(savedInstanceState);
		// 添加action
		IntentFilter filter = new IntentFilter("clean.action");
		filter.addAction("logout.action");
		// 动态注册广播
		registerReceiver(broadcastReceiver, filter);

		// The listener is enabled here and again in onResume, and onPause disables it.
		startOrientationChangeListener();
	}

	private void initView(Bundle savedInstanceState) {
		mCameraPreview = (CameraPreview) findViewById(R.id.cameraPreview);
		FocusView focusView = (FocusView) findViewById(R.id.view_focus);
		mTakePhotoLayout = (RelativeLayout) findViewById(R.id.camera);

		mCameraPreview.setFocusView(focusView);
		mCameraPreview.setOnCameraStatusListener(this);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		TextView titleView = (TextView) findViewById(R.id.titleView);
		titleView.setText(mTitle);
		mSetting = (TextView) findViewById(R.id.setting);
		if (mLeftTitle != null) {
			mSetting.setText(mLeftTitle);
		} else {
			mSetting.setVisibility(View.GONE);
		}
		mLocal = findViewById(R.id.local);
		mFlash = (TextView) findViewById(R.id.flash);
		mNext = (TextView) findViewById(R.id.next);
		if (mRightTitle != null) {
			mNext.setText(mRightTitle);
		} else {
			mNext.setVisibility(View.GONE);
		}
		
		// State is restored before the adapter is created, so the adapter is given the restored
		// photo list.
		if (savedInstanceState != null) {
			isBackCamera = savedInstanceState.getBoolean("isBackCamera", isBackCamera);

			ArrayList<Photo> list = (ArrayList<Photo>) savedInstanceState.getSerializable("mImagePathList");
			if (list != null) {
				mPhotoList = list;
			}
			isFlashOn = savedInstanceState.getBoolean("isFlashOn", isFlashOn);

		}
		Display d = getWindowManager().getDefaultDisplay();
		mScreenWidth = d.getWidth();

		mPhotosView = (HorizontalListView) findViewById(R.id.photosView);
		// Each thumbnail gets a quarter of the screen width, so a 1080-pixel-wide screen gives
		// 270-pixel tiles.
		mPhotosAdapter = new CameraPhotoListAdapter(mPhotoList, this, mScreenWidth / 4, new CameraPhotoListAdapter.OnPhotosChangeListener() {

			@Override
			public void onClose(Photo photo) {
				// Closing a thumbnail deletes its saved file as well as removing it from the
				// strip.
				if (photo != null && photo.getPath() != null) {
					File file = new File(photo.getPath());
					if (file != null) {
						// 删除存放路径中的照片
						file.delete();
					}
					mPhotoList.remove(photo);
					mPhotosAdapter.notifyDataSetChanged();
				}
			}
		});
		mPhotosView.setAdapter(mPhotosAdapter);

		mPhotosView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

			}

		});
	}

	/**
	 * The offset is the position times the strip's width, clamped to between 0 and child count
	 * times width. For example, position 3 with width 720 and 5 children gives 2160, inside the
	 * 3600 limit.
	 */
	private void scrollTo(int position) {
		int positionX = position * mPhotosView.getWidth();
		int maxWidth = mPhotosView.getChildCount() * mPhotosView.getWidth();
		if (positionX <= 0)
			positionX = 0;
		if (positionX > maxWidth)
			positionX = maxWidth;
		mPhotosView.scrollTo(positionX);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isBackCamera", isBackCamera);
		outState.putSerializable("mImagePathList", mPhotoList);
		outState.putBoolean("isFlashOn", isFlashOn);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The accelerometer and the orientation listener run only while the activity is in front,
		// so autofocus is not triggered in the background.
		mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
		mOrEventListener.enable();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		mOrEventListener.disable();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.flash_container:
			// Flips the flag, then applies it to the camera and to the flash icon.
			isFlashOn = isFlashOn ? false : true;
			setFlashStatus(isFlashOn);
			break;
		case R.id.self_take:
			mCameraPreview.setCameraPosition();
			break;
		case R.id.take:
			takePhoto(null);
			break;
		case R.id.next:
			toNext(mPhotoList);
			break;
		case R.id.setting: {
			Intent intent = new Intent(HomePageActivity.this, WebActivity.class);
			intent.putExtra(WebActivity.NEWURL, mLeftUrl);
			startActivity(intent);
		}
			break;
		case R.id.local:
			Intent intent = new Intent(this, SelectAlbumPhotoActivity.class);
			// 1002 is both the picker type and the request code that onActivityResult checks for.
			intent.putExtra(Constants.SAPTYPE_KEY, 1002);
			intent.putExtra(Constants.SAPUPLOAD_KEY, false);
			intent.putExtra(Constants.SAPCROP_KEY, false);
			startActivityForResult(intent, 1002);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each photo becomes an object whose "path" is MyServer.HOST followed by the local path, so a
	 * file "/a/b.jpg" is addressed as HOST + "/a/b.jpg". The array goes under "PHOTO" and is sent
	 * to the right-hand URL as the post body "content=<json>".
	 */
	private void toNext(ArrayList<Photo> photos) {
		try {
			JSONArray array = new JSONArray();
			for (Photo photo : photos) {
				JSONObject json = new JSONObject();
				json.put("path", MyServer.HOST + photo.getPath());
				json.put("local_path", photo.getPath());
				json.put("width", photo.getWidth());
				json.put("height", photo.getHeight());
				json.put("local", photo.getIsLocal());
				array.put(json);
			}
			JSONObject result = new JSONObject();
			result.put("PHOTO", array);
			String postString = String.format("content=%s", result.toString());

			Intent intent = new Intent(HomePageActivity.this, WebActivity.class);
			intent.putExtra(WebActivity.NEWURL, mRightUrl);
			intent.putExtra(WebActivity.POSTDATA, postString);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setFlashStatus(boolean isOn) {
		mCameraPreview.setFlashStatus(isOn);
		if (isOn) {
			Drawable drawable = this.getResources().getDrawable(R.mipmap.ic_camera_flash2);
			// setCompoundDrawables draws using the bounds already set on the drawable, so the
			// bounds must be set first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mFlash.setCompoundDrawables(drawable, null, null, null);
		} else {
			Drawable drawable = this.getResources().getDrawable(R.mipmap.ic_camera_flash);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			mFlash.setCompoundDrawables(drawable, null, null, null);
		}
	}

	public void takePhoto(View view) {
		if (mCameraPreview != null) {
			mCameraPreview.takePicture();
		}
	}

	public void close(View view) {
		finish();
	}

	@Override
	public void onCameraStopped(byte[] data, int cameraId) {
		Log.i("TAG", "==onCameraStopped==");
		// The raw JPEG bytes are decoded and saved off the UI thread.
		new SaveImageTask(cameraId).execute(data);
	}
	
	private class SaveImageTask extends AsyncTask<byte[], Void, Photo> {

		private int mCameraId;
		public SaveImageTask(int cameraId) {
			mCameraId = cameraId;
		}

		@Override
		protected void onPostExecute(Photo result) {
			super.onPostExecute(result);
			if (result != null) {
				mPhotoList.add(result);
				updatePhotoCount();
			}
			// The preview is restarted whether or not the save succeeded, so another photo can
			// be taken.
			mCameraPreview.start();
		}
		@Override
		protected Photo doInBackground(byte[]... data) {
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
				Bitmap rotatedImage = bitmap;
				// Reads the orientation at save time, which may differ from the orientation when
				// the shutter was pressed.
				if (HomePageActivity.this.mIsPortrait) {
					Matrix m = new Matrix();
					// Camera id 0 is turned 90 degrees and any other id 270, about the image
					// centre. A 1920x1080 frame comes out 1080x1920.
					m.setRotate(mCameraId == 0 ? 90 : 270, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
					rotatedImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
				}

				try {
					String path = ImageUtils.saveToFile(PATH, true, rotatedImage);
					Photo photo = new Photo();

					photo.setId(System.currentTimeMillis() + "");
					photo.setPath(path);
					photo.setLocalPath(path);
					// The width and height are those of the saved, possibly rotated, image.
					photo.setWidth(rotatedImage.getWidth());
					photo.setHeight(rotatedImage.getHeight());
					photo.setIsLocal(true);

					return photo;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A successful save returns above, so these recycle calls run only after an
				// IOException. When no rotation was done, both names refer to the same bitmap.
				bitmap.recycle();
				rotatedImage.recycle();

			} catch (OutOfMemoryError e) {
				LogUtil.e(e.getMessage());
			}
			return null;
		}
	}

	private void updatePhotoCount() {
		mPhotosAdapter.notifyDataSetChanged();
		// Passes the list size, one past the last index, so the strip scrolls to its end, within
		// the clamp in scrollTo.
		scrollTo(mPhotoList.size());
	}

	private float mLastX = 0, mLastY = 0, mLastZ = 0;
	private boolean mInitialized = false;

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The first reading becomes the baseline, so every delta on that first event is zero and
		// focus is not triggered.
		if (!mInitialized) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}
		float deltaX = Math.abs(mLastX - x);
		float deltaY = Math.abs(mLastY - y);
		float deltaZ = Math.abs(mLastZ - z);

		// A change of more than 0.8 on any axis triggers focus; x going from 0.1 to 1.0 gives 0.9
		// and refocuses.
		if (deltaX > 0.8 || deltaY > 0.8 || deltaZ > 0.8) {
			// 如果水平方向有所偏移，才去触发
			mCameraPreview.setFocus();
		}

		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			// The first Back press shows a toast and records the time; a second press within 2000
			// ms finishes the activity and ends the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result from the 1002 album request is handled, and the picked photos
		// go straight to toNext, skipping the strip.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1002) {
				// 选择相片
				ArrayList<Photo> photos = (ArrayList<Photo>) data.getSerializableExtra("photos");
				toNext(photos);
			}
		}
	}

	/**
	 * Written by the orientation listener on the main thread and read by SaveImageTask on a
	 * background thread.
	 */
	private Boolean mIsPortrait = true;

	private final void startOrientationChangeListener() {
		mOrEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
				// 0–45, 315 and above, and 135–225 count as portrait, while 46–134 and 226–314
				// count as landscape. The unknown value -1, reported when the device lies flat,
				// matches neither branch and leaves the flag unchanged.
				if (((rotation >= 0) && (rotation <= 45)) || (rotation >= 315) || ((rotation >= 135) && (rotation <= 225))) {

					mIsPortrait = true;
				} else if (((rotation > 45) && (rotation < 135)) || ((rotation > 225) && (rotation < 315))) {
					mIsPortrait = false;
				}
			}
		};

		mOrEventListener.enable();
	}
}
