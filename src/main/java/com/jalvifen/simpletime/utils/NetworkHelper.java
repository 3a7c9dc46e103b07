/*
 * Reports connectivity and Wi-Fi signal strength from the system ConnectivityManager and
 * WifiManager services. isConnected reduces the active network to the NetworkType enum and treats
 * anything but None as connected. getWifiSignalLevel reads the raw RSSI through getWifiRssi and
 * maps it to a level. The private lookups and getWifiSignalLevel catch exceptions, log them
 * through CommonUtils and return None or -1 instead of throwing.
 */
package com.jalvifen.simpletime.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Connectivity and Wi-Fi signal helpers.
 */
public class NetworkHelper {

    public static boolean isConnected(Context context) {
        final NetworkType currentType = getNetworkType(context);
        return currentType != NetworkType.None;
    }


    public enum NetworkType {
        None,
        Wifi,
        Mobile
    }

    private static NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // A null result means no network is active, which is reported as None.
            if (networkInfo == null)
                return NetworkType.None;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.Wifi;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.Mobile;
            }
            // An active network of any type other than Wi-Fi or mobile also falls through to None,
            // so isConnected returns false for it.
            return NetworkType.None;
        } catch (Exception e) {
            CommonUtils.logError("NetworkManager " + e.getMessage());
            return NetworkType.None;
        }
    }

    public static int getWifiSignalLevel(Context context) {
        try {
            // Five levels yield 0 to 4. The result is -1 when the RSSI cannot be read or the
            // calculation throws.
            int rssi = getWifiRssi(context);
            if (rssi == -1)
                return -1;
            // With 5 levels, the result runs from 0 (weakest) to 4 (strongest).
            return WifiManager.calculateSignalLevel(rssi, 5);
        } catch (Exception e) {
            CommonUtils.logError("getWifiSignal Exception " + e.getMessage());
            return -1;
        }
    }

    public static int getWifiRssi(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Any exception here, including a missing service or connection info, yields -1, which
            // getWifiSignalLevel passes on unchanged.
            return wm.getConnectionInfo().getRssi();
        } catch (Exception e) {
            CommonUtils.logError("NetworkManager getWifiSignal Exception " + e.getMessage());
            return -1;
        }
    }
}
