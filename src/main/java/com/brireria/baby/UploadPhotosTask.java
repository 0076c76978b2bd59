/*
 * Uploads a list of local photos to the server in the background while a progress dialog is shown,
 * building a list of server-side Photo records. doInBackground resets index and starts a recursive
 * chain: nextTask picks the photo at index, and uploadSrcPhotos compresses it to a temp file, asks
 * checkPhoto whether the server already has that MD5, uploads it if not, then calls nextTask for
 * the next index. Every path returns the same shared mWebPhotos list, so the outermost return
 * holds all photos collected before the chain ended.
 */
package com.brireria.baby;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brireria.baby.bin.Photo;
import com.brireria.baby.net.Download;
import com.brireria.baby.util.ImageUtils;
import com.brireria.baby.util.MD5Util;
import com.brireria.baby.util.Utils;
import com.brireria.baby.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotosTask extends AsyncTask<Void, Integer, ArrayList<Photo>> {

	private ProgressDialog dialog;
	private ArrayList<Photo> mWebPhotos;
	private ArrayList<Photo> mLocalPhotos;
	/**
	 * Checked before each network step; once true, the chain returns whatever has been collected
	 * so far.
	 */
	private Boolean stopBuild ;
	private Context context;
	/**
	 * Position of the photo being processed in mLocalPhotos; uploadSrcPhotos advances it before
	 * each recursive call.
	 */
	private int index;


	public UploadPhotosTask(Context context, ArrayList<Photo> photos) {
		this.mLocalPhotos = photos;
		this.mWebPhotos = new ArrayList<Photo>();
		this.stopBuild = false;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等");
		dialog.show();
	}

		@Override
		protected ArrayList<Photo> doInBackground(Void... params) {
			if (stopBuild) {
				return null;
			}
			index = 0;
			return nextTask();
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> webPhotos) {
			super.onPostExecute(webPhotos);
			if(dialog.isShowing()) {
				dialog.dismiss();
			}


		}

		/**
		 * An out-of-range index ends the chain by returning the list. A JSONException from a
		 * malformed server reply is caught here, which also ends the chain for every remaining
		 * photo.
		 */
		private ArrayList<Photo> nextTask() {

			if (index < mLocalPhotos.size() && index >= 0) {
				try {
					Photo	plocal = mLocalPhotos.get(index);

						return uploadSrcPhotos(context, plocal.getPath());

				} catch (JSONException e) {

					e.printStackTrace();
					return mWebPhotos;
				}

			} else {
				return mWebPhotos;
			}
		}

		private ArrayList<Photo> uploadSrcPhotos(Context context,String photoPath) throws JSONException {
			// A photo with no path is skipped, and the photos after it are still processed.
			if(photoPath == null || photoPath.isEmpty()) {
				index++;
				return nextTask();
			}

			String url = String.format("%sfile", "http://api.photoapp.example/");
			if (stopBuild) {
				return mWebPhotos;
			}


			File srcFile = new File(photoPath);
			// If compression fails, the cache file does not exist and this photo is skipped.
			File cacheFile = Utils.getTempFile(srcFile);
			// An existing cache file is reused as is, so compression runs only when no temp file
			// is present yet.
			if (cacheFile != null && !cacheFile.exists()) {
				try {
					ImageUtils.getCompressFile(photoPath, cacheFile.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


			if (!cacheFile.exists()) {
				index++;
				return nextTask();
			}
			// The MD5 is taken from the original file, while the length sent with it is that of
			// the compressed cache file.
			String fileMd5 = MD5Util.toFileMD5(srcFile.getAbsolutePath());
			Photo webPhoto = checkPhoto(fileMd5);

			// A photo the server already has is reused instead of being uploaded again.
			if (webPhoto == null) {
				if (stopBuild) {
					return mWebPhotos;
				}

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("length", Long.toString(cacheFile.length()));
				params.put("md5", fileMd5);
				String results = Download.getResponseForPostFile(url, params, cacheFile).getResult();
				// An empty reply or success false stops the whole chain here, not just this photo;
				// later photos are left unprocessed.
				if (TextUtils.isEmpty(results)) {
					cacheFile.delete();
					return mWebPhotos;
				} else {

					if (stopBuild) {
						return mWebPhotos;
					}
					JSONObject jsonObject = new JSONObject(results);
					boolean success = jsonObject.getBoolean("success");
					if (!success) {
						cacheFile.delete();
						return mWebPhotos;
					} else {
						cacheFile.deleteOnExit();
						JSONObject photoObj = jsonObject.optJSONObject("data");
						Photo uploadedPhoto = Photo.getPhotoFromJsonObject(photoObj);
						mWebPhotos.add(uploadedPhoto);

						// The last photo ends the chain. Otherwise index is moved forward and the
						// next photo is processed.
						if(index + 1 == mLocalPhotos.size()){
							cacheFile.delete();
							return mWebPhotos;
						}
						else{

							// The recursive call's return is dropped because it is the same
							// mWebPhotos list this level returns. With three photos, index 0 and 1
							// recurse and index 2 meets index + 1 == 3 and returns.
							index++;
							// 递归上传下一张
							nextTask();
						}

					}
				}
			} else {
				// A photo the server already holds is added as checkPhoto returned it; when it is
				// the last one, the chain simply ends.
				mWebPhotos.add(webPhoto);
				if (index + 1 < mLocalPhotos.size()) {
					index++;
					nextTask();
				}
			}

			cacheFile.delete();

			return mWebPhotos;
		}

		/**
		 * Looks up a server file by MD5 with a GET query and returns the first entry of the data
		 * array, or null on an empty reply, success false, a missing or empty array, or unparsable
		 * JSON.
		 */
		private Photo checkPhoto(String fileMd5) {
			Photo photo = null;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("query", String.format("{\"md5\":\"%s\"}", fileMd5));

			String url = String.format("%sfile", "http://api.photoapp.example/");

			String results = Download.getResponseForGet(url, params).getResult();
			if (TextUtils.isEmpty(results)) {
				return photo;
			}
			try {
				JSONObject data = new JSONObject(results);
				boolean isSuccess = data.optBoolean("success");
				if (isSuccess) {
					JSONArray array = data.optJSONArray("data");
					if (array != null) {
						if (array.length() > 0) {
							JSONObject photoObj = array.optJSONObject(0);
							photo = Photo.getPhotoFromJsonObject(photoObj);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return photo;
		}
}
