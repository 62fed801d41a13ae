/*
 * onHandleIntent runs on IntentService's worker thread, one intent at a time, and calls at most
 * one of the three abstract handlers for each intent.
 */
package com.syrifen.lib.google.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Base of the service that GcmBroadcastReceiver starts: hands each message on by its type, then
 * lets the device sleep again.
 */
public abstract class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super(GcmIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);

		// An intent with no extras, or with a type other than these three, reaches no handler but
		// still releases the wake lock below.
		if (extras != null && !extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				handleMessageSendError(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				handleMessageDeleted(extras);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				handleMessage(extras);
			}
		}
		// Placed after the branches, so it runs whether or not a handler was called, releasing the
		// wake lock held for this intent.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}

	protected abstract void handleMessage(Bundle bundle);

	protected abstract void handleMessageDeleted(Bundle bundle);

	protected abstract void handleMessageSendError(Bundle bundle);
}
