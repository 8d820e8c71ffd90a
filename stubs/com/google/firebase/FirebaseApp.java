// Stand-in for Firebase's FirebaseApp: holds the default app once initializeApp made it.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    /**
     * Set only by initializeApp; Firebase also makes the default app at startup from the app's
     * resources.
     */
    private static FirebaseApp sDefault;

    private final FirebaseOptions mOptions;

    private FirebaseApp(FirebaseOptions options) {
        mOptions = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (sDefault != null) {
            throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
        }
        sDefault = new FirebaseApp(options);
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return sDefault;
    }

    public String getName() {
        return DEFAULT_APP_NAME;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
