/*
 * Adds playable action summaries to an event as strings, invalid ones under
 * playable_invalid_actions and valid ones under playable_valid_actions, through chained setters.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class PlayableActionBuilder extends EventBuilder {

    public PlayableActionBuilder setInvalidActions(String invalidActions) {
        put("playable_invalid_actions", invalidActions);
        return this;
    }

    public PlayableActionBuilder setValidActions(String validActions) {
        put("playable_valid_actions", validActions);
        return this;
    }
}
