/* STAND-IN for the Facebook SDK's GraphResponse: a JSON answer or an error, no connection. */
package com.facebook;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public HttpURLConnection getConnection() {
        return null;
    }

    public JSONObject getJSONObject() {
        return json;
    }
}
