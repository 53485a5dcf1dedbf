/*
 * Stand-in for the analytics library's EasyTracker, which is not served here: there is no
 * analytics service to report to, so screen starts and stops are not sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    /**
     * Empty here; the library records a screen view.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
