/*
 * Fixes HTTP task types as a string map in, no progress and a JSONObject out, and holds shared
 * key-name constants.
 */
package com.brireria.baby.net;

import java.util.Map;

import org.json.JSONObject;

public abstract class HttpAsyncTask extends BaseAsyncTask<Map<String, String>, Void, JSONObject> {

	public static final String TOTAL = "total";
	public static final String SUCCESS = "success";
	public static final String MSG = "msg";
	public static final String DATA = "data";

}
