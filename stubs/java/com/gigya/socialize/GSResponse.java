/*
 * Plain stand-in for the legacy Gigya SDK (a remote sign-in and accounts service), so the app's
 * code can run here. It answers from what it is sent. Written from this app's callers.
 */
package com.gigya.socialize;

/**
 * The answer to a request: an error code (0 for success), its details, and the data.
 */
public class GSResponse {

    private final int errorCode;
    private final String errorDetails;
    private final GSObject data;

    public GSResponse(int errorCode, String errorDetails, GSObject data) {
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
        this.data = data != null ? data : new GSObject();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public GSObject getData() {
        return data;
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }
}
