/*
 * Error states, with NO_ERROR as the value when nothing failed.
 */
package com.prinevia.zdetection.api.v1.enums;

public enum ZErrorState {
    NO_ERROR,
    CONNECTION_ERROR,
    AUTH_FAILED,
    LOGIN_CANCELLED,
    RESET_PASSWORD,
    LICENSE_EXPIRED
}
