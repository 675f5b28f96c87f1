/* STAND-IN for the Facebook SDK's LoginResult: the app reads nothing from it; the token is AccessToken's current one. */
package com.facebook.login;

public class LoginResult {
}
