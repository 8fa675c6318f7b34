// Stand-in for Google Play services: the status of an API call (0 is success).
package com.google.android.gms.common.api;

/**
 * Unlike the Play services Status, this one does not implement Result.
 */
public final class Status {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
    public static final int API_NOT_CONNECTED = 17;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= SUCCESS;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
