/*
 * Base screen that, on creation, drops the title bar, stores the application context in
 * Download.mContext if none is set, records the screen size and sets up the storage folders. If
 * external storage is not mounted it shows a toast and finishes. initSDCard fills the static
 * FileManager path fields only while ROOT_PATH is still null, so the folders are set up once per
 * process and later activities skip that work. Pause and resume are reported to MobclickAgent, and
 * each resume also initialises LocalPhotoManager with this activity.
 */
package com.brireria.baby;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Window;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.brireria.baby.net.Download;
import com.brireria.baby.util.FileManager;
import com.brireria.baby.util.ToastManager;

public class BaseActivity extends FragmentActivity {
		public ImageLoader mImageLoader = ImageLoader.getInstance();
		public boolean toLogin;
		public int screenWidth;
		public int screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so subclasses
		// must call setContentView only after super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Download.mContext == null) {
			Download.mContext = getApplicationContext();
		}
	
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels; 
		
		// finish() only schedules the close, so a subclass's onCreate still runs its own code
		// after this returns.
		if(!initSDCard()){
			ToastManager.makeToast(this, "请插入SD卡");
			finish();
		}
	}
	
	private boolean initSDCard() {
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return false;
		}
		// ROOT_PATH doubles as the "already set up" flag, so all paths and folders are created
		// only while it is null.
		if (FileManager.ROOT_PATH == null) {
			// Every path below is built on this root, so with a root of "/storage/x" the images go
			// to "/storage/x/baby/tmp_images".
			FileManager.ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baby";
			FileManager.APK_PATH = FileManager.ROOT_PATH + "/apks";
			FileManager.AVATAR_PATH = FileManager.ROOT_PATH + "/avatars";
			FileManager.IMAGE_PATH = FileManager.ROOT_PATH + "/tmp_images";
			FileManager.VIDEO_PATH = FileManager.ROOT_PATH + "/tmp_videos";
			FileManager.MP3_PATH = FileManager.ROOT_PATH + "/tmp_mp3";
			FileManager.RECORD_PATH = FileManager.ROOT_PATH + "/tmp_record";

			FileManager.makeDirs(FileManager.APK_PATH);
			FileManager.makeDirs(FileManager.AVATAR_PATH);
			FileManager.makeDirs(FileManager.IMAGE_PATH);
			FileManager.makeDirs(FileManager.VIDEO_PATH);
			FileManager.makeDirs(FileManager.MP3_PATH);
			FileManager.makeDirs(FileManager.RECORD_PATH);
			
			// The saved-video folder sits beside the root folder rather than inside it, so it uses
			// the storage directory directly.
			FileManager.SAVE_VIDEO_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/baby_video";
			FileManager.makeDirs(FileManager.SAVE_VIDEO_PATH);
		}
		
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Runs on every resume, not only the first, whenever this activity comes back to the
		// front.
		LocalPhotoManager.getInstance().init(this);
	}
}
