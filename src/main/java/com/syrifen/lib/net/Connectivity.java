/*
 * Keeps the current network state in static flags that the whole process shares. onReceive reads
 * the active network from the connectivity service and passes it to setOnline, which other code
 * may also call directly. The static getters return the last stored values, and all three stay
 * false until the first update.
 */
package com.syrifen.lib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syrifen.lib.util.LogLib;

public class Connectivity extends BroadcastReceiver {
	private static final String TAG = Connectivity.class.getSimpleName();

	private static boolean isOnline = false;
	public static boolean isOnline() { return isOnline; }

	private static boolean isMobile = false;
	public static boolean isMobile() { return isMobile; }

	private static boolean isWifi = false;
	public static boolean isWifi() { return isWifi; }

	@Override
	public void onReceive(Context context, Intent intent) {
		final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		setOnline(conn.getActiveNetworkInfo());
	}

	public static void setOnline(NetworkInfo networkInfo) {
		if (networkInfo != null && networkInfo.isConnected()) {
			// A connected network that is neither wifi nor mobile leaves both flags false while
			// isOnline is true.
			isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
			isMobile = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
			isOnline = true;
		} else {
			isWifi = false;
			isMobile = false;
			isOnline = false;
		}
		LogLib.d(TAG, "setOnline >>> isWifi : "+isWifi+" / isMobile : "+isMobile+" / isOnline : "+isOnline);
	}
}
