package com.brireria.baby;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.brireria.baby.bin.Album;
import com.brireria.baby.db.DBInstance;
import com.brireria.baby.net.Download;
import com.brireria.baby.util.JSONHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a locally saved album to its group's album endpoint: type 0 posts a new album, type 1 puts
 * the album with its _id. On success the server's album replaces the local one under the same
 * localid; the listener gets the stored album, or the album as it was saved on failure.
 */
public class MakeAlbumTask extends AsyncTask<Void, Album, Album> {

	private static final String BASE_URL = "http://app.babyalbum.example/";

	private Context context;
	private Album album;
	private int type;
	private MakeAlbumListener listener;

	public MakeAlbumTask(Context context, Album album, int type, MakeAlbumListener listener) {
		this.context = context;
		this.album = album;
		this.type = type;
		this.listener = listener;
	}

	@Override
	protected Album doInBackground(Void... params) {
		try {
			JSONObject fields = new JSONObject(JSONHelper.toJSON(album));
			Map<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = fields.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = fields.get(key);
				// JSON nulls are left out, not sent as the text "null"; every other value is sent
				// as its string form.
				if (value != JSONObject.NULL) {
					map.put(key, value.toString());
				}
			}

			// For example, group g1 posts to group/g1/album under BASE_URL, and a put goes to
			// group/g1/album/ followed by the album's _id.
			String url = String.format("%sgroup/%s/album", BASE_URL, album.getGroupid());
			// Lets the listener show the album as in progress before the blocking request starts.
			publishProgress(album);
			String body;
			if (type == 1) {
				body = Download.getResponseForPut(url + "/" + album.get_id(), map).getResult();
			} else {
				body = Download.getResponseForPost(url, map).getResult();
			}

			if (!TextUtils.isEmpty(body)) {
				JSONObject result = new JSONObject(body);
				if (result.optBoolean("success")) {
					Album made = Album.getAlbumFromJsonObjct(result.getJSONObject("data"));
					// Keeps the local key so the stored album replaces the one saved before
					// sending. makingstatus is reset to 0.
					made.setLocalid(album.getLocalid());
					made.setMakingstatus(0);
					DBInstance.getInstance(context).saveAlbumTask(made);
					return made;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// An empty body, success false or bad JSON all end here; onPostExecute then hands back the
		// album as it was saved.
		return null;
	}

	@Override
	protected void onProgressUpdate(Album... values) {
		listener.onProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Album result) {
		if (result != null) {
			listener.onComplete(true, result);
		} else {
			listener.onComplete(false, album);
		}
	}

	public interface MakeAlbumListener {
		void onProgress(Album album);

		void onComplete(boolean isFinish, Album album);
	}
}
