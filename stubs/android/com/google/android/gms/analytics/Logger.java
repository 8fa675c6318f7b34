// Stand-in for Google Analytics: the analytics log level (kept only).
package com.google.android.gms.analytics;

public final class Logger {

    private int logLevel = 2;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
