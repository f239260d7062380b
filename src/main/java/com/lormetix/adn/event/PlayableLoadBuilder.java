/*
 * Adds playable loading details to an event, namely load time, process results text and the loaded
 * URL, each under its own playable_ key, with setters returning the builder for chaining.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class PlayableLoadBuilder extends EventBuilder {

    public PlayableLoadBuilder setLoadTime(long loadTime) {
        put("playable_load_time", loadTime);
        return this;
    }

    public PlayableLoadBuilder setProcessResults(String processResults) {
        put("playable_process_results", processResults);
        return this;
    }

    public PlayableLoadBuilder setLoadUrl(String loadUrl) {
        put("playable_load_url", loadUrl);
        return this;
    }
}
