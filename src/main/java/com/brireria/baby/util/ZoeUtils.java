/*
 * Reads the active network from the system connectivity service and reports its type.
 */
package com.brireria.baby.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ZoeUtils {

	/** The active network's type (ConnectivityManager.TYPE_*), or -1 when none is connected. */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is not yet connected counts as none and also gives -1.
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType();
	}
}
