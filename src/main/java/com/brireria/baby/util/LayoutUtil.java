package com.brireria.baby.util;

import android.content.Context;

public class LayoutUtil {

	/** dp to px by the display's density, rounded. */
	public static int GetPixelByDIP(Context context, int dip) {
		// At density 1.5, 3 dp gives 4.5, which rounds to 5 px.
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}
}
