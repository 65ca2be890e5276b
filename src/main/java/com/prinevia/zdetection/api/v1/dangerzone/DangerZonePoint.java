/*
 * A read-only view of one access point returned by a DangerZone query: its identity, position,
 * security, attack counts and last attack date.
 */
package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.Date;

/** An access point that a DangerZone query returned. */
public interface DangerZonePoint {
    String getBssid();

    String getCapabilities();

    int getCriticalCount();

    int getElevatedCount();

    String getId();

    Date getLastAttackDate();

    double getLat();

    double getLng();

    String getSsid();

    boolean isDangerous();

    boolean isOpen();
}
