/*
 * STAND-IN for the Facebook SDK's LoginManager. A login asks the host for the Facebook login screen
 * (an Intent with action LOGIN_ACTION and the asked permissions, started for REQUEST_CODE); its
 * answer, RESULT_OK with the user's name in the extra "name", makes the current AccessToken hold
 * that user and every permission asked for so far.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Graph;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String LOGIN_ACTION = "com.facebook.LOGIN";

    private static LoginManager instance;

    private final Set<String> asked = new HashSet<String>();
    private DefaultAudience audience = DefaultAudience.EVERYONE;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManager.LoginCallbackManager) callbackManager).loginCallback = callback;
    }

    public void setDefaultAudience(DefaultAudience audience) {
        this.audience = audience;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        asked.addAll(permissions);
        Intent intent = new Intent(LOGIN_ACTION)
                .putStringArrayListExtra("permissions", new ArrayList<String>(permissions))
                .putExtra("audience", audience.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        asked.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /** The login screen's answer, handed on by the CallbackManager. */
    public void onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        String name = (data == null) ? null : data.getStringExtra("name");
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) callback.onCancel();
            return;
        }
        if (name == null && current == null) {
            if (callback != null) callback.onError(new FacebookException("the login answer names no user"));
            return;
        }
        Set<String> granted = new HashSet<String>(asked);
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        AccessToken token = new AccessToken(name == null ? current.getUserId() : Graph.user(name), granted);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) callback.onSuccess(new LoginResult());
    }
}
