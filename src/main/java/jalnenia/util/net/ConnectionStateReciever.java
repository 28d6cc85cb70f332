/*
 * Broadcast receiver that reacts to Wi-Fi state and connectivity change broadcasts by re-checking
 * connectivity through UtilNet and handing subclasses a single connected flag. register subscribes
 * it to both actions and returns itself for chaining.
 */
package jalnenia.util.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public abstract class ConnectionStateReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flag is recomputed from the ConnectivityManager at each broadcast instead of being
        // read from the intent.
        onStateChange(context, intent, UtilNet.isConnected(context));
    }

    public ConnectionStateReciever register(Context context) {
        // A null context skips registration without an error.
        if(context == null) {
            return this;
        }
        context.registerReceiver(this, createRecieverIntentFilter());

        return this;
    }

    public static IntentFilter createRecieverIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        return filter;
    }

    public abstract void onStateChange(Context context, Intent intent, boolean isConnected);
}
