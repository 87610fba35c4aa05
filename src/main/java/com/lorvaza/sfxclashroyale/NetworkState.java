/*
 * A static holder of the application context with two queries over the active network. Each call
 * asks ConnectivityManager again, so answers follow the current connection and nothing is cached.
 */
package com.lorvaza.sfxclashroyale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state the cache checks ask for: whether the device is on Wi-Fi and whether it is
 * connected. It reads the connectivity service through the context handed to init, which
 * AndromoActivity.onCreate does for every screen; before that, both read false.
 */
public final class NetworkState {
    private static Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        // The application context is kept instead of the caller's, so the static field does not
        // hold an activity; a later call replaces it.
        appContext = context.getApplicationContext();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetwork() {
        if (appContext == null) return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
