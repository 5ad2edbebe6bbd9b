// Stands in for com.google.firebase.FirebaseApp without Google's servers: the default app only
// remembers the application context for FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) sDefault = new FirebaseApp(context.getApplicationContext());
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return sDefault;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
