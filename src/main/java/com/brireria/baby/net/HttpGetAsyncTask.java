/*
 * Abstract GET task that sends the first parameter map to the stored URL through Download and
 * parses the body as JSON. Subclasses supply onPostExecute.
 */
package com.brireria.baby.net;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpGetAsyncTask extends HttpAsyncTask {
	
	protected String url;
	
	public HttpGetAsyncTask(String url) {
		this.url = url;
	}

	@Override
	protected JSONObject doInBackground(Map<String, String>... maps) {
		Map<String, String> dataMap = null;
		if (maps != null && maps.length != 0) {
			dataMap = maps[0];
		}
		HttpResult httpResult = Download.getResponseForGet(this.url, dataMap);
		if (!TextUtils.isEmpty(httpResult.getResult())) {
			try {
				return new JSONObject(httpResult.getResult());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
}
