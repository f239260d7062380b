package com.lormetix.adn.http;

import com.lormetix.adn.transport.Request;

/**
 * A request built from its URL, method and body, as the SDK's callers make them.
 */
public class HttpRequest extends Request {
    /**
     * Adds nothing; it passes its arguments to Request.
     */
    public HttpRequest(String url, HttpMethod method, byte[] body) {
        super(url, method, body);
    }
}
