/*
 * Stand-in for ShareSDK's PlatformDb (cn.sharesdk), which no registry serves: the signed-in
 * account's data of one platform.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import org.json.JSONObject;

public class PlatformDb {

	private final HashMap<String, Object> data = new HashMap<String, Object>();

	void put(String key, Object value) {
		data.put(key, value);
	}

	void clear() {
		data.clear();
	}

	public String getToken() {
		return (String) data.get("token");
	}

	/** The account's fields as JSON object text. */
	public String exportData() {
		return new JSONObject(data).toString();
	}
}
