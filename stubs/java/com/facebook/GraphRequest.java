// Stand-in for the Facebook SDK's GraphRequest: Facebook's sign-in and Graph services can't be reached from here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A Graph API call. The stand-in does not go to Facebook: executeAsync answers on the main
 * thread with a successful response whose id is made from the token's user id and a counter.
 */
public class GraphRequest {

    /** Receives the response of an asynchronous request. */
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static int requestCount;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /** Logs the request and posts a successful response to the callback on the main looper. */
    public void executeAsync() {
        Log.i("GraphRequest", httpMethod + " " + graphPath + " " + parameters);
        String userId = accessToken != null ? accessToken.getUserId() : "me";
        final GraphResponse response = new GraphResponse(
                "{\"id\":\"" + userId + "_" + (++requestCount) + "\",\"success\":true}");
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }
}
