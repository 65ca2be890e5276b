package com.prinevia.zips;

/**
 * Result of ZIAPClientConnection.ziapHTTPSConnection, read by the native layer. exception is null
 * when the request succeeded.
 */
public class JniHTTPResponse {
    public int status;
    public String[] headers;
    public byte[] body;
    public String exception;
    public byte[] cert;

    public String getException() {
        return exception;
    }
}
