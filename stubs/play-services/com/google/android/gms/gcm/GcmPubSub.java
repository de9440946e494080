/*
 * Stand-in for the Google Play services library, which is not served and cannot run here:
 * only the members that the app calls, doing their work in process.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/** Keeps the topic subscriptions made with each token. */
public class GcmPubSub {
    private static GcmPubSub instance;
    private final Set<String> subscriptions = new LinkedHashSet<>();

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Invalid registration token");
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        // Kept only in memory; the library sends the subscription to the server and can fail with
        // IOException.
        subscriptions.add(token + " " + topic);
    }

    /** "token topic" for each subscription made. */
    public synchronized Set<String> getSubscriptions() {
        return subscriptions;
    }
}
