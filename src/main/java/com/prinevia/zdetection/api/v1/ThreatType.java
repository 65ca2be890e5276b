package com.prinevia.zdetection.api.v1;

import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;

/**
 * Threat types of the API. Each value is the number of the engine's threat_type of the same name.
 */
public enum ThreatType {
    UNKNOWN(-1),
    ARP_MITM(threat_type.ARP_MITM_VALUE),
    SSL_STRIP(threat_type.SSL_STRIP_VALUE),
    SSL_MITM(threat_type.SSL_MITM_VALUE),
    ROGUE_ACCESS_POINT(threat_type.ROGUE_ACCESS_POINT_VALUE),
    DEVICE_ROOTED(threat_type.DEVICE_ROOTED_VALUE),
    APK_SUSPECTED(threat_type.APK_SUSPECTED_VALUE),
    BLUEBORNE_VULNERABLE(threat_type.BLUEBORNE_VULNERABLE_VALUE);

    private final int value;

    ThreatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with this number, or UNKNOWN. */
    public static ThreatType getThreatType(int value) {
        for (ThreatType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
