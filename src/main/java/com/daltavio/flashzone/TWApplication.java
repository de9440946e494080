/*
 * Prepares process-wide state at startup: settings are initialised, then the installed version
 * replaces the built-in one, then a background service is started; an analytics tracker is built
 * on first request and reused afterwards.
 */
package com.daltavio.flashzone;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.daltavio.flashzone.config.ApiConfig;
import com.daltavio.flashzone.model.AppSettings;
import com.daltavio.flashzone.service.TrackerService;

public class TWApplication extends Application {
    private Tracker tracker;

    /**
     * Loads the settings and the app version once per process and starts screen tracking.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.getInstance().init(this);
        ApiConfig.loadVersion(this);
        startService(new Intent(this, TrackerService.class));
    }

    /**
     * Synchronized so two threads asking at once still end up sharing a single tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
