// Stand-in for Google Analytics (play-services-analytics, which is not served here): hits are only logged.
package com.google.android.gms.analytics;

import android.content.Context;

/** The app's analytics instance: one logger, and the trackers it makes. */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** @param configResId the tracker's XML configuration; the stand-in has nothing to read from it */
    public Tracker newTracker(int configResId) {
        return new Tracker(logger);
    }
}
