/*
 * Lists the local photo folders from LocalPhotoManager in a ListView. Each row shows the folder
 * name and uses the folder's first photo as its cover, taken from the image cache or loaded in the
 * background. onCreateView builds the views and listeners, and onActivityCreated then fetches the
 * folder list and binds the adapter. The adapter reads mFolderList directly. Back and row clicks
 * are forwarded to SelectAlbumPhotoActivity, but only in the mode chosen through setFromActivity.
 */
package com.brireria.baby.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brireria.baby.LocalPhotoManager;
import com.brireria.baby.R;
import com.brireria.baby.bin.Folder;
import com.brireria.baby.bin.Photo;
import com.brireria.baby.imagecache.ImageAsyncTask;
import com.brireria.baby.imagecache.ImageManager;
import com.brireria.baby.util.LogUtil;

import java.util.ArrayList;

public class AlbumFragment extends Fragment {

	/**
	 * Shared with the adapter, which reads it directly. It stays null until onActivityCreated, and
	 * the adapter is only created once the list is non-null.
	 */
	private ArrayList<Folder> mFolderList;

	private TextView mTitle;
	private ListView mListView;
	/**
	 * Created lazily by updateListView on its first call with a list; later calls only notify it
	 * of changes.
	 */
	private LocalFolderAdapter mAdapter;

	public String device;

	/**
	 * Modes for setFromActivity. Only FROM_SELECT_VIDEO_PHOTO has behavior in the back and
	 * item-click switches, so the other two values do nothing there.
	 */
	public static final int FROM_SELECT_VIDEO_PHOTO = 0;
	public static final int FROM_SELECT_MOVIE_PHOTO = 1;
	public static final int FROM_SELECT_AVATAR = 2;

	/**
	 * Stays 0, which is FROM_SELECT_VIDEO_PHOTO, if setFromActivity is never called.
	 */
	private int mFromActivity;
	private ImageView mCamera;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.i("FolderFragment, onActivityCreated");
		// This runs after onCreateView in the fragment lifecycle, so mListView already exists when
		// updateListView sets the adapter.
		mFolderList = LocalPhotoManager.getInstance().getFolders();
		updateListView();
	}

	private void updateListView() {
		if (mFolderList != null) {
			if (mAdapter == null) {
				mAdapter = new LocalFolderAdapter();
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns the stored entry that indexOf matches against the argument through equals, or null
	 * when none matches. It needs onActivityCreated to have filled mFolderList.
	 */
	public Folder getFolder(Folder folder) {
		int index = mFolderList.indexOf(folder);
		if (index >= 0) {
			folder = mFolderList.get(index);
			return folder;
		}
		return null;
	}

	private class LocalFolderAdapter extends BaseAdapter {
		/**
		 * Keeps a row's child views in the row tag so that a recycled row skips findViewById.
		 */
		class Holder {
			ImageView cover;
			TextView name;
			View divider;
		}

		@Override
		public int getCount() {
			return mFolderList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position itself serves as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.local_folder_item, null);
				holder.cover = (ImageView) convertView.findViewById(R.id.cover);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.divider = convertView.findViewById(R.id.divider);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.divider.setVisibility(View.VISIBLE);
			Folder folder = mFolderList.get(position);
			holder.name.setText(folder.getName());

			// Only a folder's first photo is used as its cover. A folder with no photos gets no
			// cover update in this call.
			ArrayList<Photo> paths = folder.getPhotos();
			if (paths != null && !paths.isEmpty()) {
				String path = paths.get(0).getPath();
				Bitmap bm = ImageManager.getInstance().getCacheBitmap(path);
				// The path is put in the view tag either way, so a pending load for the row's old
				// folder does not replace the cover. A cached bitmap is reused unless missing or
				// recycled; otherwise the cover is loaded in the background.
				holder.cover.setTag(path);
				if (bm == null || bm.isRecycled()) {
					ImageAsyncTask task = new ImageAsyncTask(getActivity(), holder.cover, true);
					task.execute(new String[] { path });
				} else {
					holder.cover.setImageBitmap(bm);
				}
			}
			return convertView;
		}

	}

	public void setFromActivity(int type) {
		mFromActivity = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.i("FolderFragment, onCreateView");
		View view = inflater.inflate(R.layout.photo_folder_fragment, container, false);
		mTitle = (TextView) view.findViewById(R.id.top_title);
		mTitle.setText("选择照片");
		mCamera = (ImageView) view.findViewById(R.id.camera);
		mCamera.setVisibility(View.GONE);
		Button goback = (Button) view.findViewById(R.id.goback);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the host activity to be a SelectAlbumPhotoActivity in this
				// mode.
				switch (mFromActivity) {
				case FROM_SELECT_VIDEO_PHOTO:
					SelectAlbumPhotoActivity selectAlbumPhotoActivity = (SelectAlbumPhotoActivity) getActivity();
					selectAlbumPhotoActivity.folderGoBack();
					break;
				}
			}
		});
		mListView = (ListView) view.findViewById(R.id.folder_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mFolderList directly, matching the order the adapter shows.
				Folder folder = mFolderList.get(position);
				switch (mFromActivity) {
				case FROM_SELECT_VIDEO_PHOTO:
					SelectAlbumPhotoActivity selectAlbumPhotoActivity = (SelectAlbumPhotoActivity) getActivity();
					selectAlbumPhotoActivity.selectFolder(folder);
					break;
				}
			}
		});
		// A one-pixel-high, full-width grey line added as a footer below the last folder row.
		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		footerView.setBackgroundColor(0xffcecdcd);
		mListView.addFooterView(footerView);

		return view;
	}

}
