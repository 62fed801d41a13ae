package com.syrifen.lib.message;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts. d shows only while debug is on; simpleToastShort always shows.
 */
public class ToastLib {

	private static boolean sDebug = false;

	public static void setDebug(boolean isDebug) {
		sDebug = isDebug;
	}

	public static void d(Context context, String msg) {
		if (sDebug) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void simpleToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
