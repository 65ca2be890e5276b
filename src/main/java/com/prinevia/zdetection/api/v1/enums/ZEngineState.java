/*
 * Two detection engine states: detecting or not detecting.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ZEngineState {
    NOT_DETECTING,
    DETECTING
}
