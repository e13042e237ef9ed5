/*
 * Stand-in for Firebase's FirebaseApp (firebase-common). The served firebase-messaging needs Google
 * Play services and Google's servers, which no machine here has. Only the members this app calls:
 * one default app, kept in this process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return defaultApp == null ? Collections.emptyList() : Collections.singletonList(defaultApp);
    }

    /** Throws when no default app has been initialised. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return defaultApp;
    }

    /** Refuses a second default app while one exists. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("Default FirebaseApp already exists");
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public void delete() {
        synchronized (FirebaseApp.class) {
            if (defaultApp == this) defaultApp = null;
        }
    }
}
