/*
 * Keeps the application context in a static field and asks ConnectivityManager about the active
 * network on each call. Nothing is cached, so every call reflects the current state.
 */
package com.lorrolia.djnofinasiaremixviral;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. MainApplication hands it the app's context.
 */
public final class NetworkChecker {
    private static Context context;

    static void init(Context appContext) {
        context = appContext;
    }

    public static boolean isAvailable() {
        // The answer is false until init has run, so calls made before MainApplication.onCreate
        // report no network.
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, or one that is still connecting, the result is false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
