/*
 * Checks whether Google Play services can be used on the device and handles the recovery flow when
 * it cannot. checkPlayServices shows the library's error dialog tagged with
 * PLAY_SERVICES_RESOLUTION_REQUEST, and handleActivityResult recognises that same code when the
 * activity result returns. One shared instance is reached through get().
 */
package com.syrifen.lib.google.service;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.syrifen.lib.util.LinkLib;
import com.syrifen.lib.util.LogLib;

public class ServiceHelper {
	private static final String TAG = ServiceHelper.class.getSimpleName();
	
	// Google Play Services
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	private static ServiceHelper sServiceHelper;	
	/**
	 * The holder class builds the instance when it is first touched, and this method caches it in
	 * sServiceHelper.
	 */
	public static ServiceHelper get() {
		if (sServiceHelper == null) {
			sServiceHelper = SingletonHolder.holder;
		}
		return sServiceHelper;
	}

	private static final class SingletonHolder {
		private static final ServiceHelper holder = new ServiceHelper();
	}	

	public boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		// Any non-success code returns false. A recoverable error shows a dialog; any other error
		// also finishes the activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				act.finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns true for the resolution request code whatever resultCode is, so the caller treats it
	 * as consumed. Other codes return false and are left to the caller.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case PLAY_SERVICES_RESOLUTION_REQUEST:
			switch (resultCode) {
			case Activity.RESULT_OK:
				LogLib.d(TAG, "handleActivityResult >>> Error resolved. Please re-try operation.");
				break;
			default:
				LogLib.d(TAG, "handleActivityResult >>> Google Play services: unable to resolve connection error.");
			}
			return true;
		}
		return false;
	}	
	
	public void goToAppStoreForGooglePlayService(Activity act) {
		// LinkLib starts the store activity itself; the returned intent is ignored.
		LinkLib.linkDetailsFromApp(act, "com.google.android.gms");
	}
}
