package com.brireria.baby.baidupush;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.brireria.baby.util.LogUtil;

/**
 * Keeps the push binding of this install; login_req sends baidu_user and channel to the backend.
 */
public class MyPushMessageReceiver extends PushMessageReceiver {

	public static String baidu_user, channel;

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		LogUtil.i("onBind errorCode=" + errorCode + " userId=" + userId + " channelId=" + channelId);
		// Only a successful bind replaces the ids, and both stay null until one arrives.
		if (errorCode == 0) {
			baidu_user = userId;
			channel = channelId;
		}
	}
}
