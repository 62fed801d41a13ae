package com.syrifen.lib.google.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in helpers for Google Play games.
 */
public class GameUtils {

	/**
	 * Starts the result's resolution for requestCode and returns true when it has one; otherwise
	 * shows errorMessage and returns false.
	 */
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
			ConnectionResult result, int requestCode, String errorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
		showAlert(activity, errorMessage);
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int responseCode,
			int errorDescriptionId) {
		showAlert(activity, activity.getString(errorDescriptionId));
	}

	private static void showAlert(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setNeutralButton(android.R.string.ok, null).create().show();
	}
}
