package com.daltavio.flashzone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.k;
import com.daltavio.flashzone.TWApplication;

public class TrackerService extends Service {

    /**
     * Static so trackScreen works without binding; it stays null, and trackScreen does nothing,
     * until this service is created.
     */
    private static k tracker;

    public static void trackScreen(String screenName) {

        if (tracker != null) {
            Log.i("TRACKERSERVICE", "Send screen name: "+screenName);
            // With a null screen name only the second call runs.
            if (screenName != null) {
                tracker.a(screenName);
            }
            tracker.a(new h.c().a());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("TRACKERSERVICE", "Tracker service created");
        TWApplication application = (TWApplication) getApplication();
        tracker = application.getTracker();
    }
}
