/*
 * Wraps the system ConnectivityManager to answer one question: is there an active network that is
 * connected now.
 */
package com.calteto.kcentinelad.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Revisa si hay una red activa y conectada
 */
public class Connectivity {
    private final ConnectivityManager connectivityManager;

    public Connectivity(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network at all, so it counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
