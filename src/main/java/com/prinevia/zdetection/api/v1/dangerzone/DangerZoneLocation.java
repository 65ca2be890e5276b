package com.prinevia.zdetection.api.v1.dangerzone;

/** A corner of a DangerZone region query. */
public interface DangerZoneLocation {
    double getLatitude();

    double getLongitude();
}
