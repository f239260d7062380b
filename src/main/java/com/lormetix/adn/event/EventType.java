package com.lormetix.adn.event;

import com.lormetix.adn.ads.LormeTixAdFormat;

/**
 * What an event is about before an ad is known: a placement and its ad format.
 */
public class EventType {
    public final String placementId;
    public final LormeTixAdFormat format;

    /**
     * format may be null; EventSubject then writes format 0.
     */
    public EventType(String placementId, LormeTixAdFormat format) {
        this.placementId = placementId;
        this.format = format;
    }
}
