/*
 * A lazily created singleton that reports whether the active, connected network is Wi-Fi, using
 * ZoeUtils.getNetworkType.
 */
package com.brireria.baby.util;

import android.content.Context;
import android.net.ConnectivityManager;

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
		// With no connection ZoeUtils gives -1, so this returns false.
		return ZoeUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
	}
}
