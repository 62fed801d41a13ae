/*
 * Application entry point that, when the process starts, passes one debug flag to the toast, log
 * and in-app billing helpers and records the current network state. It also exposes three static
 * switches (debug, capture, premium) that other classes read. The switches have no setters here,
 * so they keep the values given below.
 */
package com.syrifen.coc;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.syrifen.coc.manager.InAppManager;
import com.syrifen.lib.message.ToastLib;
import com.syrifen.lib.net.Connectivity;
import com.syrifen.lib.util.LogLib;

public class App extends Application {

    private static boolean DEBUG    = false;
    private static boolean CAPTURE  = false;
    private static boolean PREMIUM  = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ToastLib.setDebug(isDebug());
        LogLib.setDebug(isDebug());
        InAppManager.get().setDebug(isDebug());

        // Looks up the service through the application context. getActiveNetworkInfo returns null
        // when no network is connected, and that null is passed on unchanged.
        final ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Connectivity.setOnline(conn.getActiveNetworkInfo());
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isCapture() {
        return CAPTURE;
    }

    public static boolean isPremium() {
        return PREMIUM;
    }

}
