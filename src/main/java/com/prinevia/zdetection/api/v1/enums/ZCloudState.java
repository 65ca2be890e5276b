/*
 * The three states a cloud connection can be in, from not running through authenticating to
 * running.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ZCloudState {
    NOT_RUNNING,
    AUTHENTICATING,
    RUNNING
}
