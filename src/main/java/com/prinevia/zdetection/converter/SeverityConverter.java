/*
 * Translates a cloud severity level into the ThreatSeverity of the same name. Any level other than
 * the four named ones yields null, and a null argument makes the switch throw
 * NullPointerException, so callers must handle both cases.
 */
package com.prinevia.zdetection.converter;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Maps a TRM severity level to the API's ThreatSeverity.
 */
public class SeverityConverter {

    public static ThreatSeverity toThreatSeverity(ZipsZcloud.severity_level severity) {
        switch (severity) {
            case CRITICAL:
                return ThreatSeverity.CRITICAL;
            case IMPORTANT:
                return ThreatSeverity.IMPORTANT;
            case LOW:
                return ThreatSeverity.LOW;
            case HIDDEN:
                return ThreatSeverity.HIDDEN;
            default:
                return null;
        }
    }
}
