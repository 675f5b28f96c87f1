/*
 * STAND-IN for the Facebook SDK's access token: the current token (its user and the permissions
 * granted so far) is kept in the app's SharedPreferences, as the SDK caches it.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";

    private final String userId;
    private final Set<String> permissions;

    public AccessToken(String userId, Collection<String> permissions) {
        this.userId = userId;
        this.permissions = new HashSet<String>(permissions);
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        Context context = FacebookSdk.getApplicationContext();
        // Before sdkInitialize this stub gives null, where the real SDK throws because it has not
        // been initialized.
        if (context == null) {
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String user = sp.getString("user_id", null);
        return (user == null) ? null : new AccessToken(user, sp.getStringSet("permissions", new HashSet<String>()));
    }

    public static void setCurrentAccessToken(AccessToken token) {
        SharedPreferences.Editor edit = FacebookSdk.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token == null) {
            edit.clear();
        } else {
            edit.putString("user_id", token.userId).putStringSet("permissions", token.permissions);
        }
        edit.commit();
    }

    public interface AccessTokenCreationCallback {
        void onSuccess(AccessToken token);

        void onError(FacebookException error);
    }
}
