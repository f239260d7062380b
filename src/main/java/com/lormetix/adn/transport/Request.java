package com.lormetix.adn.transport;

/**
 * An HTTP request the SDK sends: URL, method and the body of a POST. Signed requests carry a
 * digest of their body and time (the ad server's own requests are; third-party tracker URLs are
 * not). A reportable request's failures are also reported through the error reporter.
 */
public abstract class Request {
    public enum HttpMethod {
        GET,
        POST
    }

    public final String url;
    public final HttpMethod method;
    /**
     * Kept as given, not copied; changing the caller's array afterwards changes what is sent.
     */
    public final byte[] body;
    /**
     * Signing is on by default, so a caller sending a third-party tracker URL has to turn it off.
     */
    public boolean signRequired = true;
    public boolean reportable = false;

    public Request(String url, HttpMethod method, byte[] body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public void setSignRequired(boolean signRequired) {
        this.signRequired = signRequired;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
