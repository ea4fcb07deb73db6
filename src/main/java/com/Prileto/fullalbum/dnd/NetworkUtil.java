package com.Prileto.fullalbum.dnd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is connected. AudioCacheService hands it the application context when
 * it is created; before that no network can be asked about, and it answers false.
 */
public final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean isOnline() {
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
