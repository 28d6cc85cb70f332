/*
 * Answers whether the device has a connected Wi-Fi or mobile network by asking ConnectivityManager
 * about each network type. The Context overloads look up the manager and return false for a null
 * context.
 */
package jalnenia.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilNet {
    public static boolean isWifiConnected(Context context) {
        return context != null
                && isWifiConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }
    public static boolean isWifiConnected(ConnectivityManager connectivityManager) {
        // A device without this network type gives null, which counts as not connected.
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork != null && wifiNetwork.isConnected();
    }

    public static boolean isConnected(Context context) {
        return context != null
                && isConnected((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }
    public static boolean isConnected(ConnectivityManager connectivityManager) {
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Only Wi-Fi and mobile are checked, Wi-Fi first; other network types are not considered.
        return isWifiConnected(connectivityManager)
                || (mobileNetwork != null && mobileNetwork.isConnected());
    }
}
