package com.prinevia.zdetection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi state read from WifiManager and ConnectivityManager. SSID and BSSID are never null.
 */
public class NetworkUtils {

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifi = wifiManager(context);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isOnWifi(Context context) {
        return ZcloudInfoFetcher.getConnectionStateType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /** The SSID without the quotes WifiInfo puts around it. */
    public static String getWifiSsid(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public static String getWifiBssid(Context context) {
        String bssid = ZcloudInfoFetcher.getCurrentBSSID(context);
        return bssid == null ? "" : bssid;
    }

    public static int getWifiFrequency(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        return info == null ? 0 : info.getFrequency();
    }
}
