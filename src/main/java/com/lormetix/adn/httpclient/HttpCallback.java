package com.lormetix.adn.httpclient;

import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;

/**
 * A raw callback: every response goes to onResponse, whatever its status. A request that got no
 * response goes to onError with the code -1, which hands it on to onFailure unless it is
 * overridden.
 */
public interface HttpCallback extends ResponseCallback {
    @Override
    void onResponse(Request request, Response response);

    @Override
    default void onError(Request request, int code, Exception e) {
        // By default a failure goes to onFailure, and its empty default drops it. Override either
        // one to see failures.
        onFailure(request, code, e);
    }

    default void onFailure(Request request, int code, Exception e) {
    }
}
