package com.syrifen.coc.manager;

import android.content.Context;
import android.content.Intent;

/**
 * Finds and starts installed packages.
 */
public class LaunchManager {

	/**
	 * The package's launch intent, or null when the package is not installed.
	 */
	public static Intent isInstalled(Context context, String packageName) {
		return context.getPackageManager().getLaunchIntentForPackage(packageName);
	}
}
