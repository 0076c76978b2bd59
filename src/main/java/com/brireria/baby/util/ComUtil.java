/*
 * Converts a dp value to pixels by delegating to LayoutUtil.GetPixelByDIP.
 */
package com.brireria.baby.util;

import android.content.Context;

public class ComUtil {

	public static int convertDip2Px(Context context, int dip) {
		return LayoutUtil.GetPixelByDIP(context, dip);
	}
}
