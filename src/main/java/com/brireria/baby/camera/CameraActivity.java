/*
 * A full-screen camera screen that takes photos, saves them to files and returns them to the
 * caller as a list of Photo objects. A shutter tap asks CameraPreview to take a picture. Its
 * onCameraStopped callback passes the JPEG bytes to SaveImageTask. That task rotates the frame if
 * the phone was held upright, saves it, then adds it to mPhotoList, the list the thumbnail strip's
 * adapter also holds. Intent extras choose whether one shot ends the screen at once, goes first to
 * CropPhotoActivity, or is uploaded before the result is returned. Accelerometer jumps trigger
 * refocusing, and an orientation listener records how the phone is held.
 */
package com.brireria.baby.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brireria.baby.R;
import com.brireria.baby.UploadPhotosTask;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.photo.CropPhotoActivity;
import com.brireria.baby.util.Constants;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.LogUtil;
import com.brireria.baby.view.HorizontalListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class CameraActivity extends Activity implements
		CameraPreview.OnCameraStatusListener, SensorEventListener {
    public final static Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public final static String PATH = FileManager.IMAGE_PATH+ "/";
	private static final String TAG = "CameraActivity";
	/**
	 * Shared with mPhotosAdapter as the same list instance, so adding or removing here only needs
	 * notifyDataSetChanged to update the strip.
	 */
	private ArrayList<Photo> mPhotoList = new ArrayList<Photo>();

	private boolean isFlashOn = false;
	private boolean isBackCamera = true;
	boolean isRotated = false;

	/**
	 * Previous accelerometer reading, compared with each new one in onSensorChanged.
	 */
	private float mLastX = 0;
	private float mLastY = 0;
	private float mLastZ = 0;

	/**
	 * False until the first sensor event, which sets the baseline so that event itself gives zero
	 * deltas.
	 */
	private boolean mInitialized = false;

	private SensorManager mSensorManager;
	private Sensor mAccel;
	CameraPreview mCameraPreview;
	RelativeLayout mTakePhotoLayout;
	private View mCanel;
	private View mUsePhoto;

	private TextView mFlash;
	public int mSAPType;
	public boolean mSAPUpload;
	public boolean mSAPCrop;
	public int mSAPCropWidth;
	public int mSAPCropHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);
		mSAPType = getIntent().getIntExtra(Constants.SAPTYPE_KEY, 0);
		mSAPUpload = getIntent().getBooleanExtra(Constants.SAPUPLOAD_KEY, false);
		mSAPCrop = getIntent().getBooleanExtra(Constants.SAPCROP_KEY, false);
		// The crop size is read only when cropping is requested; otherwise both stay 0.
		if(mSAPCrop){
			mSAPCropWidth = getIntent().getIntExtra(Constants.SAPCROP_WIDTH_KEY, 0);
			mSAPCropHeight = getIntent().getIntExtra(Constants.SAPCROP_HEIGHT_KEY, 0);				
		}
		initView(savedInstanceState);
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
		mCanel = findViewById(R.id.canel);
		mUsePhoto = findViewById(R.id.use_photo);
		mFlash = (TextView) findViewById(R.id.flash);

		
		// Restores the three values written by onSaveInstanceState. The adapter is built below,
		// after this step, so it gets the restored list.
		if (savedInstanceState != null) {
			isBackCamera = savedInstanceState.getBoolean("isBackCamera", isBackCamera);
			ArrayList<Photo> list = (ArrayList<Photo>)savedInstanceState.getSerializable("mImagePathList");
			if(list != null){
				mPhotoList = list;
			}
			isFlashOn = savedInstanceState.getBoolean("isFlashOn", isFlashOn);
		}
	    Display display = getWindowManager().getDefaultDisplay();
	    mScreenWidth = display.getWidth();
		mPhotosView =(HorizontalListView)findViewById(R.id.photosView);
		// Thumbnails are a quarter of the screen width. For example, a 1080-pixel-wide display
		// gives 270.
		mPhotosAdapter = new CameraPhotoListAdapter(mPhotoList, this, mScreenWidth / 4, new CameraPhotoListAdapter.OnPhotosChangeListener() {
			public void onClose(Photo photo) {
				// Deletes the saved file first, then drops the photo from the shared list.
				if(photo != null && photo.getPath() != null){
					File file = new File(photo.getPath());
					if(file != null){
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
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				

			}
		});
		// 1001: single-photo mode, no photo strip
		if(mSAPType == 1001){
			mUsePhoto.setVisibility(View.GONE);
			mPhotosView.setVisibility(View.GONE);
		}
	}

	/**
	 * Scrolls the strip by whole strip widths, clamped between 0 and the child count times the
	 * width. For example, with a width of 400 and index 3, dx is 1200, kept only if 3 or more
	 * children are laid out.
	 */
	private void scrollTo(int currentIndex){
        int dx = currentIndex * (mPhotosView.getWidth());
        int max = (mPhotosView.getChildCount()) * (mPhotosView.getWidth());
        if (dx <= 0) {
            dx = 0;
        }
        if (dx > max) {
            dx = max;
        }
		mPhotosView.scrollTo(dx);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isBackCamera", isBackCamera);
		outState.putSerializable("mImagePathList", mPhotoList);
		outState.putBoolean("isFlashOn", isFlashOn);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The accelerometer and the orientation listener run only while the screen is resumed.
		// onPause stops them.
		mSensorManager.registerListener(this, mAccel,SensorManager.SENSOR_DELAY_UI);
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

	/**
	 * Click handler for the layout's buttons; each case is keyed by view id.
	 */
	public void onViewClick(View v) {
		switch (v.getId()) {
		case R.id.flash_container:
			isFlashOn = !isFlashOn;
			setFlashStatus(isFlashOn);
			break;
		case R.id.self_take:
			mCameraPreview.setCameraPosition();
			break;
		case R.id.canel:
			finish();
			break;
		case R.id.take:
			takePhoto(null);
			break;
		case R.id.use_photo:
			// Returns every photo taken so far on the launching intent, then closes.
			Intent intent = getIntent();
			intent.putExtra("photos", mPhotoList);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		}
	}

	private void setFlashStatus(boolean on) {
		mCameraPreview.setFlashStatus(on);
		if (on) {
			Drawable d = getResources().getDrawable(R.mipmap.ic_camera_flash2);
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			mFlash.setCompoundDrawables(d, null, null, null);
		} else {
			Drawable d = getResources().getDrawable(R.mipmap.ic_camera_flash);
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			mFlash.setCompoundDrawables(d, null, null, null);
		}
	}

	public void takePhoto(View view) {
		if (mCameraPreview != null)
			mCameraPreview.takePicture();
	}

	public void close(View view) {
		finish();
	}

	@Override
	public void onCameraStopped(byte[] data, int cameraId) {
		Log.i("TAG", "==onCameraStopped==");
		new SaveImageTask(cameraId).execute(data);

	}

	private class SaveImageTask extends AsyncTask<byte[], Void, Photo> {

		private int mCameraId;

		public SaveImageTask(int cameraId) {
			mCameraId = cameraId;
		}

		@Override
		protected void onPostExecute(Photo photo) {
			super.onPostExecute(photo);
			// A null photo means saving failed. In that case the preview is restarted so the
			// user can try again.
			if (photo != null) {
				mPhotoList.add(photo);
				updatePhotoCount();
				// Type 1001 ends after one shot by cropping, by returning at once, or by uploading
				// and then returning. Any other type restarts the preview for the next shot.
				if (mSAPType == 1001) {
					if(mSAPCrop){
						Intent intent = new Intent(CameraActivity.this, CropPhotoActivity.class);
						intent.putExtra(CropPhotoActivity.IMAGE_PATH_KEY, photo.getPath());
						intent.putExtra(CropPhotoActivity.CROP_WIDTH_KEY, mSAPCropWidth);
						intent.putExtra(CropPhotoActivity.CROP_HEIGHT_KEY, mSAPCropHeight);
						intent.putExtra(CropPhotoActivity.CROP_UPLOAD_KEY, mSAPUpload);
						// The result comes back in onActivityResult under request code 1003.
						startActivityForResult(intent, 1003);
					}
					else{
						if(!mSAPUpload){
							Intent intent = getIntent();
							intent.putExtra("photos", mPhotoList);
							setResult(Activity.RESULT_OK, intent);
							finish();									
						}
						else{
							UploadPhotosTask task = new UploadPhotosTask(CameraActivity.this, mPhotoList) {
								// Returns the photo list produced by the upload, not the local
								// mPhotoList.
								protected void onPostExecute(ArrayList<Photo> result) {
									super.onPostExecute(result);
									Intent intent = getIntent();
									intent.putExtra("photos", result);
									setResult(Activity.RESULT_OK, intent);
									finish();																						
								};
							};
							task.execute();
						}
					}
				} else {
					mCameraPreview.start();
				}
			} else {
				mCameraPreview.start();
			}
		}

		@Override
		protected Photo doInBackground(byte[]... params) {
			try{
				Bitmap b = BitmapFactory.decodeByteArray(params[0], 0,
						params[0].length);
				Bitmap rtnBitmap = null;
				// The rotation is about the bitmap centre: 90 degrees for camera id 0 and 270 for
				// any other id. mIsPortrait is the value the orientation listener last set.
				if (mIsPortrait) {
					Matrix matrix = new Matrix();
					matrix.setRotate(mCameraId == 0 ? 90 : 270, b.getWidth() / 2,
							b.getHeight() / 2);
					rtnBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
							b.getHeight(), matrix, true);
				} else {
					rtnBitmap = b;
				}
	
				try {
					String path = ImageUtils.saveToFile(CameraActivity.PATH, true, rtnBitmap);
					Photo image = new Photo();
					// The id is the current time in milliseconds, as a string.
					image.setId("" + System.currentTimeMillis());
					image.setPath(path);
					image.setLocalPath(path);
					// Width and height are those of the saved file. For example, a 1920x1080
					// frame shot in portrait is saved and recorded as 1080x1920.
					image.setWidth(rtnBitmap.getWidth());
					image.setHeight(rtnBitmap.getHeight());
					image.setIsLocal(true);
					return image;
				}catch(IOException e){
					e.printStackTrace();
					b.recycle();
					rtnBitmap.recycle();
				}
			}
			catch(OutOfMemoryError e){
				LogUtil.e(e.getMessage());
			}
			return  null;
		}
	}

    private HorizontalListView mPhotosView;
    private CameraPhotoListAdapter mPhotosAdapter;
    private int mScreenWidth;
	/**
	 * Scrolls using the list size, which is one past the last index.
	 */
	private void updatePhotoCount() {
		mPhotosAdapter.notifyDataSetChanged();
		scrollTo(mPhotoList.size());
	}

	@SuppressWarnings("null")
	private Uri insertImage(ContentResolver cr, String title, long dateTaken,
			String directory, String name, Bitmap source, byte[] jpegData) {

		OutputStream outputStream = null;
		String filePath = directory + name;
		try {
			File dir = new File(directory);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(directory, name);
			// Nothing is written if the file already exists, but the MediaStore row is still
			// inserted.
			if (file.createNewFile()) {
				outputStream = new FileOutputStream(file);
				if (source != null) {
					source.compress(Bitmap.CompressFormat.JPEG, 100,
							outputStream);
				} else {
					outputStream.write(jpegData);
				}
			}
		} catch (FileNotFoundException ex) {
			Log.e(TAG, ex.getMessage());
			return null;
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage());
			return null;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (Throwable t) {
			}
		}
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATA, filePath);
		return cr.insert(IMAGE_URI, values);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		if (!mInitialized) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}
		float deltaX = Math.abs(mLastX - x);
		float deltaY = Math.abs(mLastY - y);
		float deltaZ = Math.abs(mLastZ - z);
		if (deltaX > 0.8 || deltaY > 0.8 || deltaZ > 0.8) {
			mCameraPreview.setFocus();
		}
		mLastX = x;
		mLastY = y;
		mLastZ = z;

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful crop finishes this screen, forwarding the crop screen's photo list as
		// this screen's result.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1003:{
					ArrayList<Photo> photos = (ArrayList<Photo>)data.getSerializableExtra("photos");
					Intent intent = getIntent();
					intent.putExtra("photos", photos);
					setResult(Activity.RESULT_OK, intent);
					finish();
					break;
				}
			}
		}
	    
	}

    private OrientationEventListener mOrEventListener;
    
    
    private Boolean mIsPortrait = true; //true为竖屏方向
    
	/**
	 * Counts 0–45, 135–225 and 315 and above as portrait, and 46–134 and 226–314 as landscape. A
	 * value of -1, the listener's unknown-orientation reading, matches neither branch, so the
	 * previous value is kept.
	 */
	private final void startOrientationChangeListener() {
	      mOrEventListener = new OrientationEventListener(this) {
	            @Override
	            public void onOrientationChanged(int rotation) {
                    if (((rotation >= 0) && (rotation <= 45)) || (rotation >=315)
                    		|| ((rotation >= 135) && (rotation <= 225))) {//竖屏拍照
                    	mIsPortrait = true;
                    } else if (((rotation > 45) && (rotation < 135)) || ((rotation > 225) && (rotation < 315))){//横屏旋转拍照
                    	mIsPortrait = false;
                    }

	            }
	        };
	        // Starts listening at creation; onResume enables and onPause disables it again
	        // afterwards.
	        mOrEventListener.enable();
	    }
}
