/*
 * Gets a GCM registration token for the sender id held in resources, then subscribes that token to
 * each topic in the topics array. The outcome is recorded as the "sentTokenToServer" flag in the
 * default preferences. A local "registrationComplete" broadcast is sent afterwards whether
 * registration worked or not, so listeners must read the flag to learn the result.
 */
package com.daltavio.flashzone.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.daltavio.flashzone.R;

import java.io.IOException;

/**
 * This service handles GCM registration separately
 */
public class MyGcmRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Each name is subscribed as "/topics/" plus the name, for example "/topics/global".
     */
    private static final String[] topics = {"global"};

    public MyGcmRegistrationIntentService() {
        super("RegIntentService");
    }

    private void saveToken(String token) {

    }

    private void subscribeToTopics(String token) throws IOException {

        GcmPubSub pubsub = GcmPubSub.getInstance(this);

        for (String topic : topics) {
            pubsub.subscribe(token, "/topics/" + topic, null);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Locks on the interned TAG string, so token fetches running on different threads in
            // this process happen one at a time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken does network I/O and blocks. That is acceptable here because
                // onHandleIntent runs on the IntentService worker thread.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                Log.i(TAG, "GCM Registration Token: " + token);

                saveToken(token);

                // subscribe to topics
                subscribeToTopics(token);

                // The flag is set to true only after the token has been fetched and all topic
                // subscriptions have succeeded. Any exception from either step leads to the catch
                // block, which writes false instead.
                settings.edit().putBoolean("sentTokenToServer", true).apply();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);

            settings.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Notify that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
