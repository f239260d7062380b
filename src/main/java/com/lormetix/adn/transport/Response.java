package com.lormetix.adn.transport;

import java.nio.charset.StandardCharsets;

/**
 * An HTTP response: status code and the body's bytes.
 */
public class Response {
    public final int statusCode;
    public final byte[] body;

    public Response(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * The body as UTF-8 text, empty when there is none.
     */
    public String getText() {
        // A null body gives empty text, not null; bytes are read as UTF-8 whatever charset the
        // server declared.
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }
}
