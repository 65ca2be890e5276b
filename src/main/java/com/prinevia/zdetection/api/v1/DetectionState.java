/*
 * An immutable value of the SDK's combined state that state callbacks receive as their old and new
 * values. It holds the cloud, engine and error enums plus an optional details string.
 */
package com.prinevia.zdetection.api.v1;

import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;

import java.util.Objects;

/**
 * The SDK's state: cloud login, detection engine and last error, with optional error details.
 */
public class DetectionState {
    public final ZCloudState cloudState;
    public final ZEngineState engineState;
    public final ZErrorState errorState;
    public final String details;

    /**
     * Leaves details null, and toString then omits it.
     */
    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState) {
        this(cloudState, engineState, errorState, null);
    }

    public DetectionState(ZCloudState cloudState, ZEngineState engineState, ZErrorState errorState, String details) {
        this.cloudState = cloudState;
        this.engineState = engineState;
        this.errorState = errorState;
        this.details = details;
    }

    /**
     * Compares the enums by identity and details with Objects.equals, so two states with null
     * details match. Any object that is not a DetectionState, including null, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetectionState)) {
            return false;
        }
        DetectionState other = (DetectionState) o;
        return cloudState == other.cloudState && engineState == other.engineState
                && errorState == other.errorState && Objects.equals(details, other.details);
    }

    @Override
    public String toString() {
        // The result reads like DetectionState[cloud=…, engine=…, error=…], with ", details=…"
        // added only when details is set.
        return "DetectionState[cloud=" + cloudState + ", engine=" + engineState + ", error=" + errorState
                + (details != null ? ", details=" + details : "") + "]";
    }
}
