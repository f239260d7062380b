/*
 * Keeps an in-memory list of failed report uploads and later resends them as low-priority POSTs.
 * Each record's outcome is logged with event 6001201 for type 1 or 6001202 for type 2: status 1
 * when stored, 2 on an HTTP 200 reply, and 3 on expiry, a JSON failure, any other status code or a
 * network error. A record gets one resend attempt and leaves the list after it, whatever the
 * outcome. Both entry points lock the same instance, so additions and a retry pass never
 * interleave.
 */
package com.lormetix.adn.report;

import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.httpclient.HttpCallback;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.task.queue.Priority;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryManager {
    public static volatile RetryManager instance;
    public final List<ReportRetryRecord> failedRecords = new ArrayList<>();
    /**
     * A config value of 0, the default, turns retry off for that type. By default, records of type
     * 1 and type 2 are therefore never stored.
     */
    public static final boolean retryOffForTypeOne = ConfigReader.getInt("odcere", 0, null, null) == 0;
    public static final boolean retryOffForTypeTwo = ConfigReader.getInt("odccre", 0, null, null) == 0;
    /**
     * Caps the requests actually sent in one pass, default 50. Expired or unbuildable records do
     * not count, and records left over wait for the next pass.
     */
    public static final int maxRetryCount = ConfigReader.getInt("odcsrmc", 50, null, null);
    public int retriedCount;

    public static RetryManager getInstance() {
        if (instance == null) {
            synchronized (RetryManager.class) {
                if (instance == null) {
                    instance = new RetryManager();
                }
            }
        }
        return instance;
    }

    public synchronized void retryFailedRecords() {
        if (failedRecords.isEmpty()) return;
        retriedCount = 0;
        // Iterates over a copy because the loop removes entries from failedRecords, which would
        // break iteration over the live list.
        List<ReportRetryRecord> currentFailedRecords = new ArrayList<>(failedRecords);
        for (ReportRetryRecord record : currentFailedRecords) {
            if (retriedCount >= maxRetryCount) {
                return;
            }
            // addFailedRecord already refuses these types. This check only skips records put into
            // the public list directly, and those stay in the list.
            boolean retryOff = (record.getType() == 1 && retryOffForTypeOne) || (record.getType() == 2 && retryOffForTypeTwo);
            if (!retryOff) {
                retryRecord(record);
                failedRecords.remove(record);
            }
        }
    }

    public synchronized void addFailedRecord(String url, int type, EventSubject bizExtra, JSONObject postBody) {
        // Types other than 1 and 2 are always stored but produce no tracking event.
        if (type == 1) {
            if (retryOffForTypeOne) return;
            else {
                EventLogger.trackWithStatus(6001201, bizExtra, 1);
            }
        }
        if (type == 2) {
            if (retryOffForTypeTwo) return;
            else {
                EventLogger.trackWithStatus(6001202, bizExtra, 1);
            }
        }
        ReportRetryRecord record = new ReportRetryRecord(url, type, bizExtra, postBody);
        failedRecords.add(record);
    }

    public final void logRecordStatus(ReportRetryRecord record) {
        if (record.getType() == 1) {
            EventLogger.trackWithStatus(6001201, record.getBizExtra(), 3);
        } else if (record.getType() == 2) {
            EventLogger.trackWithStatus(6001202, record.getBizExtra(), 3);
        }
    }

    public final void retryRecord(final ReportRetryRecord record) {
        if (record.isExpired()) {
            logRecordStatus(record);
            return;
        }
        JSONObject body = null;
        if (record.getPostBody() != null) {
            body = record.getPostBody();
        } else {
            body = new JSONObject();
        }
        try {
            // Writes into the stored body itself, marking it as a resend and carrying the original
            // capture time.
            body.put("report_type", "1");
            body.put("raw_timestamp", record.getTimestamp());
        } catch (JSONException e) {
            logRecordStatus(record);
            return;
        }
        HttpRequest request = new HttpRequest(record.getUrl(), Request.HttpMethod.POST, body.toString().getBytes());
        HttpClient.getInstance().send(request, Priority.Low, new HttpCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                if (response.getStatusCode() == 200) {
                    if (record.getType() == 1) {
                        EventLogger.trackWithStatus(6001201, record.getBizExtra(), 2);
                    } else if (record.getType() == 2) {
                        EventLogger.trackWithStatus(6001202, record.getBizExtra(), 2);
                    }
                } else {
                    logRecordStatus(record);
                }
            }

            @Override
            public void onError(Request request, int code, Exception ex) {
                logRecordStatus(record);
            }
        });
        // The count rises as soon as the request is handed to HttpClient, before any reply
        // arrives.
        retriedCount += 1;
    }
}
