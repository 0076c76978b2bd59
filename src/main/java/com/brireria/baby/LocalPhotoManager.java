/*
 * Builds a list of picture folders from the MediaStore images table and keeps it in one
 * process-wide instance. init reads every image row newest first, turns each row into a Photo and
 * files it under its bucket, so folders come out in the order of their newest picture and each
 * folder's photos stay newest first. getFolders returns whatever list the last init built, which
 * is empty until init has run.
 */
package com.brireria.baby;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.brireria.baby.bin.Folder;
import com.brireria.baby.bin.Photo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The device's pictures grouped into folders (MediaStore buckets), newest first.
 */
public class LocalPhotoManager {
	private static LocalPhotoManager INSTANCE;
	private ArrayList<Folder> mFolders = new ArrayList<Folder>();

	private LocalPhotoManager() {
	}

	public static synchronized LocalPhotoManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LocalPhotoManager();
		}
		return INSTANCE;
	}

	/**
	 * Reads the pictures again into a new list; lists handed out before keep their old content.
	 */
	public void init(Context context) {
		ArrayList<Folder> folders = new ArrayList<Folder>();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
						MediaStore.Images.Media.ORIENTATION },
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			// Maps bucket id to its Folder so a bucket gets one Folder however many rows it has;
			// rows in buckets A, B, A give folders [A, B], with A holding two photos.
			HashMap<String, Folder> byId = new HashMap<String, Folder>();
			try {
				while (cursor.moveToNext()) {
					Photo photo = new Photo();
					photo.setId(cursor.getString(0));
					photo.setPath(cursor.getString(1));
					// The DATA column fills both the path and the local path.
					photo.setLocalPath(cursor.getString(1));
					photo.setIsLocal(true);
					photo.setWidth(cursor.getInt(4));
					photo.setHeight(cursor.getInt(5));
					photo.setOrientation(cursor.getInt(6));

					String bucketId = cursor.getString(2);
					Folder folder = byId.get(bucketId);
					if (folder == null) {
						folder = new Folder(bucketId, cursor.getString(3));
						byId.put(bucketId, folder);
						folders.add(folder);
					}
					folder.getPhotos().add(photo);
				}
			} finally {
				cursor.close();
			}
		}
		// Assigned only after the loop, so a null cursor yields an empty list rather than keeping
		// the previous one.
		mFolders = folders;
	}

	public ArrayList<Folder> getFolders() {
		return mFolders;
	}
}
