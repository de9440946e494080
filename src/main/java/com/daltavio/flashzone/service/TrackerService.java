/*
 * Sends analytics screen-view hits through a Tracker held in a static field. That field is filled
 * only when this service is created, from the application's getTracker. Until then, trackScreen
 * does nothing.
 */
package com.daltavio.flashzone.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.daltavio.flashzone.TWApplication;

public class TrackerService extends Service {

    private static Tracker tracker;

    public static void trackScreen(String screenName) {

        // Hits requested before onCreate has run are dropped and not queued.
        if (tracker != null) {
            Log.i("TRACKERSERVICE", "Send screen name: "+screenName);
            // With a null name, the hit is still sent, under whatever screen name was set on the
            // tracker last.
            if (screenName != null) {
                tracker.setScreenName(screenName);
            }
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only meant to be started.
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
