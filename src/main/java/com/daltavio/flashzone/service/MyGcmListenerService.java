/*
 * Receives downstream GCM messages. For each one, it builds an InboxMessage from the sender and
 * the bundle's "message" extra, stamps it with the time of receipt, and adds it to the shared
 * InboxAdapter instance.
 */
package com.daltavio.flashzone.service;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.daltavio.flashzone.model.InboxMessage;
import com.daltavio.flashzone.ui.inbox.InboxAdapter;

import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        // Null when the push carries no "message" key; the null is stored in the inbox entry as it
        // is.
        String message = bundle.getString("message");

        Log.d("MyGcmListener", "From: "+ from);
        Log.d("MyGcmListener", "Message: "+ message);

        InboxMessage inboxMessage = new InboxMessage();
        inboxMessage.setSender(from);
        inboxMessage.setMessage(message);
        // This is the time the device received the message, not the time the server sent it.
        inboxMessage.setDate(new Date());

        // add to inbox message adapter
        InboxAdapter.getInstance(this).addItem(inboxMessage);


    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
