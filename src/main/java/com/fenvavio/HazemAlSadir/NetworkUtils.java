/*
 * Checks connectivity through the context AudioApplication stored, so callers need no Context. It
 * answers false before that context exists or when Android reports no active network.
 */
package com.fenvavio.HazemAlSadir;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Returns true when Android reports a connected active network.
     */
    public static boolean isConnected() {
        Context context = AudioApplication.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
