/*
 * STAND-IN for the Facebook SDK's CallbackManager: hands the login screen's result to the
 * registered login callback.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new LoginCallbackManager();
        }
    }

    /** The manager that LoginManager.registerCallback fills. */
    class LoginCallbackManager implements CallbackManager {
        public FacebookCallback<LoginResult> loginCallback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LoginManager.REQUEST_CODE) {
                return false;
            }
            LoginManager.getInstance().onLoginResult(resultCode, data, loginCallback);
            return true;
        }
    }
}
