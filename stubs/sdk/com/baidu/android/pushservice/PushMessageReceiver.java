/*
 * Stand-in for Baidu push's PushMessageReceiver (com.baidu.android.pushservice), which no registry
 * serves. It hands the bind result that PushManager.startWork broadcasts to onBind.
 */
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the extras of every broadcast it receives to onBind, giving error code -1 when the intent
 * carries none.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String EXTRA_ERROR_CODE = "error_code";
	static final String EXTRA_APPID = "appid";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_REQUEST_ID = "request_id";

	@Override
	public void onReceive(Context context, Intent intent) {
		onBind(context, intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getStringExtra(EXTRA_APPID),
				intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID),
				intent.getStringExtra(EXTRA_REQUEST_ID));
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);
}
