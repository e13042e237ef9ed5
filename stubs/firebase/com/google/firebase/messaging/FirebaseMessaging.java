/*
 * Stand-in for Firebase's FirebaseMessaging (firebase-messaging), which needs Google Play services
 * and Google's servers. getToken() issues a random token bound to the initialised default app: the
 * same app keeps its token, a new app gets a new one. Listeners run on the main looper.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static FirebaseMessaging instance;
    private final FirebaseApp app;
    private String token;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** Throws, as FirebaseApp.getInstance() does, when no default app is initialised. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) instance = new FirebaseMessaging(app);
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            RANDOM.nextBytes(bytes);
            token = app.getOptions().getGcmSenderId() + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Task.completed(token);
    }
}
