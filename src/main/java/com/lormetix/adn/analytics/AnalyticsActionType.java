package com.lormetix.adn.analytics;

/**
 * What a user did to an ad; {@code code} is how it is sent.
 */
public enum AnalyticsActionType {
    /**
     * These codes go to the server in action_type, so they must keep their values.
     */
    USER_ACTION_TYPE_CLICK(1),
    USER_ACTION_TYPE_CLOSE_AD(2);

    public final int code;

    AnalyticsActionType(int code) {
        this.code = code;
    }
}
