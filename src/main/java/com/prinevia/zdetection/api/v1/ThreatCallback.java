package com.prinevia.zdetection.api.v1;

import android.net.Uri;

public interface ThreatCallback {
    /** uri is the threat's row in the SDK's threat provider. */
    void onThreat(Uri uri, Threat threat);
}
