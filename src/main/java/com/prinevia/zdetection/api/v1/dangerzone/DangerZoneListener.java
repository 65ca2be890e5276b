package com.prinevia.zdetection.api.v1.dangerzone;

import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

public interface DangerZoneListener {
    /** The connected network is a known dangerous access point. */
    void onDangerousConnection(WifiInfo wifiInfo);

    /** Dangerous access points seen in the latest wifi scan near location. */
    void onDangerousProximity(Location location, List<ScanResult> scanResults);
}
