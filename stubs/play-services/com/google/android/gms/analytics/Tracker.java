/*
 * Stand-in for the Google Play services library, which is not served and cannot run here:
 * only the members that the app calls, doing their work in process.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records each screen view sent to it, under the screen name set at that time. */
public class Tracker {
    private String screenName;
    private final List<String> screenViews = new ArrayList<>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // Only screenview hits are kept, in memory; the library sends every hit type to Google
        // Analytics.
        if ("screenview".equals(hit.get("&t"))) {
            screenViews.add(screenName);
        }
    }

    /** The screen names of the screen views sent so far, oldest first. */
    public List<String> getScreenViews() {
        return screenViews;
    }
}
