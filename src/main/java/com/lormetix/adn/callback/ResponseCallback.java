package com.lormetix.adn.callback;

import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a request sent by the HTTP client, on one of its threads. The client calls
 * {@link #onResponse} for every response and {@link #onFailure(Request, Exception)} when no
 * response came. A callback either takes those raw calls, or takes the ad server's JSON envelope:
 * onSuccess for a 2xx response whose {@code ret} is 0 (or absent), onFailure with the status and
 * body for any other response, onError with a code and the exception when there was no usable
 * response.
 */
public interface ResponseCallback {

    default void onResponse(Request request, Response response) {
        int status = response.getStatusCode();
        JSONObject body;
        try {
            String text = response.getText();
            // An empty body reads as an empty object, so an empty 2xx response counts as success.
            body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            // A 2xx body that is not JSON is an error with the status as code; any other status
            // gives a failure with an empty body.
            if (status >= 200 && status < 300) {
                onError(request, status, e);
            } else {
                onFailure(request, status, new JSONObject());
            }
            return;
        }
        // A missing ret reads as 0.
        if (status >= 200 && status < 300 && body.optInt("ret", 0) == 0) {
            onSuccess(request, body);
        } else {
            onFailure(request, status, body);
        }
    }

    default void onFailure(Request request, Exception e) {
        // -1 marks that no status was received.
        onError(request, -1, e);
    }

    default void onSuccess(Request request, JSONObject body) {
    }

    default void onFailure(Request request, int code, JSONObject body) {
    }

    default void onError(Request request, int code, Exception e) {
    }
}
