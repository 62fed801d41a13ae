package com.syrifen.coc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.syrifen.coc.manager.SettingsManager;
import com.syrifen.coc.service.ServiceFloating;
import com.syrifen.lib.util.LogLib;

/**
 * Tracks calls and hands phone-state and screen-off broadcasts on to ServiceFloating, as the call
 * and screen settings allow.
 */
public class ReceiverSystem extends BroadcastReceiver {
	private static final String TAG = ReceiverSystem.class.getSimpleName();

	private static boolean sCall = false;

	/**
	 * True from a ringing or off-hook state, or an outgoing call, until the phone is idle again.
	 */
	public static boolean isCall() {
		return sCall;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogLib.d(TAG, "onReceive >>> action : " + action);

		boolean isHandOn = false;
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			sCall = true;
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				sCall = true;
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				sCall = false;
			}
			isHandOn = SettingsManager.get(context).isEndCall();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			isHandOn = SettingsManager.get(context).isScreenOff();
		}

		if (isHandOn) {
			context.startService(new Intent(action, null, context, ServiceFloating.class));
		}
	}
}
