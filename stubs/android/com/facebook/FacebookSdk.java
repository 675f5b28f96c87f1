/*
 * STAND-IN for the Facebook SDK (a sign-in service that can't be had here): only the members the app
 * calls. It keeps the application context that the other stand-in classes store their state with.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
