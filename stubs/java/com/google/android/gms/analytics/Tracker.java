// Stand-in for Google Analytics' Tracker (play-services-analytics, which is not served here): hits are only logged.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits. Nothing leaves the device: each hit, with the current screen name as "&cd",
 * is written to the log under the tag "GAv4" when the logger's level is INFO or lower.
 */
public class Tracker {

    private final Logger logger;
    private String screenName;

    Tracker(Logger logger) {
        this.logger = logger;
    }

    /** Sets the screen name sent with every later hit. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null && !hit.containsKey("&cd")) {
            hit.put("&cd", screenName);
        }
        if (logger.getLogLevel() <= Logger.LogLevel.INFO) {
            Log.i("GAv4", "Hit: " + hit);
        }
    }
}
