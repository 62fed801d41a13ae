package com.syrifen.lib.util;

import android.util.Log;

/**
 * Debug log. Nothing is written while debug is off.
 */
public class LogLib {

	private static boolean sDebug = false;

	public static void setDebug(boolean isDebug) {
		sDebug = isDebug;
	}

	public static void d(String tag, String msg) {
		if (sDebug) {
			Log.d(tag, msg);
		}
	}
}
