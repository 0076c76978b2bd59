package com.brireria.baby.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview on android.hardware.Camera. The camera (back first) is opened when the surface is
 * created and released when it is destroyed; every camera call is skipped while none is open.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	public interface OnCameraStatusListener {
		void onCameraStopped(byte[] data, int cameraId);
	}

	private Camera mCamera;
	private int mCameraId;
	/**
	 * The side to open. It is kept when the surface is re-created and toggled by
	 * setCameraPosition().
	 */
	private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
	private boolean mFlashOn;
	/**
	 * True while an autofocus is running, so setFocus() never starts a second one.
	 */
	private boolean mFocusing;
	/** True from takePicture until start(): the preview is stopped meanwhile. */
	private boolean mTaking;
	private FocusView mFocusView;
	private OnCameraStatusListener mListener;

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The preview stays stopped, and takePicture() and setFocus() stay blocked, until
			// start() is called.
			camera.stopPreview();
			if (mListener != null) {
				mListener.onCameraStopped(data, mCameraId);
			}
		}
	};

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setOnCameraStatusListener(OnCameraStatusListener listener) {
		mListener = listener;
	}

	public void setFocusView(FocusView focusView) {
		mFocusView = focusView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	/** Opens the camera facing mFacing (camera 0 when none does) and starts its preview. */
	private void openCamera() {
		// Camera 0 is used when no camera faces mFacing.
		mCameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == mFacing) {
				mCameraId = i;
				break;
			}
		}
		mCamera = Camera.open(mCameraId);
		// A fixed 90-degree rotation, not derived from the display's current rotation.
		mCamera.setDisplayOrientation(90);
		// Applies the remembered flash choice again to the newly opened camera.
		applyFlash();
		try {
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		// A fresh preview clears any picture left in progress from the previous camera.
		mTaking = false;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Also clears the focus state, so a focus that never finished can't block setFocus()
		// later.
		showFocus(false);
	}

	private void showFocus(boolean focusing) {
		mFocusing = focusing;
		if (mFocusView != null) {
			mFocusView.setFocusing(focusing);
		}
	}

	public void takePicture() {
		// Ignored while no camera is open or while a picture is already being taken.
		if (mCamera == null || mTaking) {
			return;
		}
		mTaking = true;
		mCamera.takePicture(null, null, mJpegCallback);
	}

	/** Restarts the preview after a picture. */
	public void start() {
		if (mCamera != null) {
			mCamera.startPreview();
			mTaking = false;
		}
	}

	public void setFocus() {
		if (mCamera == null || mFocusing || mTaking) {
			return;
		}
		// Shown before autoFocus; the callback hides it whether or not focusing succeeded.
		showFocus(true);
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				showFocus(false);
			}
		});
	}

	/** Kept and applied again whenever a camera is opened. */
	public void setFlashStatus(boolean on) {
		mFlashOn = on;
		applyFlash();
	}

	private void applyFlash() {
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		String mode = mFlashOn ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		List<String> modes = params.getSupportedFlashModes();
		// Only a mode the camera lists is set; otherwise the camera keeps its current flash mode.
		if (modes != null && modes.contains(mode)) {
			params.setFlashMode(mode);
			mCamera.setParameters(params);
		}
	}

	/** Switches between the back and the front camera when both exist. */
	public void setCameraPosition() {
		if (Camera.getNumberOfCameras() < 2) {
			return;
		}
		mFacing = mFacing == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// Reopens at once only when a camera is open; otherwise the next surfaceCreated opens the
		// new side.
		if (mCamera != null) {
			releaseCamera();
			openCamera();
		}
	}
}
