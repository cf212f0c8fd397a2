/*
 * Keeps only the application context, so an instance does not hold an activity, and the instance
 * check goes to the static one. Receivers are registered and unregistered on that same context,
 * which unregistering needs in order to find them.
 */
package com.zenvozo.web_utils.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

/**
 * Network state: whether the device is online, and receivers told of connectivity changes
 * (ConnectivityManager.CONNECTIVITY_ACTION, with EXTRA_NO_CONNECTIVITY when the connection is lost).
 */
public class WebUtils {

    private final Context context;

    public WebUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service the device counts as offline.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Online only for an active network that reports itself connected; a network still
        // connecting counts as offline.
        return info != null && info.isConnected();
    }

    public boolean isOnline() {
        return isOnline(context);
    }

    public void registerConnectionListener(BroadcastReceiver receiver) {
        // A null receiver is ignored rather than registered.
        if (receiver == null) return;
        // Not exported, so other apps cannot send to this receiver, while the system's
        // connectivity broadcast still arrives.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unRegisterConnectionListener(BroadcastReceiver receiver) {
        if (receiver == null) return;
        // Android throws for a receiver that is not registered, so this pairs with one earlier
        // registration.
        context.unregisterReceiver(receiver);
    }
}
