/*
 * The operations of the DangerZone checks: start and stop, checks of a location or of the current
 * Wi-Fi, and region queries between two corners. It also covers the connect and proximity request
 * switches, a primary-profile flag, a scan-result lookup by BSSID and the listener.
 */
package com.prinevia.zdetection.api.v1.dangerzone;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

/**
 * DangerZone checks of wifi networks and nearby access points (implemented by DangerZoneManager).
 */
public interface DangerZoneController {
    void checkLocation(Location location);

    void checkWiFi(WifiInfo wifiInfo, DangerZoneRequestListener requestListener);

    boolean getIsPrimaryProfile();

    void getPointsByBounds(DangerZoneLocation start, DangerZoneLocation end, DangerZoneRequestListener requestListener);

    boolean getRequestConnectMode();

    boolean getRequestProximityMode();

    ScanResult getScanResult(String bssid);

    void setIsPrimaryProfile(boolean isPrimary);

    void setListener(DangerZoneListener listener);

    void setRequestConnectMode(boolean request);

    void setRequestProximityMode(boolean request);

    void start();

    void stop();
}
