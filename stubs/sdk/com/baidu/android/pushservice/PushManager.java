/*
 * Stand-in for Baidu push's PushManager (com.baidu.android.pushservice), which no registry serves.
 * startWork binds this install: a user id and a channel id, made once and kept in
 * SharedPreferences, go by broadcast to the app's PushMessageReceiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

public class PushManager {

	/**
	 * loginType is ignored here; Baidu's SDK binds through its servers, not local random ids.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences("baidu_push_standin", Context.MODE_PRIVATE);
		String userId = prefs.getString("user_id", null);
		String channelId = prefs.getString("channel_id", null);
		if (userId == null || channelId == null) {
			Random random = new Random();
			userId = String.valueOf(Math.abs(random.nextLong()));
			channelId = String.valueOf(Math.abs(random.nextLong()));
			prefs.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
		}

		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(PushMessageReceiver.EXTRA_APPID, apiKey);
		intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
