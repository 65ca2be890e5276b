/*
 * Callbacks for DangerZone queries. Each reports which request type completed or failed, and gives
 * the points on success.
 */
package com.prinevia.zdetection.api.v1.dangerzone;

import java.util.List;

public interface DangerZoneRequestListener {
    enum DZ_REQUEST_TYPE {
        REGION,
        CURRENT,
        NEAR
    }

    void onRequestComplete(DZ_REQUEST_TYPE requestType, List<DangerZonePoint> results);

    void onRequestError(DZ_REQUEST_TYPE requestType);
}
