/*
 * Adds failure details to an event, a duration under duration and a message under error_msg, with
 * each setter returning the builder so calls chain.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class FailureEventBuilder extends EventBuilder {

    public FailureEventBuilder setDuration(long duration) {
        put("duration", duration);
        return this;
    }

    public FailureEventBuilder setErrorMessage(String errorMessage) {
        put("error_msg", errorMessage);
        return this;
    }
}
