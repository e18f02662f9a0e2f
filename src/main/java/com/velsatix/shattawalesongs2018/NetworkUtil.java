/*
 * Reports connectivity through a static application Context. setContext must run before
 * isAvailable, or that call fails on the null field.
 */
package com.velsatix.shattawalesongs2018;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The service hands it a Context when it is
 * created.
 */
public final class NetworkUtil {

    private static Context context;

    private NetworkUtil() {}

    public static void setContext(Context theContext) {
        context = theContext.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as unavailable, and so does one that is still connecting.
        return (info != null && info.isConnected());
    }
}
