package com.syrifen.lib.google.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.syrifen.lib.util.InfoLib;

/**
 * GCM 설정 값은 여기서 관리 하자 ^^
 */
public class GcmPreferences {

	private static final String TAG = GcmPreferences.class.getSimpleName();

	private static final String GCM = "gcm";

	private static final String KEY_REG_ID = "reg_id";
	private static final String KEY_APP_VERSION = "app_version";

	private static Context sContext;

	private static SharedPreferences sSp;

	public static GcmPreferences get(Context context) {

		if (sContext == null) {
			sContext = context;
		}
		if (sSp == null) {
			sSp = context.getSharedPreferences(GCM, Context.MODE_PRIVATE);
		}

		return SingletonHolder.holder;
	}

	private static final class SingletonHolder {
		private static final GcmPreferences holder = new GcmPreferences();
	}

	public void store(String regId) {
		int appVersion = InfoLib.getAppVersionCode(sContext);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		sSp.edit()
				.putString(KEY_REG_ID, regId)
				.putInt(KEY_APP_VERSION, appVersion)
				.commit();
	}

	public int getAppVersion() {
		return sSp.getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
	}

	public String getRegistrationId() {
		String registrationId = sSp.getString(KEY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, it must clear the registration ID since the existing regID is not
		// guaranteed to work with the new app version.
		int registeredVersion = getAppVersion();
		int currentVersion = InfoLib.getAppVersionCode(sContext);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
}
