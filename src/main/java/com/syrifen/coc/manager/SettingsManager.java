/*
 * Typed accessors over the app's default SharedPreferences, each returning a fixed default when
 * its key is absent, such as 180 for getTime and true for isScreenOff, isEndCall and isVibration.
 * The preferences object is taken from the first context passed to get and is shared by the single
 * instance. Only the Google login flag has a setter here; LoginManager.doFinish writes it and
 * isGoogleLogin reads it back.
 */
package com.syrifen.coc.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsManager {

	public static final String KEY_TIME = "time";
	public static final String KEY_START = "start";
	public static final String KEY_SCREEN = "screen";
	public static final String KEY_CALL = "call";
	public static final String KEY_BRIGHTNESS = "brightness";
	public static final String KEY_BLACK_SCREEN = "blackScreen";
	public static final String KEY_REMOTE = "remote";
	public static final String KEY_AUTO_LOCK = "autoLock";
	public static final String KEY_VIBRATION = "vibration";
	public static final String KEY_GOOGLE = "google";
	
	private static SharedPreferences sSp;

	public static SettingsManager get(Context context) {
		if (sSp == null) {
			sSp = PreferenceManager.getDefaultSharedPreferences(context);
		}

		return SingletonHolder.holder;
	}

	public int getTime() {
		return sSp.getInt(KEY_TIME, 180);
	}

	public boolean isAutoStart() {
		return sSp.getBoolean(KEY_START, false);
	}

	public boolean isScreenOff() {
		return sSp.getBoolean(KEY_SCREEN, true);
	}

	public boolean isEndCall() {
		return sSp.getBoolean(KEY_CALL, true);
	}

	public int getScreenBrightness() {
		return sSp.getInt(KEY_BRIGHTNESS, 0);
	}

	public boolean isBlackScreen() {
		return sSp.getBoolean(KEY_BLACK_SCREEN, false);
	}

	public boolean isAutoLock() {
		return sSp.getBoolean(KEY_AUTO_LOCK, false);
	}

	public boolean isVibration() {
		return sSp.getBoolean(KEY_VIBRATION, true);
	}
	
	/**
	 * Defaults to false; each finished login session overwrites it, so a failed session clears an
	 * earlier success.
	 */
	public boolean isGoogleLogin() {
		return sSp.getBoolean(KEY_GOOGLE, false);
	}
	
	public void setGoogleLogin(boolean isGoogleLogin) {
		sSp.edit().putBoolean(KEY_GOOGLE, isGoogleLogin).apply();
	}
	
	private static final class SingletonHolder {
		private static final SettingsManager holder =  new SettingsManager();
	}

}
