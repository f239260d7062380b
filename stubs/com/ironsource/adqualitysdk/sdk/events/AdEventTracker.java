// Stand-in for the ad-quality SDK's com.ironsource.adqualitysdk.sdk.events.AdEventTracker, as ViewEventReporter
// calls it (through its accessor access$46300): it keeps each event it is given, so a run can show what reached
// it. Not the vendor's code.
package com.ironsource.adqualitysdk.sdk.events;

import java.util.ArrayList;
import java.util.List;

public class AdEventTracker {
    private final List<String> trackedEvents = new ArrayList<>();

    static void access$46300(AdEventTracker tracker, String eventName, boolean trackingOnly, boolean flag,
            List<Object> eventData) {
        synchronized (tracker.trackedEvents) {
            tracker.trackedEvents.add(eventName + " trackingOnly=" + trackingOnly + " flag=" + flag + " data="
                    + eventData);
        }
    }

    /** The events tracked so far, in order. */
    public List<String> trackedEvents() {
        synchronized (trackedEvents) {
            return new ArrayList<>(trackedEvents);
        }
    }
}
