package com.lormetix.adn.report;

import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.stats.ReportEvent;

public abstract class Reporter {
    /**
     * Queues the event with the SDK's other events for the next upload.
     */
    public static void report(ReportEvent event) {
        // This only queues the event. StatsUploader.store later moves it into the database.
        EventLogger.report(event);
    }
}
