/*
 * Handles GCM messages and turns UPDATE_STATE messages into a stored hold flag. handleMessage
 * validates the collapse key and then the state in the message extras, and stores isHold through
 * SaveManager. If ServiceFloating is running, it then starts ServiceFloating with the matching
 * HOLD or UNHOLD action. Send errors and deleted-message notices are only logged.
 */
package com.syrifen.coc.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syrifen.coc.gcm.GcmRequest.CollapseKey;
import com.syrifen.coc.gcm.GcmRequest.Data;
import com.syrifen.coc.gcm.GcmRequest.Data.State;
import com.syrifen.coc.manager.SaveManager;
import com.syrifen.coc.service.ServiceFloating;
import com.syrifen.lib.google.gcm.GcmIntentService;

import java.util.List;

public class GcmService extends GcmIntentService {
 	/**
 	 * Intent actions sent to ServiceFloating; the received state decides which one is used.
 	 */
 	public static final String ACTION_STATE_HOLD = "com.syrifen.coc.action.STATE_HOLD";
	public static final String ACTION_STATE_UNHOLD = "com.syrifen.coc.action.STATE_UNHOLD";
	
	@Override
	protected void handleMessageSendError(Bundle bundle) {
		Log.d(GcmService.class.getSimpleName(), "handleMessageSendError >>> bundle.toString() : " + bundle.toString());
	}

	@Override
	protected void handleMessageDeleted(Bundle bundle) {
		Log.d(GcmService.class.getSimpleName(), "handleMessageDeleted >>> bundle.toString() : " + bundle.toString());
	}

	@Override
	protected void handleMessage(Bundle bundle) {
		Log.d(GcmService.class.getSimpleName(), "handleMessage >>> bundle.toString() : " + bundle.toString());
		
		// Messages without a collapse_key, or with an unknown one, are ignored.
		if(bundle == null || !bundle.containsKey(GcmRequest.Name.COLLAPSE_KEY))
			return;
		
		// The string is matched back to the enum that produced it on the sending side; an unknown
		// name ends handling through the catch below.
		String collapseKeyName = bundle.getString(GcmRequest.Name.COLLAPSE_KEY);
		CollapseKey collapseKey;
		try {
			collapseKey = CollapseKey.valueOf(collapseKeyName);
		} catch (IllegalArgumentException e) {
			return;
		}
		
		switch(collapseKey) {
		case UPDATE_STATE: {

			// An UPDATE_STATE message without "state", or with an unknown one, changes nothing.
			if(!bundle.containsKey(Data.Name.STATE))
				return;
			
			String stateName = bundle.getString(Data.Name.STATE);
			State state;
			try {
				state = State.valueOf(stateName);
			} catch (IllegalArgumentException e) {
				return;
			}
			
			// The switch overwrites both values for either state, e.g. "HOLD" gives
			// ACTION_STATE_HOLD and isHold true.
			String action = ACTION_STATE_UNHOLD;
			boolean isHold = false;
			
			switch(state) {
			case HOLD:
				action = ACTION_STATE_HOLD;
				isHold = true;
				break;
			case UNHOLD:
				action = ACTION_STATE_UNHOLD;
				isHold = false;
				break;
			}
			
			// The flag is stored even when ServiceFloating is not running; only a running instance
			// is also sent the action.
			SaveManager sm = SaveManager.get(this);
			sm.setHold(isHold);
			
			if(isServiceRunning(ServiceFloating.class.getName())) {
				startService(new Intent(action, null, this, ServiceFloating.class));
			}
		} break;
		}
	}
	

	/**
	 * Compares the given fully qualified class name against every running service;
	 * Integer.MAX_VALUE asks for the whole list. Returns a boxed Boolean that is never null.
	 */
	public Boolean isServiceRunning(String serviceClassName){
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

		Boolean isRunning = false;
		for (RunningServiceInfo runningServiceInfo : services) {
			if (serviceClassName.equals(runningServiceInfo.service.getClassName())){
				isRunning = true;
			}
		}
		return isRunning;
	}
}
