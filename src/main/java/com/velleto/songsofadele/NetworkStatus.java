package com.velleto.songsofadele;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state, read through ConnectivityManager with the application context.
 */
public class NetworkStatus {
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The same test as isConnected.
     */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
