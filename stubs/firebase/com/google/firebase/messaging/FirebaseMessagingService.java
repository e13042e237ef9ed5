/*
 * Stand-in for Firebase's FirebaseMessagingService. The real one receives the MESSAGING_EVENT
 * intents from Google Play services; here the callbacks are called as FCM would call them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
