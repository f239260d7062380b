package com.lormetix.adn.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.event.FailureEventBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.stats.StatsUploader;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest extends SdkTestSupport {
    /**
     * Clears the shared uploader and any pending retry records, so each test begins with none.
     */
    @Before
    public void setUp() {
        StatsUploader.instance = null;
        RetryManager.getInstance().failedRecords.clear();
    }

    @Test
    public void eventsAreUploadedAndARefusedUploadIsRetried() throws Exception {
        EventSubject subject = new EventSubject();
        subject.setPlacementId("lx_interstitial");
        EventLogger.record(6000004, subject, new FailureEventBuilder().setDuration(120L));
        // Only the first /report answer fails, so that upload is refused and its body should land
        // in failedRecords.
        server.failNext("/report", 1);
        StatsUploader.getInstance().upload();
        List<String> refused = server.await("/report", 1, 5000);
        JSONObject sent = new JSONObject(refused.get(0));
        assertTrue(sent.getString("events"), sent.getString("events").contains("\"event_id\":6000004"));
        assertTrue(sent.has("device_info"));
        // The record is added once the refusal comes back, hence the wait.
        SdkTestSupport.waitFor(() -> !RetryManager.getInstance().failedRecords.isEmpty());

        RetryManager.getInstance().retryFailedRecords();
        JSONObject retried = new JSONObject(server.await("/report", 2, 5000).get(1));
        // A retried body carries report_type "1" and exactly the events of the refused one. A
        // successful retry empties the list.
        assertEquals("1", retried.getString("report_type"));
        assertEquals(sent.getString("events"), retried.getString("events"));
        assertTrue(RetryManager.getInstance().failedRecords.isEmpty());
    }

    @Test
    public void retryDropsExpiredRecordsAndRemovesSentOnes() throws Exception {
        RetryManager retry = RetryManager.getInstance();
        retry.addFailedRecord(server.url("/report"), 3, null, new JSONObject().put("record", "old"));
        // Moving server time past expireTime ages the first record. The second is added afterwards
        // and is still fresh.
        ConfigManager.getInstance().timeOffset += ReportRetryRecord.expireTime + 1000;
        retry.addFailedRecord(server.url("/report"), 3, null, new JSONObject().put("record", "new"));
        retry.retryFailedRecords();
        List<String> sent = server.await("/report", 1, 5000);
        // The pause lets a send of the expired record show up if one were made. Only the fresh
        // record may arrive, and both leave the list.
        Thread.sleep(300);
        assertEquals(1, server.received("/report").size());
        assertEquals("new", new JSONObject(sent.get(0)).getString("record"));
        assertTrue(retry.failedRecords.isEmpty());
    }
}
