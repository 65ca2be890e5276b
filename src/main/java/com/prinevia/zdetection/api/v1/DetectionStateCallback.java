/*
 * Receives the SDK's previous and current DetectionState on each change.
 */
package com.prinevia.zdetection.api.v1;

public interface DetectionStateCallback {
    void onStateChanged(DetectionState oldState, DetectionState newState);
}
