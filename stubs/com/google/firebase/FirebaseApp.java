// Stand-in for Firebase (firebase-common): the app instance. Written from this project's callers;
// only the members they call. No google-services config or network is involved.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Initialise the default app (once per application context). */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the app here; Firebase keeps the first default
        // app.
        if (instance == null || instance.context != app)
            instance = new FirebaseApp(app);
        return instance;
    }
}
