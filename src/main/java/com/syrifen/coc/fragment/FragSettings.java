/*
 * Builds the settings screen in code with three categories: a remote-login entry, a set of
 * switches plus a brightness slider, and an about entry that shows the app version. The hosting
 * activity must implement Callbacks, which onAttach enforces, and tapping the login entry forwards
 * to that activity's onLogin. Each switch and the slider takes its initial value from
 * SettingsManager and is bound to a SettingsManager key. doCheckLogin, called during onCreate and
 * open to later calls, enables or disables the whole remote category from the premium and login
 * state.
 */
package com.syrifen.coc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.syrifen.coc.R;
import com.syrifen.coc.manager.InAppManager;
import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.coc.preference.InfoPreference;
import com.syrifen.coc.preference.SeekBarPreference;
import com.syrifen.coc.preference.SwitchPreference;
import com.syrifen.lib.util.InfoLib;

public class FragSettings extends PreferenceFragment {
	/**
	 * Set in onCreate from getActivity() and used as the Context for every preference built there.
	 */
	private Activity activity;
	/**
	 * Null until onCreate runs, which is why doCheckLogin checks it before reading the login
	 * state.
	 */
	private SettingsManager sm;
	
	//Call back	
	public interface Callbacks {
		public void onLogin();
	}
	
	/**
	 * No-op default, so activityCallbacks is never null before onAttach assigns the real host.
	 */
	private Callbacks abstractCallbacks = new Callbacks() {
		@Override
		public void onLogin() { }
	};
	private Callbacks activityCallbacks = abstractCallbacks;
	// End Of Call back
	
	public static FragSettings newInstance() {
		return new FragSettings();
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Failing fast here lets the login click listener call onLogin without a type check.
		if(activity instanceof Callbacks) {
			activityCallbacks = (Callbacks)activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.activity = getActivity();
		this.sm = SettingsManager.get(activity);
		
		// Each category is attached to root before children are added to it, the order
		// android.preference groups need to hand their children a PreferenceManager.
		final PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(activity);
		this.setPreferenceScreen(root);
		
		
		{
			//Remote
			PreferenceCategory cRemote = new PreferenceCategory(activity);
			root.addPreference(cRemote);
			// doCheckLogin looks this category up by the same key.
			cRemote.setKey(SettingsManager.KEY_REMOTE);
			cRemote.setTitle(R.string.preference_remote);
			
			{
				Preference googleGame = new Preference(activity);
				cRemote.addPreference(googleGame);
				googleGame.setKey(SettingsManager.KEY_GOOGLE);
				googleGame.setIcon(R.drawable.selector_ic_google_game);
				googleGame.setTitle(R.string.preference_login);
				googleGame.setSummary(R.string.preference_login_sum);
				googleGame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Delegates to the host; returning false leaves the click unconsumed, so
						// default preference handling still runs.
						activityCallbacks.onLogin();
						
						return false;
					}
				});
				
				// Runs after cRemote is already in root, so findPreference inside doCheckLogin can
				// locate it by KEY_REMOTE.
				doCheckLogin();
			}
		}
		
		
		{
			//Settings		
			PreferenceCategory cSettings = new PreferenceCategory(activity);
			root.addPreference(cSettings);
			cSettings.setTitle(R.string.preference_settings);
			
			{
				SwitchPreference autoStart = new SwitchPreference(activity);
				cSettings.addPreference(autoStart);
				autoStart.setKey(SettingsManager.KEY_START);
				autoStart.setTitle(R.string.preference_auto_start);
				autoStart.setSummary(R.string.preference_auto_start_sum);
				// Default and checked state both come from SettingsManager, so the switch opens
				// showing the stored value; the switches below follow the same pattern.
				autoStart.setDefaultValue(sm.isAutoStart());
				autoStart.setChecked(sm.isAutoStart());
			}
			
			{
				SwitchPreference screenOff = new SwitchPreference(activity);
				cSettings.addPreference(screenOff);
				screenOff.setKey(SettingsManager.KEY_SCREEN);
				screenOff.setTitle(R.string.preference_screen_off);
				screenOff.setSummary(R.string.preference_screen_off_sum);
				screenOff.setDefaultValue(sm.isScreenOff());
				screenOff.setChecked(sm.isScreenOff());
			}
			
			{
				SwitchPreference endCall = new SwitchPreference(activity);
				cSettings.addPreference(endCall);
				endCall.setKey(SettingsManager.KEY_CALL);
				endCall.setTitle(R.string.preference_end_call);
				endCall.setSummary(R.string.preference_end_call_sum);
				endCall.setDefaultValue(sm.isEndCall());
				endCall.setChecked(sm.isEndCall());
			}
			
			{
				SeekBarPreference brightness = new SeekBarPreference(activity, null);
				cSettings.addPreference(brightness);
				brightness.setKey(SettingsManager.KEY_BRIGHTNESS);
				brightness.setTitle(R.string.preference_brightness);
				brightness.setSummary(R.string.preference_brightness_sum);
				brightness.setDefaultValue(sm.getScreenBrightness());
				brightness.setUnitLeft("");
				brightness.setUnitRight("%");
				// The slider tops out at 100 and shows its value with a trailing % and no prefix,
				// so the default from getScreenBrightness is read on that scale.
				brightness.setMax(100);
			}
			
			{
				SwitchPreference blackScreen = new SwitchPreference(activity);
				cSettings.addPreference(blackScreen);
				blackScreen.setKey(SettingsManager.KEY_BLACK_SCREEN);
				blackScreen.setTitle(R.string.preference_black_screen);
				blackScreen.setSummary(R.string.preference_black_screen_sum);
				blackScreen.setDefaultValue(sm.isBlackScreen());
				blackScreen.setChecked(sm.isBlackScreen());
			}
		}
		
		
		{
			//About
			PreferenceCategory cAbout = new PreferenceCategory(activity);
			root.addPreference(cAbout);
			cAbout.setTitle(R.string.preference_about);
			
			String versionName = InfoLib.getAppVersionName(activity);
			{
				InfoPreference version = new InfoPreference(activity);
				cAbout.addPreference(version);
				version.setTitle(R.string.preference_version);
				version.setSummary(versionName.substring(0, versionName.lastIndexOf(".")));
			}
		}		
	}
	
	
	/**
	 * For a premium user, the remote category is enabled while not logged in and disabled once
	 * isGoogleLogin is true. For a non-premium user, or before onCreate has set sm, the category
	 * is left as it was.
	 */
	public void doCheckLogin() {
		Preference cRemote = findPreference(SettingsManager.KEY_REMOTE);
		
		InAppManager iam = InAppManager.get();
		if(iam.isPremium() && sm != null) {
			boolean isLogin = sm.isGoogleLogin();
			cRemote.setEnabled(!isLogin);
		}
	}
}
