// Stand-in for Google Analytics' Logger (play-services-analytics, which is not served here).
package com.google.android.gms.analytics;

/** How much the trackers log. */
public final class Logger {

    /** Log levels, most verbose first. */
    public static final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
        public static final int WARNING = 2;
        public static final int ERROR = 3;

        private LogLevel() {
        }
    }

    private int logLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
