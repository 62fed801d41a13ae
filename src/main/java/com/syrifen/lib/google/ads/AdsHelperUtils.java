/*
 * Holds ad helpers. Its nested AdListener sends each of the five ad callbacks to ToastLib.d, so
 * these toasts appear only while ToastLib debug is on.
 */
package com.syrifen.lib.google.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.syrifen.lib.message.ToastLib;

public class AdsHelperUtils {

	/**
	 * Reports each ad event as a debug toast.
	 */
	public static class AdsToastListener extends AdListener {
		private final Context mContext;

		public AdsToastListener(Context context) {
			mContext = context;
		}

		@Override
		public void onAdLoaded() {
			ToastLib.d(mContext, "onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			// The code is appended as it is, for example "onAdFailedToLoad : 3".
			ToastLib.d(mContext, "onAdFailedToLoad : " + errorCode);
		}

		@Override
		public void onAdOpened() {
			ToastLib.d(mContext, "onAdOpened");
		}

		@Override
		public void onAdClosed() {
			ToastLib.d(mContext, "onAdClosed");
		}

		@Override
		public void onAdLeftApplication() {
			ToastLib.d(mContext, "onAdLeftApplication");
		}
	}
}
