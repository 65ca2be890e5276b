/*
 * Null-tolerant checks on a detection state snapshot. Each returns false for a null state or a
 * null tested field, and otherwise compares the cloud, engine or error enum against a single
 * value. They are stateless package-private helpers.
 */
package com.pellera.antivirus;

import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

class DetectionStateUtil {

    static boolean isCloudRunning(final DetectionState detectionState) {
        return detectionState != null && detectionState.cloudState != null && detectionState.cloudState == ZCloudState.RUNNING;
    }
    
    static boolean isCloudAuthenticatingWithoutError(final DetectionState detectionState) {
        // This requires both cloud state AUTHENTICATING and errorState NO_ERROR; a null errorState
        // already makes the second comparison false.
        return detectionState != null && detectionState.cloudState != null && detectionState.cloudState == ZCloudState.AUTHENTICATING && detectionState.errorState == ZErrorState.NO_ERROR;
    }

    static boolean isEngineDetecting(final DetectionState detectionState) {
        return detectionState != null && detectionState.engineState != null && detectionState.engineState == ZEngineState.DETECTING;
    }

    static boolean hasErrorState(final DetectionState detectionState) {
        // This is true for any non-null error other than NO_ERROR.
        return detectionState != null && detectionState.errorState != null && detectionState.errorState != ZErrorState.NO_ERROR;
    }
}
