package com.prinevia.zdetection.db.model;

/**
 * Model class for holding Wi-Fi whitelist entries.
 */
public class WifiWhitelist {
    public Long _id;
    public String bssid;
}
