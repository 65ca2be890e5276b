package com.prinevia.zdetection.api.v1.enums;

import java.util.Locale;

/**
 * Keys of the SDK's configuration rows (ZConfig) and of the provider's settings URIs.
 */
public enum ZConfigs {
    DETECTION_MODIFIED_FROM,
    DETECTION_ENGINE_STATE,
    LOCAL_EVENT_DETAIL,
    POLLING_INTERVAL,
    REMOTE_EVENT_SEVERITY,
    LOCAL_EVENT_SEVERITY;

    /** The key as stored, e.g. "detection_engine_state". */
    public String getTextKey() {
        return name().toLowerCase(Locale.US);
    }
}
