package com.lormetix.adn.http;

import com.lormetix.adn.transport.Response;

/**
 * A response with how long it took, from connecting to the last body byte, and the rate the body
 * arrived at in bytes per second.
 */
public class TimedResponse extends Response {
    public final long durationMillis;
    /**
     * Bytes per second. BandwidthCalc.calculate turns it into bits per second.
     */
    public final double rate;

    public TimedResponse(int statusCode, byte[] body, long durationMillis, double rate) {
        super(statusCode, body);
        this.durationMillis = durationMillis;
        this.rate = rate;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public double getRate() {
        return rate;
    }
}
