package com.brireria.baby.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	private static NetworkUtil sInstance;

	private NetworkUtil() {
	}

	public static synchronized NetworkUtil getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NetworkUtil();
		}
		return sInstance;
	}

	public boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
