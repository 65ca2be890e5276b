/*
 * Holds the outcome of one decoy scan: an error kind with an optional exception, or the matched
 * network. The private constructor means instances come only from the two factories. Error results
 * get an empty SSID and BSSID and frequency -1, and network results get error NONE. NONE with an
 * empty BSSID means the scan finished without a match.
 */
package com.prinevia.zdetection.vulntests.karma;

import android.text.TextUtils;

/**
 * Captures the results of a detection run.
 */
class DetectionResult {
    enum ErrorType {
        WIFI_DISABLED,
        CANT_CREATE_DECOY_NETWORK,
        EXCEPTION,
        EMPTY_SCAN_LIST,
        NONE
    }


    public String bssid = "";
    public String ssid = "";
    protected int frequency = -1;

    /**
     * hasError compares only against NONE, so NONE counts as success even when no network was
     * found.
     */
    public ErrorType error = ErrorType.NONE;
    public Exception exception = null;

    private DetectionResult(String bssid, String ssid, int frequency, ErrorType error, Exception exception) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.frequency = frequency;

        this.error = error;
        this.exception = exception;
    }

    public static DetectionResult forError(ErrorType error, Exception exception) {
        return new DetectionResult("", "", -1, error, exception);
    }

    public static DetectionResult forNetwork(String bssid, String ssid, int frequency) {
        return new DetectionResult(bssid, ssid, frequency, ErrorType.NONE, null);
    }

    /**
     * Checks if a BSSID was found.
     * @return true, if the BSSID is not empty, false otherwise.
     */
    boolean hasBssid() {
        // forError stores "", so error results always return false here.
        return !TextUtils.isEmpty(bssid);
    }

    public boolean hasError() {
        return error != ErrorType.NONE;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (hasError()) {
            builder.append("ERROR ").append(error.toString());
            if (exception != null) {
                builder.append(" : ").append(exception.toString());
            }
        } else {
            // False here means the scan found no matching network.
            builder.append(" isKarmaAttackRunning=").append(hasBssid());
            builder.append(" Network:");
            builder.append(" SSID=").append(ssid);
            builder.append(" BSSID=").append(bssid);
            builder.append(" Frequency=").append(frequency);
        }
        return builder.toString();
    }
}
