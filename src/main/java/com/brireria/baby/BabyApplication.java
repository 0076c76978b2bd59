package com.brireria.baby;

import android.app.Application;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.brireria.baby.httpserver.MyServer;
import com.brireria.baby.util.LogUtil;

import java.io.IOException;

/**
 * Starts the local picture server that the pages reach through MyServer.HOST, and the push
 * binding whose ids login_req sends to the backend.
 */
public class BabyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// A server that fails to start is only logged, so the push binding below still starts.
			new MyServer();
		} catch (IOException e) {
			LogUtil.e(e.getMessage());
		}
		PushManager.startWork(this, PushConstants.LOGIN_TYPE_API_KEY, getString(R.string.push_api_key));
	}
}
