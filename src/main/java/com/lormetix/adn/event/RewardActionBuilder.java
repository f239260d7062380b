/*
 * Adds reward interaction figures to an event, an action count plus skip or close click and
 * exposure times, with setters that return the builder for chaining.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class RewardActionBuilder extends EventBuilder {

    public RewardActionBuilder setActionCount(int actionCount) {
        put("action_count", actionCount);
        return this;
    }

    public RewardActionBuilder setSkipCloseClickTime(long skipCloseClickTime) {
        put("skip_close_click_time", skipCloseClickTime);
        return this;
    }

    public RewardActionBuilder setExposureTime(long exposureTime) {
        put("exposure_time", exposureTime);
        return this;
    }

    /**
     * Stores the flag as an Integer 1 or 0 rather than as a boolean.
     */
    public RewardActionBuilder setRewarded(boolean rewarded) {
        put("has_rewarded", Integer.valueOf(rewarded ? 1 : 0));
        return this;
    }
}
