/*
 * Picks photos from local albums and returns them to the calling screen. A folder-list fragment
 * and a photo-grid fragment share one container and are switched with hide/show, while the chosen
 * photos live in an ordered list that drives a preview pager and the commit button. Mode 1001 is
 * single-pick: the first photo chosen either opens a crop screen, returns at once, or starts an
 * upload. With the upload flag set, a background task compresses each local photo, asks the server
 * by MD5 whether it already has it, uploads it if not, and returns the resulting web photos under
 * "photos". The fragments call back into the public methods here, such as addPhoto, selectFolder
 * and showTopNavicate.
 */
package com.brireria.baby.photo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brireria.baby.BaseActivity;
import com.brireria.baby.R;
import com.brireria.baby.bin.Folder;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.imagecache.ImageAsyncTask;
import com.brireria.baby.net.Download;
import com.brireria.baby.util.Constants;
import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.MD5Util;
import com.brireria.baby.util.Utils;
import com.brireria.baby.util.ZoeUtils;
import com.brireria.baby.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择相册照片
 */
public class SelectAlbumPhotoActivity extends BaseActivity {

	private AlbumFragment mFolderFragment;

	private SelectAlbumPhotoFragment mSelectPhotoFragment;

	/**
	 * When true, committed photos go through WebPhotoTask before returning; when false the local
	 * selection is returned as it is.
	 */
	public boolean mSAPUpload;

	/**
	 * Selection mode from the intent; 1001 turns on single-pick behaviour in initView, goback and
	 * addPhoto, and any other value allows several photos.
	 */
	public int mSAPType;

	/**
	 * Crop size fields are read only when this is set, otherwise they stay 0.
	 */
	public boolean mSAPCrop;

	public int mSAPCropWidth;

	public int mSAPCropHeight;

	private Button mPreviewButton;

	private ViewPager mSelectedViewPager;

	private SelectedViewPagerAdapter mSelectedViewPagerAdapter;

	/**
	 * Photos in the order they were picked; contains and remove rely on Photo equality, and goback
	 * removes entries through a new Photo carrying only an id, so that removal finds entries only
	 * if equality compares ids.
	 */
	private ArrayList<Photo> mSelectedPhotoList;

	private Button mToMakeButton;

	private RelativeLayout mToolbarlayout;

	private TextView mPhotoPositionTextView;

	private ImageView mSelectedImage;

	private RelativeLayout mViewPagerTopLayout;

	private int mCurrentSelection;
	
	private ProgressDialog dialog;

	private FragmentManager mFragmentManager;

	/**
	 * Current upload task; stop cancels it and clears the reference.
	 */
	private WebPhotoTask mTask;
	public static final int FOLDER_FRAGMENT_ID = 0;

	public static final int PHOTO_FRAGMENT_ID = 1;
	
	/**
	 * Boxed flag polled by the background loop between network steps to end early; the task
	 * constructor resets it to false and stop sets it to true.
	 */
	private Boolean stopBuild;

	/**
	 * Ids unticked while browsing the selected-photo pager; they are applied to mSelectedPhotoList
	 * only when that pager closes in goback, so ticking again before leaving undoes an untick.
	 */
	private HashSet<String> mCancelSelected;

	public SelectAlbumPhotoActivity() {
		// Starts at -1 so the first setTabSelection call is never skipped as a repeat.
		mCurrentSelection = -1;
		mSelectedPhotoList = new ArrayList<Photo>();
		mCancelSelected = new HashSet<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_video_photo);
		mFragmentManager = getSupportFragmentManager();
		// Options are read before initView because initView uses mSAPType to set single-pick mode
		// and hide the toolbar.
		mSAPType = getIntent().getIntExtra(Constants.SAPTYPE_KEY, 0);
		mSAPUpload = getIntent().getBooleanExtra(Constants.SAPUPLOAD_KEY, false);
		mSAPCrop = getIntent().getBooleanExtra(Constants.SAPCROP_KEY, false);
		if (mSAPCrop) {
			mSAPCropWidth = getIntent().getIntExtra(Constants.SAPCROP_WIDTH_KEY, 0);
			mSAPCropHeight = getIntent().getIntExtra(Constants.SAPCROP_HEIGHT_KEY, 0);
		}
		initView();
		updatePreviewText();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stopping before super cancels a running upload and closes its dialog while the window
		// still exists.
		stop(this);
		super.onDestroy();
	}

	private void initView() {

		mPreviewButton = (Button) findViewById(R.id.preview);
		mPreviewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 当图片选中后，才显示预览界面
				if (mSelectedPhotoList == null || mSelectedPhotoList.isEmpty())
					return;
				// The pager opens at the first photo with the tick on, because pending unticks
				// were already applied and cleared when the pager last closed.
				mSelectedViewPager.setVisibility(View.VISIBLE);
				mViewPagerTopLayout.setVisibility(View.VISIBLE);
				mSelectedViewPagerAdapter.notifyDataSetChanged();
				mSelectedViewPager.setCurrentItem(0);
				mSelectedImage.setTag(mSelectedPhotoList.get(0));
				mSelectedImage.setImageResource(R.mipmap.check_on);
				mSelectedImage.setAdjustViewBounds(true);
			  // With three photos selected this shows "1/3".
			  mPhotoPositionTextView.setText(mSelectedViewPager.getCurrentItem() + 1 + "/"
						+ mSelectedPhotoList.size());
			}
		});
		mToMakeButton = (Button) findViewById(R.id.tomake);
		mToMakeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 防止用户没有选择图片就点了发布
				if (mSelectedPhotoList == null || mSelectedPhotoList.isEmpty())
					return;
				// Without upload, the selection goes back to the caller inside the launching
				// intent as a serializable list under "photos".
				if(!mSAPUpload){
					//直接返回
					Intent intent = getIntent();
					intent.putExtra("photos", mSelectedPhotoList);
					setResult(RESULT_OK, intent);
					SelectAlbumPhotoActivity.this.finish();
				}else{
					//開啟進度條並上傳
					webPhotoExecute(SelectAlbumPhotoActivity.this, mSelectedPhotoList);
				}
				
			}
		});

		mSelectedViewPager = (ViewPager) findViewById(R.id.selected_viewpager);
		mSelectedViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The tick reflects the pending-cancel set rather than the list, since removals
				// here are deferred until goback.
				Photo photo = mSelectedPhotoList.get(position);
				mPhotoPositionTextView.setText((position + 1) + "/"
						+ mSelectedPhotoList.size());
				mSelectedImage.setTag(photo);
				if (mCancelSelected.contains(photo.getId())) {
					mSelectedImage.setImageResource(R.mipmap.check_off);
				} else {
					mSelectedImage.setImageResource(R.mipmap.check_on);
				}
			}
		});
		mSelectedViewPagerAdapter = new SelectedViewPagerAdapter();
		mSelectedViewPager.setAdapter(mSelectedViewPagerAdapter);

		mToolbarlayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		mViewPagerTopLayout = (RelativeLayout) findViewById(R.id.viewpager_top_layout);
		mPhotoPositionTextView = (TextView) findViewById(R.id.photo_position);
		mSelectedImage = (ImageView) findViewById(R.id.selected);
		Button goBackButton = (Button) findViewById(R.id.viewpager_goback);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				goback();
			}
		});

		mSelectedImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag holds whichever photo the visible pager last showed; in the album browse
				// pager a tap adds or removes it at once, while in the selected pager it only
				// toggles its id in the pending-cancel set.
				Photo photo = (Photo) v.getTag();
				if (mSelectPhotoFragment.isViewPagerShowing()) {
					// 图片查看界
					if (containsPhoto(photo)) {
						removePhoto(photo);
						mSelectedImage.setImageResource(R.mipmap.check_off);
					} else {
						if (addPhoto(photo)) {
							mSelectedImage.setImageResource(R.mipmap.check_on);
						}
					}
				} else {
					// 已选界
					if (mCancelSelected.contains(photo.getId())) {
						mCancelSelected.remove(photo.getId());
						mSelectedImage.setImageResource(R.mipmap.check_on);
					} else {
						mCancelSelected.add(photo.getId());
						mSelectedImage.setImageResource(R.mipmap.check_off);
					}
				}
			}
		});
		
		mFolderFragment = new AlbumFragment();
		mSelectPhotoFragment = new SelectAlbumPhotoFragment();
		// Single-pick must be set on the fragment before it is added and shown.
		mSelectPhotoFragment.isSingle = (mSAPType == 1001);
		// Both fragments are added once and toggled by hide/show, so each keeps its state across
		// switches; the folder list is shown first.
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.add(R.id.content_layout, mFolderFragment);
		transaction.add(R.id.content_layout, mSelectPhotoFragment);
		transaction.hide(mSelectPhotoFragment)
				.show(mFolderFragment).commit();
		//如果是单选的话
		if(mSAPType == 1001) {
			mSelectedImage.setVisibility(View.GONE);
			mToolbarlayout.setVisibility(View.GONE);
		}
	}
		

	private void updateCommit() {
		// For two selected photos the button reads "预览(2)".
		mPreviewButton
				.setText(String.format("预览(%d)", mSelectedPhotoList.size()));
	}

	@Override
	public void onBackPressed() {
		// goback returns true only at folder level, where the default back action closes the
		// screen.
		if (goback())
			super.onBackPressed();
	}

	/**
	 * viewpager滑动时更改底部选择图标
	 * 
	 * @param photo
	 */
	public void photoViewPagerChanged(Photo photo) {
		if (containsPhoto(photo)) {
			mSelectedImage.setImageResource(R.mipmap.check_on);
		} else {
			mSelectedImage.setImageResource(R.mipmap.check_off);
		}
		mSelectedImage.setTag(photo);
	}

	/**
	 * Used by the folder fragment's own back action; the screen finishes only when no inner layer
	 * was open.
	 */
	public void folderGoBack() {
		if (goback()) {
			finish();
		}
	}

	/**
	 * 返回按钮_执行
	 */
	private boolean goback() {
		// Closes one layer per call, innermost first: the album browse pager, then the selected
		// pager, then the photo grid back to folders; returns false whenever it closed something.
		if (mSelectPhotoFragment.isViewPagerShowing()) {
			// 相册界面
			mSelectPhotoFragment.dismissViewPager();
			mViewPagerTopLayout.setVisibility(View.GONE);
			updatePreviewText();
			// In single-pick mode the bottom toolbar stays hidden.
			if(mSAPType!=1001)
				mToolbarlayout.setVisibility(View.VISIBLE);
		} else if (mSelectedViewPager.getVisibility() == View.VISIBLE) {
			// 已选界面
			mSelectedViewPager.setVisibility(View.GONE);
			mViewPagerTopLayout.setVisibility(View.GONE);
			if (!mCancelSelected.isEmpty()) {
				// Each pending id is wrapped in a bare Photo and removed; afterwards the counter,
				// the selected pager and the grid are refreshed and the set cleared.
				Iterator<String> iterator = mCancelSelected.iterator();
				while (iterator.hasNext()) {
					String id = iterator.next();
					Photo photo = new Photo();
					photo.setId(id);
					mSelectedPhotoList.remove(photo);
				}

				updatePreviewText();
				mCancelSelected.clear();
				mSelectedViewPagerAdapter.notifyDataSetChanged();
				mSelectPhotoFragment.updateListView();
			}
		} else if (mCurrentSelection == PHOTO_FRAGMENT_ID) {
			// 照片界面
			this.setTabSelection(FOLDER_FRAGMENT_ID);
		} else {
			// 文件夹界面
			return true;
		}
		return false;
	}

	/**
	 * 显示顶部导航
	 */
	public void showTopNavicate(Photo photo) {
		// Called when the album browse pager opens: the bottom bar is hidden and the tick shows
		// whether the photo is already selected.
		mToolbarlayout.setVisibility(View.GONE);
		mViewPagerTopLayout.setVisibility(View.VISIBLE);
		mPhotoPositionTextView.setText("选择照片");
		if (mSelectedPhotoList.contains(photo)) {
			mSelectedImage.setImageResource(R.mipmap.check_on);
		} else {
			mSelectedImage.setImageResource(R.mipmap.check_off);
		}
	}
	
	/**
	 * 选择文件夹
	 * @param folder
	 */
	public void selectFolder(Folder folder) {
		if (mSelectPhotoFragment == null) {
			mSelectPhotoFragment = new SelectAlbumPhotoFragment();
		}
		// The grid is filled with the folder's photos before it is shown.
		mSelectPhotoFragment.updatePhotoList(folder.getPhotos());
		setTabSelection(PHOTO_FRAGMENT_ID);
	}
	
	/**
	 * 选取照片
	 */
	public void selectVAlbumPhoto() {
		if (mSelectPhotoFragment == null) {
			mSelectPhotoFragment = new SelectAlbumPhotoFragment();
		}
	}

	/********** 已选图片操作------start **********/
	public boolean addPhoto(Photo photo) {
		// add does not check for duplicates; the tick handler calls containsPhoto first.
		mSelectedPhotoList.add(photo);
		// Inside the browse pager the count is left alone; goback refreshes it when that pager
		// closes.
		if (!mSelectPhotoFragment.isViewPagerShowing()) {
			updatePreviewText();
		}
		// In single-pick mode the first pick ends the screen: a crop screen under request 1003,
		// whose result onActivityResult forwards, a direct return, or an upload.
		if (mSAPType == 1001) {
			if (mSAPCrop) {
				// 跳转图片裁剪页面
				Intent intent = new Intent(this, CropPhotoActivity.class);
				intent.putExtra(CropPhotoActivity.IMAGE_PATH_KEY, photo.getPath());
				intent.putExtra(CropPhotoActivity.CROP_WIDTH_KEY, mSAPCropWidth);
				intent.putExtra(CropPhotoActivity.CROP_HEIGHT_KEY, mSAPCropHeight);
				intent.putExtra(CropPhotoActivity.CROP_UPLOAD_KEY, mSAPUpload);
				startActivityForResult(intent, 1003);
			} else {
				if(!mSAPUpload){
					//直接返回
					Intent intent = getIntent();
					intent.putExtra("photos", mSelectedPhotoList);
					setResult(RESULT_OK, intent);
					SelectAlbumPhotoActivity.this.finish();
				}else{
					//開啟進度條並上傳
					webPhotoExecute(SelectAlbumPhotoActivity.this, mSelectedPhotoList);
				}
			}
		}
		// Always true; the tick handler turns the tick on based on this result.
		return true;
	}

	/**
	 * 更新预览键
	 */
	private void updatePreviewText() {

		updateCommit();
	}

	/**
	 * 取消选择的图片
	 */
	public void removePhoto(Photo photo) {
		mSelectedPhotoList.remove(photo);
		updatePreviewText();
	}

	/**
	 * 是否包含此照片
	 * 
	 * @param photo
	 * @return
	 */
	public boolean containsPhoto(Photo photo) {

		return mSelectedPhotoList.contains(photo);
	}

	/********** 已选图片操作------end **********/


	@SuppressWarnings("incomplete-switch")
	public void setTabSelection(int index) {
		// Selecting the tab already shown does nothing, so no redundant transaction is committed.
		if (mCurrentSelection != index) {
			mCurrentSelection = index;
			FragmentTransaction transaction = mFragmentManager.beginTransaction();

			switch (index) {
			case FOLDER_FRAGMENT_ID:
				transaction.hide(mSelectPhotoFragment).show(mFolderFragment)
						.commit();

				break;
			case PHOTO_FRAGMENT_ID:
				transaction.hide(mFolderFragment).show(mSelectPhotoFragment)
						.commit();

				break;
			}
		}
	}

	/**
	 * 已选进入、相册详情
	 * 适配器
	 * 
	 */
	private class SelectedViewPagerAdapter extends PagerAdapter {

		/**
		 * Set by notifyDataSetChanged so getItemPosition reports POSITION_NONE and the ViewPager
		 * rebuilds its pages after the list shrinks; the next instantiateItem clears it.
		 */
		private boolean notify;

		@Override
		public int getCount() {
			return mSelectedPhotoList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			ImageView imageView = (ImageView) view.findViewById(R.id.photo_image);
			imageView.setImageBitmap(null);
			container.removeView(view);
		}

		@Override
		public int getItemPosition(Object object) {
			// The default PagerAdapter answer keeps existing pages, which would leave removed
			// photos on screen.
			return notify ? POSITION_NONE : super.getItemPosition(object);
		}

		@Override
		public void notifyDataSetChanged() {
			notify = true;
			super.notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			notify = false;
			View view = LayoutInflater.from(SelectAlbumPhotoActivity.this).inflate(
					R.layout.selected_photo_viewpager_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.photo_image);
			Photo photo = mSelectedPhotoList.get(position);
			if (photo == null) {
				return null;
			} else {
				// Remote photos load from a URL sized by screenWidth and tied to their album id,
				// local ones from their file path; the tag records the source given to the image
				// view.
				if (!photo.getIsLocal()) {
					String webPath = ImageUtils.getPhotoUrl(photo, screenWidth);
					imageView.setTag(webPath);
					ImageAsyncTask task = new ImageAsyncTask(
							SelectAlbumPhotoActivity.this, imageView, photo.getAlbumId());
					task.execute(webPath);
				} else {
					imageView.setTag(photo.getPath());
					ImageAsyncTask task = new ImageAsyncTask(
							SelectAlbumPhotoActivity.this, imageView, false);
					task.execute(photo.getPath());
				}
			}
			container.addView(view);
			return view;
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the crop request 1003 is handled, and its "photos" extra is passed to the caller
        // unchanged; a cancelled crop leaves this screen open.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1003:
                ArrayList<Photo> photos = (ArrayList<Photo>) data.getSerializableExtra("photos");
                Intent intent = getIntent();
                intent.putExtra("photos", photos);
                setResult(RESULT_OK, intent);
                SelectAlbumPhotoActivity.this.finish();
                break;
            }
        }
    }

	public void webPhotoExecute(Context context, ArrayList<Photo> photos){
		// Each call replaces mTask, so stop cancels only the latest task.
		mTask = new WebPhotoTask(context, photos);
		mTask.execute();
	}
	
	public void stop(Context context) {
		stopBuild = true; //must first
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		// A cancelled task never reaches onPostExecute, so its dialog is closed here.
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}
	
	private class WebPhotoTask extends AsyncTask<Void, Integer, Void>{

		/**
		 * The application context is used for network-type checks during the upload.
		 */
		private Context context;
		
		private ArrayList<Photo> mPhotos;
		
		/**
		 * Results in processing order: remote photos kept as they are, server matches found by
		 * MD5, and freshly uploaded photos.
		 */
		private ArrayList<Photo> mWebPhotos;
		
		private int currentIndex;
		
		public WebPhotoTask(Context context, ArrayList<Photo> photos) {
			super();
			this.mPhotos = photos;
			this.mWebPhotos = new ArrayList<Photo>();
			stopBuild = false;
			this.context = context.getApplicationContext();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown on the UI thread before the upload starts and is closed in
			// onPostExecute or in stop.
			dialog = new ProgressDialog(SelectAlbumPhotoActivity.this);
			dialog.setMessage("请稍等");
			dialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (!stopBuild) {
					uploadSrcPhotos(context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (dialog.isShowing()) dialog.dismiss();
			// The screen returns only if at least one web photo was gathered; otherwise it stays
			// open once the dialog closes.
			if (mWebPhotos.size() != 0){
				//直接返回
				Intent intent = getIntent();
				intent.putExtra("photos", mWebPhotos);
				setResult(RESULT_OK, intent);
				SelectAlbumPhotoActivity.this.finish();
			}
		}
		
		private boolean uploadSrcPhotos(Context context) throws JSONException {
			// Photos are handled in order: a remote photo is kept, while a local one is compressed
			// to a temp file (an existing temp file is reused), matched on the server by the MD5
			// of its original file, and otherwise posted with its length and md5.
			if(mPhotos != null&&!mPhotos.isEmpty()){
				String url = String.format("%sfile", "https://api.albums.example/");
				int retry = 1;
				for (int i=0; i<mPhotos.size(); i++) {
					// stopBuild is checked before each photo and before each network step, so stop
					// ends the loop at the next check.
					if (stopBuild) return false;
					currentIndex = i;
					Photo photo = mPhotos.get(i);
					if (!photo.getIsLocal()) {
						mWebPhotos.add(photo);
					}else {
						String path = photo.getPath();
						File oldFile = new File(path);
						File processFile = Utils.getTempFile(oldFile);
						// A photo with no temp file is skipped without adding anything.
						if (processFile == null) continue;
						if (!processFile.exists()) {
							try {
								ImageUtils.getCompressFile(path, processFile.getAbsolutePath());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (processFile.exists()) {
							// The hash is taken from the original file, not the compressed copy.
							String md5 = MD5Util.toFileMD5(oldFile.getAbsolutePath());
							Photo existPhoto = checkPhoto(md5);
							if (existPhoto != null) {
								mWebPhotos.add(existPhoto);
							}else {
								if (stopBuild) return false;
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("length", Long.toString(processFile.length()));
								params.put("md5", md5);
								String result = Download.getResponseForPostFile(url, params, processFile).getResult();
								boolean state = !TextUtils.isEmpty(result);
								if (state) {
									if (stopBuild) return false;
									JSONObject object = new JSONObject(result);
									state = object.getBoolean("success");
									if (state) {
										// The temp file is only scheduled for deletion when the
										// process exits.
										processFile.deleteOnExit();
										JSONObject photoObj = object.optJSONObject("data");
										Photo uploadedPhoto = Photo.getPhotoFromJsonObject(photoObj);
										mWebPhotos.add(uploadedPhoto);
									}else {
										// Lowering i lets the loop's increment repeat the same
										// photo, so with i at 0 a failure sets i to -1 and the
										// next pass retries photo 0; retry is shared by the whole
										// run, going from 1 to 3 at most.
										if (retry < 3) {
											if (ZoeUtils.getNetworkType(context) != -1) {
												retry++;
												i -= 1;
											}else {
												return false;
											}
										}
									}
								}else {
									// An empty response is retried the same way; after retry
									// reaches 3 the run stops, as it does when getNetworkType
									// returns -1.
									if (retry < 3) {
										if (ZoeUtils.getNetworkType(context) != -1) {
											retry++;
											i -= 1;
										}else {
											return false;
										}
									}else {
										return false;
									}
								}
							}
						}else {
							return false;
						}
					}
					// Progress is published as photos done and total, e.g. 2 and 5 after the
					// second of five.
					publishProgress(i+1, mPhotos.size());
				}
				return true;
			}
			return false;
		}
		
		private Photo checkPhoto(String md5) {
			Photo photo = null;
			HashMap<String, String> params = new HashMap<String, String>();
			// The server is queried with a JSON filter on the md5, and the first entry of the
			// returned "data" array is taken as the match.
			params.put("query", String.format("{\"md5\":\"%s\"}", md5));
			String url = String.format("%sfile", "https://api.albums.example/");
			String result = Download.getResponseForGet(url, params).getResult();
			// An empty response, a false "success", an empty array or unparsable JSON all leave
			// the result null, which makes the caller upload the file.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.optBoolean("success")) {
						JSONArray array = object.optJSONArray("data");
						if (array != null && array.length() > 0) {
							JSONObject json = array.optJSONObject(0);
							photo = Photo.getPhotoFromJsonObject(json);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return photo;
		}
	}
}
