/*
 * Records the external jump time under external_jump_time on an event, returning the builder for
 * chained calls.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class ExternalJumpEventBuilder extends EventBuilder {

    public ExternalJumpEventBuilder setExternalJumpTime(long externalJumpTime) {
        put("external_jump_time", externalJumpTime);
        return this;
    }
}
