/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push delivery is a server
 * that commands machines: not rebuilt). Started with an intent, it hands the intent's extras to
 * onMessageReceived as a RemoteMessage on a worker thread, as delivery runs off the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        // Starts a new thread for each message, so messages may be handled at the same time,
        // unlike the real service's single worker that handles them in order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(extras));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
