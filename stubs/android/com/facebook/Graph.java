/*
 * STAND-IN for Facebook's Graph API: a small graph kept in the app's SharedPreferences. Nodes
 * (users, albums, photos) are JSON objects under their id; an edge such as "<id>/albums" lists the
 * ids posted to it. "me" is the current token's user.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph {

    private static SharedPreferences store() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.stub.graph", Context.MODE_PRIVATE);
    }

    private static JSONObject read(String key) throws JSONException {
        String s = store().getString(key, null);
        return (s == null) ? null : new JSONObject(s);
    }

    private static String add(JSONObject node) throws JSONException {
        SharedPreferences sp = store();
        int next = sp.getInt("last_id", 0) + 1;
        String id = String.valueOf(100000 + next);
        node.put("id", id);
        sp.edit().putInt("last_id", next).putString("node:" + id, node.toString()).commit();
        return id;
    }

    /** The id of the user with this name, made on first login. */
    public static synchronized String user(String name) {
        try {
            String id = store().getString("user:" + name, null);
            if (id == null) {
                id = add(new JSONObject().put("name", name));
                store().edit().putString("user:" + name, id).commit();
            }
            return id;
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
    }

    static synchronized GraphResponse handle(AccessToken token, String path, Bundle params, HttpMethod method) {
        try {
            if (token == null) {
                return error(190); // no active access token
            }
            String[] part = path.replaceFirst("^me(/|$)", token.getUserId() + "$1").split("/");
            JSONObject node = read("node:" + part[0]);
            if (node == null || part.length > 2) {
                return error(803); // unknown object
            }
            if (part.length == 1) {
                return (method == HttpMethod.GET) ? new GraphResponse(node, null)
                        : error(100); // nothing can be posted to a node
            }
            String edgeKey = "edge:" + part[0] + "/" + part[1];
            JSONArray edge = new JSONArray(store().getString(edgeKey, "[]"));
            if (method == HttpMethod.GET) {
                JSONArray data = new JSONArray();
                for (int i = 0; i < edge.length(); i++) {
                    data.put(read("node:" + edge.getString(i)));
                }
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
            if (!token.getPermissions().contains("publish_actions")) {
                return error(200); // posting needs the publish permission
            }
            if (params.get("source") != null && !(params.get("source") instanceof Bitmap)) {
                return error(324); // source is the image file's data, not a string
            }
            JSONObject created = new JSONObject();
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof Bitmap) {
                    created.put(key, ((Bitmap) value).getWidth() + "x" + ((Bitmap) value).getHeight());
                } else if (value != null) {
                    created.put(key, value.toString());
                }
            }
            String id = add(created);
            store().edit().putString(edgeKey, edge.put(id).toString()).commit();
            return new GraphResponse(new JSONObject().put("id", id), null);
        } catch (JSONException e) {
            return error(1);
        }
    }

    private static GraphResponse error(int code) {
        return new GraphResponse(null, new FacebookRequestError(code));
    }
}
