/*
 * STAND-IN for the Facebook SDK's GraphRequest: executeAsync answers from the stand-in Graph off the
 * main thread and calls back on the main thread.
 */
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = (parameters == null) ? new Bundle() : parameters;
        this.httpMethod = (httpMethod == null) ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newUploadPhotoRequest(AccessToken accessToken, String graphPath, Bitmap image,
            String caption, Bundle params, Callback callback) {
        Bundle parameters = (params == null) ? new Bundle() : new Bundle(params);
        parameters.putParcelable("picture", image);
        if (caption != null) {
            parameters.putString("caption", caption);
        }
        return new GraphRequest(accessToken, graphPath, parameters, HttpMethod.POST, callback);
    }

    /**
     * This stub returns nothing, whereas the SDK's executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final GraphResponse response = Graph.handle(accessToken, graphPath, parameters, httpMethod);
                main.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
