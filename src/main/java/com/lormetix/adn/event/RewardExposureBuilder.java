/*
 * Adds a reward exposure time under reward_expose_time and an integer resource type under
 * resource_type to an event, with chained setters.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class RewardExposureBuilder extends EventBuilder {

    public RewardExposureBuilder setExposeTime(long exposeTime) {
        put("reward_expose_time", exposeTime);
        return this;
    }

    public RewardExposureBuilder setResourceType(int resourceType) {
        put("resource_type", resourceType);
        return this;
    }
}
