/*
 * Passes every received intent to a service in the app's own package, using the class name the
 * subclass returns. It starts the service through startWakefulService so the device stays awake
 * while the service launches, then reports RESULT_OK. An empty name throws instead.
 */
package com.syrifen.lib.google.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

/**
 * GcmReceiver 는 프로젝트별로 상속해서 사용하자..
 */
public abstract class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	abstract protected String getServiceName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String clsName = getServiceName();

		if (!TextUtils.isEmpty(clsName)) {

			ComponentName comp = new ComponentName(context.getPackageName(), clsName);
			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);

		} else {
			throw new RuntimeException("GcmBroadcastReceiver :: onReceive >>> Must be sure to set the service class name");
		}
	}
}
