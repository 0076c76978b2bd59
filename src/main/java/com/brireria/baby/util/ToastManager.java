/*
 * Shows a message as a short-duration toast in the given context.
 */
package com.brireria.baby.util;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

	public static void makeToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
