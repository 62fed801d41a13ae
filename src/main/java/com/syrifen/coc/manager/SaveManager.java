/*
 * Persists login-related data in the private preferences file named by SAVE: the snapshot contents
 * as a string, this device's GCM name and registration id, and a hold flag. get fixes the shared
 * SharedPreferences on its first call, so later contexts are ignored, and get must run before any
 * other method. getSaveData rebuilds a SaveData from the stored string and re-adds the stored
 * registration.
 */
package com.syrifen.coc.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.syrifen.coc.dto.SaveData;

public class SaveManager {

	private static final String SAVE = "save";

	private static final String KEY_DEVICE_NAME = "deviceName";
	private static final String KEY_REGISTRATION_ID = "registrationId";
	private static final String KEY_CLOUD = "cloud";
	private static final String KEY_HOLD = "hold";

	private static SharedPreferences sSp;

	public static SaveManager get(Context context) {
		if (sSp == null) {
			sSp = context.getSharedPreferences(SAVE, Context.MODE_PRIVATE);
		}

		return SingletonHolder.holder;
	}

	public void save(String data) {
		sSp.edit().putString(KEY_CLOUD, data).apply();
	}

	public String load() {
		return sSp.getString(KEY_CLOUD, "");
	}

	public SaveData getSaveData() {
		SaveData saveData = new SaveData(load());

		String deviceName = sSp.getString(KEY_DEVICE_NAME, "");
		String registrationId = sSp.getString(KEY_REGISTRATION_ID, "");
		// Both values must be present; setGcmInfo always writes them together.
		if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(registrationId)) {
			saveData.setRegistrationId(deviceName, registrationId);
		}

		return saveData;
	}

	public void setGcmInfo(String deviceName, String registrationId) {
		sSp.edit().putString(KEY_DEVICE_NAME, deviceName).putString(KEY_REGISTRATION_ID, registrationId).apply();
	}

	public void setHold(boolean isHold) {
		sSp.edit().putBoolean(KEY_HOLD, isHold).apply();
	}

	public boolean isHold() {
		return sSp.getBoolean(KEY_HOLD, false);
	}

	private static final class SingletonHolder {
		private static final SaveManager holder = new SaveManager();
	}

}
