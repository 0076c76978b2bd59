/*
 * Shows an album's photos as a list whose rows each hold four square thumbnails, plus a
 * full-screen pager for viewing one photo at a time, and passes every selection change to the
 * hosting SelectAlbumPhotoActivity. New data enters through updatePhotoList, which rebuilds
 * mPhotoList, copies it into the grid adapter and refreshes the grid, the pager and the count
 * footer. The grid reads the adapter's copy while the pager reads mPhotoList directly, so both
 * must hold the same photos in the same order for a tapped cell's index to open the right page.
 * Which photos are selected is kept only by the activity, through containsPhoto, addPhoto and
 * removePhoto.
 */
package com.brireria.baby.photo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.brireria.baby.R;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.imagecache.ImageAsyncTask;
import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.LayoutUtil;
import com.brireria.baby.util.LogUtil;

import java.util.ArrayList;

public class SelectAlbumPhotoFragment extends Fragment
{
	/**
	 * Row height in pixels, set in onActivityCreated; it also serves as the thumbnail size
	 * requested for remote photos.
	 */
	private int mListItemHeight;
	private SelectAlbumPhotoActivity mSelectAlbumPhotoActivity;
	/**
	 * Photos shown by the pager, and the source that the grid adapter copies from in setPhotoList.
	 */
	private ArrayList<Photo> mPhotoList;
	private PhotoListAdapter mAdapter;
	private ListView mListView;
	private ViewPager mImageViewPager;
	private ImagePagerAdapter mImagePagerAdapter;
	private TextView mCountTextView;

	/**
	 * When true, tapping a thumbnail adds it at once and the check overlays are hidden; it is
	 * unboxed while rows are drawn and tapped, so it must be set before then.
	 */
	public Boolean isSingle;
	private ImageView mCamera;

	public SelectAlbumPhotoFragment()
	{
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		// four thumbnails per row, so each row is a quarter of the usable width high
		mListItemHeight = (screenWidth - LayoutUtil.GetPixelByDIP(getActivity(), 10)) >> 2;
		// The host must be a SelectAlbumPhotoActivity, or this cast throws.
		mSelectAlbumPhotoActivity = (SelectAlbumPhotoActivity) getActivity();

		// updatePhotoList may already have run before the views existed; in that case the list it
		// stored is kept and shown now.
		if (mPhotoList == null)
		{
			mPhotoList = new ArrayList<Photo>();
		}
		updateListView();
		updateCountTextView();

	}

	private void updateCountTextView()
	{
		if (mAdapter != null)
		{

			// Uses the photo count, not getCount, which counts rows of four.
			mCountTextView.setText("共" + mAdapter.getPhotoCount() + "张照片");
		}
	}

	public void updatePhotoList(ArrayList<Photo> pictureList)
	{
		// A null list is ignored and leaves the current photos as they are.
		if (pictureList != null)
		{
			if (mPhotoList == null)
			{
				mPhotoList = new ArrayList<Photo>();
			}
			else {
				mPhotoList.clear();
			}
			// Whether the album is local is judged from the first photo alone; an empty list goes
			// to the remote branch and adds nothing.
			boolean islocal = !pictureList.isEmpty() && pictureList.get(0).getIsLocal();
			if (islocal) {
				mPhotoList.addAll(pictureList);
			}else {
				// remote albums: leave out videos
				for (Photo photo: pictureList) {
					if (!photo.isMp4()) {
						mPhotoList.add(photo);
					}
				}
			}

			// Before onCreateView the views do not exist yet, so only mPhotoList is stored and
			// onActivityCreated shows it later.
			if (mListView != null)
			{
				// The adapter holds its own copy, so it has to be refilled before the notify in
				// updateListView can show the new photos.
				mAdapter.setPhotoList(mPhotoList);
				updateListView();
				updateViewPager();
				updateCountTextView();
			}
		}
	}

	/**
	 * Creates the pager adapter the first time it is needed, whether from a thumbnail tap or a
	 * list update; after that it only notifies the pager.
	 */
	private void updateViewPager()
	{

		if (mImagePagerAdapter == null)
		{
			mImagePagerAdapter = new ImagePagerAdapter();
			mImageViewPager.setAdapter(mImagePagerAdapter);
		}
		else {
			mImagePagerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.select_photo_fragment, container, false);

		mListView = (ListView) view.findViewById(R.id.select_photo_listview);
		mCountTextView = new TextView(getActivity());
		mCountTextView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, LayoutUtil.GetPixelByDIP(getActivity(), 45)));
		mCountTextView.setGravity(Gravity.CENTER);
		mCountTextView.setTextSize(15);
		mCountTextView.setTextColor(0xff808080);
		// The footer is added here, before updateListView attaches the adapter.
		mListView.addFooterView(mCountTextView);
		mImageViewPager = (ViewPager) view.findViewById(R.id.image_viewpager);
		mImageViewPager.setOnPageChangeListener(new OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// The page position indexes mPhotoList directly, and the host is told which photo
				// is now showing.
				Photo photo = mPhotoList.get(position);

				mSelectAlbumPhotoActivity.photoViewPagerChanged(photo);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{

			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{

			}
		});

		Button goback = (Button) view.findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				((SelectAlbumPhotoActivity) getActivity()).setTabSelection(SelectAlbumPhotoActivity.FOLDER_FRAGMENT_ID);

			}
		});

		mCamera = (ImageView) view.findViewById(R.id.camera);
		mCamera.setVisibility(View.GONE);

		return view;
	}

	public boolean isViewPagerShowing()
	{
		return mImageViewPager.getVisibility() == View.VISIBLE;
	}

	public void dismissViewPager()
	{
		// The grid is refreshed because photos may have been selected or deselected while the
		// pager was showing.
		mImageViewPager.setVisibility(View.GONE);

		updateListView();
	}

	public void updateListView()
	{
		// The first call creates the adapter and copies mPhotoList into it; later calls only
		// notify it and do not copy again, so a changed list must first go through setPhotoList.
		if (mPhotoList != null)
		{
			if (mAdapter == null)
			{
				mAdapter = new PhotoListAdapter();
				mAdapter.setPhotoList(mPhotoList);
				mListView.setAdapter(mAdapter);
			}
			else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	private class PhotoListAdapter extends BaseAdapter
	{
		private ArrayList<Photo> photoList = new ArrayList<Photo>();

		public PhotoListAdapter()
		{

		}

		public void setPhotoList(ArrayList<Photo> list)
		{
			if (list != null)
			{
				photoList.clear();
				photoList.addAll(list);
			}
		}

		public int getPhotoCount()
		{
			return photoList.size();
		}

		@Override
		public int getCount()
		{
			// One row per four photos, rounded up; for example, 10 photos give 3 rows, and the
			// last row holds 2.
			return (int) Math.ceil(photoList.size() / 4f);
		}

		@Override
		public Object getItem(int position)
		{
			// Rows do not stand for single objects, so no item or id is given.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Caches the thumbnail, check icon and selection background of each of the four cells,
		 * stored as the row view's tag.
		 */
		class Holder
		{
			public ImageView img1;
			public ImageView img2;
			public ImageView img3;
			public ImageView img4;
			public ImageView selected1;
			public ImageView selected2;
			public ImageView selected3;
			public ImageView selected4;

			public View selectBg1;
			public View selectBg2;
			public View selectBg3;
			public View selectBg4;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			Holder viewHolder;
			if (convertView == null)
			{
				viewHolder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.select_local_photo_list_item, null);
				viewHolder.img1 = (ImageView) convertView.findViewById(R.id.img1);
				viewHolder.img2 = (ImageView) convertView.findViewById(R.id.img2);
				viewHolder.img3 = (ImageView) convertView.findViewById(R.id.img3);
				viewHolder.img4 = (ImageView) convertView.findViewById(R.id.img4);

				viewHolder.selected1 = (ImageView) convertView.findViewById(R.id.selected1);
				viewHolder.selected2 = (ImageView) convertView.findViewById(R.id.selected2);
				viewHolder.selected3 = (ImageView) convertView.findViewById(R.id.selected3);
				viewHolder.selected4 = (ImageView) convertView.findViewById(R.id.selected4);

				viewHolder.selectBg1 = convertView.findViewById(R.id.select_img1);
				viewHolder.selectBg2 = convertView.findViewById(R.id.select_img2);
				viewHolder.selectBg3 = convertView.findViewById(R.id.select_img3);
				viewHolder.selectBg4 = convertView.findViewById(R.id.select_img4);

				// The row is inflated without a parent, so its layout params may be missing;
				// either way its height is forced to mListItemHeight.
				AbsListView.LayoutParams params = (AbsListView.LayoutParams) convertView.getLayoutParams();
				if (params != null)
				{
					params.height = mListItemHeight;
				}
				else {
					params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mListItemHeight);
					convertView.setLayoutParams(params);
				}
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (Holder) convertView.getTag();
			}

			for (int index = 0; index < 4; index++)
			{
				ImageView img;
				View selectImage;
				ImageView selected;
				switch (index)
				{
				case 0: {
					img = viewHolder.img1;
					selectImage = viewHolder.selectBg1;
					selected = viewHolder.selected1;
				}
					break;
				case 1: {
					img = viewHolder.img2;
					selectImage = viewHolder.selectBg2;
					selected = viewHolder.selected2;
				}
					break;
				case 2: {
					img = viewHolder.img3;
					selectImage = viewHolder.selectBg3;
					selected = viewHolder.selected3;
				}
					break;
				default: {
					img = viewHolder.img4;
					selectImage = viewHolder.selectBg4;
					selected = viewHolder.selected4;
				}
					break;
				}

				// Recycled rows still hold the previous photo's bitmap, which would show until the
				// new image loads.
				img.setImageBitmap(null);
				// Row 2, cell 3 maps to photo 2 * 4 + 3 = 11.
				final int itemIndex = position * 4 + index;
				if (itemIndex >= photoList.size())
				{
					img.setOnClickListener(null);
					// INVISIBLE rather than GONE, so a short last row keeps its cells in their
					// columns.
					img.setVisibility(View.INVISIBLE);
					selectImage.setVisibility(View.GONE);
					selected.setVisibility(View.GONE);

				}
				else {
					img.setVisibility(View.VISIBLE);
					Photo photo = photoList.get(itemIndex);
					String path = photo.getPath();
					if (!photo.getIsLocal())
					{
						// The tag records which source this view now shows, and a load is started
						// only when hasSetImage reports that this image is not already set.
						String pictureUrl = ImageUtils.getPhotoUrl(photo, mListItemHeight);
						img.setTag(pictureUrl);
						ImageAsyncTask imageTask = new ImageAsyncTask(getActivity(), img, photo.getAlbumId());
						if (!imageTask.hasSetImage(pictureUrl)) {
							imageTask.execute(pictureUrl);
						}
					}
					else {

						img.setTag(path);
						ImageAsyncTask task = new ImageAsyncTask(getActivity(), img, true);
						if (!task.hasSetImage(path)) {
							task.execute(path);
						}
					}

					// The photo and its background are stored on the check icon so the listener
					// reads the values of the cell as it is now bound.
					selected.setTag(photo);
					selected.setTag(R.id.tag_first, selectImage);

					final ImageView view = selected;
					selected.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							Photo photo = (Photo) v.getTag();
							View selectImage = (View) v.getTag(R.id.tag_first);

							LogUtil.i(photo.getPath());

							// Toggles selection; addPhoto can refuse by returning false, and then
							// nothing on screen changes.
							if (mSelectAlbumPhotoActivity.containsPhoto(photo))
							{
								mSelectAlbumPhotoActivity.removePhoto(photo);
								selectImage.setVisibility(View.GONE);

								view.setImageResource(R.mipmap.photo_unselected_white);

							}
							else {
								if (mSelectAlbumPhotoActivity.addPhoto(photo))
								{
									selectImage.setVisibility(View.VISIBLE);

									view.setVisibility(View.VISIBLE);
									view.setImageResource(R.mipmap.green_checkbox_selected);
								}
							}
						}
					});
					img.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// In single mode a tap picks the photo at once; otherwise the pager
							// opens on the same index, which relies on the adapter copy and
							// mPhotoList being in the same order.
							if (isSingle) {
								mSelectAlbumPhotoActivity.addPhoto(photoList.get(itemIndex));
							}else {
								mImageViewPager.setVisibility(View.VISIBLE);
								updateViewPager();
								mImageViewPager.setCurrentItem(itemIndex);
								mSelectAlbumPhotoActivity.showTopNavicate(photoList.get(itemIndex));
							}
						}
					});

					// Selection state is set again on every bind because row views are reused for
					// other photos.
					if (mSelectAlbumPhotoActivity.containsPhoto(photo))
					{
						selectImage.setVisibility(View.VISIBLE);
						selected.setVisibility(View.VISIBLE);
						selected.setImageResource(R.mipmap.green_checkbox_selected);
					}
					else {
						selectImage.setVisibility(View.GONE);
						selected.setVisibility(View.VISIBLE);
						selected.setImageResource(R.mipmap.photo_unselected_white);
					}
					// Single mode hides both overlays whatever the selection state is.
					if (isSingle) {
						selectImage.setVisibility(View.GONE);
						selected.setVisibility(View.GONE);
					}
				}

			}

			return convertView;
		}

	}

	/**
	 * Builds one full-size ImageView per page on demand and drops it when the pager discards that
	 * page.
	 */
	private class ImagePagerAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return mPhotoList.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj)
		{
			// The object returned by instantiateItem is the page view itself.
			return v == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			ImageView imageView = (ImageView) object;
			// The bitmap is released before the view leaves the pager.
			imageView.setImageBitmap(null);
			container.removeView(imageView);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			final Photo photo = mPhotoList.get(position);
			ImageView imageView = new ImageView(getActivity());
			imageView.setScaleType(ScaleType.FIT_CENTER);
			android.support.v4.view.ViewPager.LayoutParams params = new android.support.v4.view.ViewPager.LayoutParams();
			params.height = LayoutParams.MATCH_PARENT;
			params.width = LayoutParams.MATCH_PARENT;
			imageView.setLayoutParams(params);
			if (!photo.getIsLocal())
			{
				// Pages request images sized to the screen width, not to the thumbnail height.
				String pictureUrl = ImageUtils.getPhotoUrl(photo, mSelectAlbumPhotoActivity.screenWidth);
				imageView.setTag(pictureUrl);
				ImageAsyncTask task = new ImageAsyncTask(getActivity(), imageView, photo.getAlbumId());
				task.execute(pictureUrl);
			}
			else {
				imageView.setTag(photo.getPath());
				// Passes false where the grid passes true for local photos.
				ImageAsyncTask task = new ImageAsyncTask(getActivity(), imageView, false);
				task.execute(photo.getPath());
			}
			container.addView(imageView);
			return imageView;
		}
	}
}
