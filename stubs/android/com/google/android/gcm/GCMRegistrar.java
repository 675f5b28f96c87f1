/*
 * STAND-IN for Google Cloud Messaging's GCMRegistrar (a device push service that can't be had
 * here): register keeps a new registration id in the app's preferences, unregister clears it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }

    public static void register(Context context, String... senderIds) {
        prefs(context).edit().putString("regId", senderIds[0] + ":" + UUID.randomUUID()).commit();
    }

    public static void unregister(Context context) {
        prefs(context).edit().remove("regId").commit();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }
}
