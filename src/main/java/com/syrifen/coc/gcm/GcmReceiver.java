/*
 * Names GcmService as the service the base receiver hands incoming GCM broadcasts to.
 */
package com.syrifen.coc.gcm;

import com.syrifen.lib.google.gcm.GcmBroadcastReceiver;

public class GcmReceiver extends GcmBroadcastReceiver {

	@Override
	protected String getServiceName() {
		return GcmService.class.getName();
	}
}
