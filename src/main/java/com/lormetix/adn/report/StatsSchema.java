package com.lormetix.adn.report;

import com.lormetix.adn.json.JsonBuilder;
import com.lormetix.adn.stats.PerformanceEvent;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.transport.Request;

import org.json.JSONArray;

/**
 * What the stats engine (stats.StatsUploader) is given: where it keeps events, how it sends them,
 * and whom it tells of changes.
 */
public interface StatsSchema {
    TransportSpec getTransport();

    EventListener getListener();

    DbConfig getDbSchema();

    /**
     * The SQLite file and its two tables. A version change drops and recreates both tables, so
     * stored records are lost.
     */
    interface DbConfig {
        String getEventTable();

        String getDatabaseName();

        String getPerformanceTable();

        String getFileName();

        int getVersion();
    }

    interface TransportSpec {
        /**
         * The request body the events are added to.
         */
        JsonBuilder createStore();

        String getUserAgent();

        boolean isDisabled();

        String getSessionToken();

        Request createPost(String url, String body);

        /**
         * Wraps the event records for the body. toJsonArray does the same for performance records.
         */
        Object toJsonString(JSONArray batch);

        Object toJsonArray(JSONArray batch);
    }

    interface EventListener {
        void onRecordAdded(ReportEvent event);

        void onBatchAdded(PerformanceEvent batch);

        void onRecordRemoved(ReportEvent event);

        void onBatchRemoved(PerformanceEvent batch);
    }
}
