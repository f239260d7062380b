/*
 * Records a jump wait duration on an event, stored under the external_jump_time key, and returns
 * the builder for chaining.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class ExternalJumpWaitBuilder extends EventBuilder {

    public ExternalJumpWaitBuilder setExternalJumpWait(long externalJumpWaitTime) {
        put("external_jump_time", externalJumpWaitTime);
        return this;
    }
}
