package com.prinevia.zdetection.db.model;

/**
 * Model class for holding the last known state of a Wi-Fi network, by BSSID.
 */
public class WifiConnection {
    public Long _id;
    public String bssid;
    public String ssid;
    public String gw;
    public String dns1;
    public String dns2;
    public boolean wasAttacked;
    public long connectTime;
    public long disconnectTime;
}
