/*
 * Records the mute state as mute_status, encoding true as 1 and false as 0.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class MuteEventBuilder extends EventBuilder {

    public MuteEventBuilder setMuted(boolean muted) {
        put("mute_status", Integer.valueOf(muted ? 1 : 0));
        return this;
    }
}
