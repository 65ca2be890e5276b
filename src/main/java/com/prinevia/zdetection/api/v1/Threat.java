package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;

/**
 * A detected threat as the SDK reports it (implemented by db.model.Threat).
 */
public interface Threat {
    CharSequence getAlertText();

    boolean isAlertVisible();

    String getThreatUUID();

    int getThreatInternalID();

    long getAttackTime();

    ThreatType getThreatType();

    ThreatSeverity getThreatSeverity();

    Long getThreatId();

    String getHumanThreatName();

    String getHumanThreatType();

    CharSequence getHumanThreatSummary();

    /** The severity's name. */
    String getSeverity();

    String getSSID();

    String getMalwareName();
}
