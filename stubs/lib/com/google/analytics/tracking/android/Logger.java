// Stand-in for Google Analytics v3's Logger: keeps the log level; at VERBOSE the hits a tracker
// would have sent are written to the Android log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Logger {

    public enum LogLevel {
        VERBOSE, INFO, WARNING, ERROR
    }

    private LogLevel logLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    void verbose(String message) {
        if (logLevel == LogLevel.VERBOSE) {
            Log.v("GAV3", message);
        }
    }
}
