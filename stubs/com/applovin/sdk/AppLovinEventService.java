// Stand-in for the AppLovin MAX SDK's event service: written for this project from the calls its code makes, not
// the vendor's code. It keeps every tracked event (see AppLovinStandIn.trackedEvents).
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppLovinEventService {
    final List<Map.Entry<String, Map<String, String>>> events = new ArrayList<>();

    AppLovinEventService() {
    }

    public synchronized void trackEvent(String event, Map<String, String> parameters) {
        events.add(Map.entry(event, new HashMap<>(parameters)));
    }
}
