/*
 * Stand-in for the Google Play services library, which is not served and cannot run here:
 * only the members that the app calls, doing their work in process.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker set up from the given XML configuration resource. */
    public Tracker newTracker(int configResId) {
        // Ignores configResId; the library applies that XML tracker configuration.
        return new Tracker();
    }
}
