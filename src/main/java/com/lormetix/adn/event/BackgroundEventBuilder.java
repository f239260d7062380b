/*
 * Adds a background duration under background_time to an event and returns the builder for
 * chaining.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class BackgroundEventBuilder extends EventBuilder {

    public BackgroundEventBuilder setBackgroundTime(long backgroundTime) {
        put("background_time", backgroundTime);
        return this;
    }
}
