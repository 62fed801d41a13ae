/*
 * Obtains a messaging registration id for one sender id and hands it to a listener. register first
 * reads the id stored in GcmPreferences and returns a stored id at once. An empty result, meaning
 * none was stored or it was stored under another app version, starts a background task instead.
 * That task registers, stores the new id and reports on the main thread. A missing sender id,
 * context or listener throws.
 */
package com.syrifen.lib.google.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * gcm 을 관리해주는 클래스
 */
public class GcmHelper {

	private static final String TAG = GcmHelper.class.getSimpleName();

	private Context mContext;

	private GoogleCloudMessaging mGcm;

	private final String mSenderId;

	public GcmHelper(String senderId) {

		this.mSenderId = senderId;

	}

	/**
	 * @category Registers the application with GCM servers asynchronously.
	 * 
	 * Stores the registration ID and the app versionCode in the application's shared preferences.
	 */
	public void register(Context context, OnRegisterListener listener) {

		if (!TextUtils.isEmpty(mSenderId)) {

			if (context != null && listener != null) {

				this.mContext = context;

				String regId = GcmPreferences.get(mContext).getRegistrationId();

				if (TextUtils.isEmpty(regId)) {

					registerInBackground(listener);

				} else {

					// On this path the listener is called synchronously inside register; the
					// background path calls it later.
					listener.onRegister(regId);
				}

			} else {
				throw new RuntimeException("GcmHelper :: register >>> Must be sure to set the arguments");
			}

		} else {
			throw new RuntimeException("GcmHelper :: register >>> Must be sure to set the sender id");
		}

	}

	/**
	 * @category Registers the application with GCM servers asynchronously.
	 */
	private void registerInBackground(final OnRegisterListener listener) {
		new AsyncTask<Void, Integer, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays empty when registration throws IOException, which onPostExecute turns into
				// onFailure.
				String regId = "";
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(mContext);
					}

					regId = mGcm.register(mSenderId);

					// Persist the regID - no need to register again.
					GcmPreferences.get(mContext).store(regId);

				} catch (IOException e) {
					e.printStackTrace();
				}

				return regId;
			}

			@Override
			protected void onPostExecute(String regId) {

				Log.i(TAG, "Device registered, registration ID=" + regId);

				if (!TextUtils.isEmpty(regId)) {
					listener.onRegister(regId);
				} else {
					listener.onFailure();
				}

			}
		}.execute();
	}

	public static interface OnRegisterListener {
		void onRegister(String regId);

		void onFailure();
	}
}
