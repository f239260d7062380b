/*
 * Records the store stay time under store_stay_time and returns the builder for chaining.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class StoreStayEventBuilder extends EventBuilder {

    public StoreStayEventBuilder setStoreStayTime(long storeStayTime) {
        put("store_stay_time", storeStayTime);
        return this;
    }
}
