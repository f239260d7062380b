package com.lormetix.adn.logging;

import android.util.Log;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.PerformanceEvent;
import com.lormetix.adn.stats.ReportEvent;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.List;

/**
 * The SDK's event log. Every call records one event: its id, who it is about (an EventSubject,
 * may be null), its codes in the order given, and detail values. Records wait in a bounded queue
 * until the uploader takes them with {@link #drain}; past {@link #MAX_PENDING} the oldest are
 * dropped. The many overloads are the spellings the SDK's code uses; each only differs in which of
 * codes and detail it passes.
 */
public abstract class EventLogger {
    public static final int MAX_PENDING = 1000;
    /**
     * ArrayDeque is not thread-safe; add and drain lock on it.
     */
    public static final ArrayDeque<AdEvent> pending = new ArrayDeque<>();

    // --- whole records ---

    public static void sendEvent(ReportEvent event) {
        // sendEvent, report and sendBatch all queue the record as given.
        add(event);
    }

    public static void report(ReportEvent event) {
        add(event);
    }

    public static void sendBatch(PerformanceEvent batch) {
        add(batch);
    }

    /**
     * Takes every record logged so far, oldest first.
     */
    public static List<AdEvent> drain() {
        // Copy and clear under one lock, so each event lands in exactly one drained batch.
        synchronized (pending) {
            List<AdEvent> taken = new ArrayList<>(pending);
            pending.clear();
            return taken;
        }
    }

    public static void add(AdEvent event) {
        if (event == null) {
            return;
        }
        synchronized (pending) {
            // At 1000 waiting records, the 1001st pushes out the oldest.
            if (pending.size() >= MAX_PENDING) {
                pending.removeFirst();
            }
            pending.addLast(event);
        }
        // The debug log is written outside the lock and after queueing.
        if (AppContextHolder.get().getSettings().isDebugEnabled()) {
            Log.d("lormetix", "event " + event);
        }
    }

    /**
     * Builds and records one event.
     */
    public static ReportEvent emit(int id, EventSubject subject, EventBuilder detail, Integer... codes) {
        // The returned record is the queued object itself, so changing it later changes what is
        // uploaded.
        ReportEvent event = new ReportEvent(id);
        event.setTracking(subject);
        event.setDetail(detail);
        // With no codes, setCodes is not called and the record keeps its default codes.
        if (codes.length > 0) {
            event.setCodes(codes);
        }
        add(event);
        return event;
    }

    // --- record / track ---

    public static void record(int id, EventSubject subject) {
        // Passes neither codes nor detail.
        emit(id, subject, null);
    }

    public static void record(int id, EventSubject subject, EventBuilder detail) {
        emit(id, subject, detail);
    }

    public static void record(int id, EventSubject subject, int category, int code, EventBuilder detail) {
        // The category goes before the code.
        emit(id, subject, detail, category, code);
    }

    public static void recordWithCode(int id, EventSubject subject, int code) {
        emit(id, subject, null, code);
    }

    public static void recordError(int id, EventSubject subject, int code, EventBuilder detail) {
        emit(id, subject, detail, code);
    }

    public static void track(int id, EventSubject subject) {
        emit(id, subject, null);
    }

    public static void track(int id, EventSubject subject, EventBuilder detail) {
        emit(id, subject, detail);
    }

    public static void trackWithStatus(int id, EventSubject subject, int status) {
        emit(id, subject, null, status);
    }

    public static void trackWithStatus(int id, EventSubject subject, int status, EventBuilder detail) {
        emit(id, subject, detail, status);
    }

    public static void logDetail(int id, EventSubject subject, EventBuilder detail) {
        emit(id, subject, detail);
    }

    /**
     * A null value still becomes one code entry, and that entry is null.
     */
    public static void logDetailWithValue(int id, EventSubject subject, Integer value, EventBuilder detail) {
        emit(id, subject, detail, value);
    }

    // --- log ---

    public static void log(int id, EventSubject subject) {
        emit(id, subject, null);
    }

    public static void log(int id, EventSubject subject, EventBuilder detail) {
        emit(id, subject, detail);
    }

    /**
     * Either code may be null; each still takes its place.
     */
    public static void log(int id, EventSubject subject, Integer first, Integer second) {
        emit(id, subject, null, first, second);
    }

    public static void log(int id, EventSubject subject, Integer code, EventBuilder detail) {
        emit(id, subject, detail, code);
    }

    public static void log(int id, int code) {
        // A record with no subject.
        emit(id, null, null, code);
    }

    /**
     * An event with two codes and two texts (for example a failure's stack trace and a checksum).
     */
    public static void log(int id, int first, int second, String message, String detail) {
        // No subject here; the two texts go in through addParams rather than setDetail.
        ReportEvent event = new ReportEvent(id);
        event.setCodes(first, second);
        EventBuilder texts = new EventBuilder().put("message", message).put("detail", detail);
        event.addParams(texts);
        add(event);
    }

    public static void logCodes(int id, EventSubject subject, Integer... codes) {
        emit(id, subject, null, codes);
    }

    // --- logEvent / logStatus ---

    public static void logEvent(int id, EventSubject subject) {
        emit(id, subject, null);
    }

    public static void logEvent(int id, EventSubject subject, EventBuilder detail) {
        emit(id, subject, detail);
    }

    public static void logEvent(int id, EventSubject subject, int first, int second) {
        emit(id, subject, null, first, second);
    }

    public static void logEvent(int id, EventSubject subject, int first, int second, int third) {
        emit(id, subject, null, first, second, third);
    }

    public static void logEvent(int id, EventSubject subject, int first, Integer second, EventBuilder detail) {
        emit(id, subject, detail, first, second);
    }

    public static void logStatus(int id, EventSubject subject, int status) {
        emit(id, subject, null, status);
    }

    public static void logStatus(int id, EventSubject subject, int status, int code) {
        emit(id, subject, null, status, code);
    }

    public static void logStatus(int id, EventSubject subject, int status, EventBuilder detail) {
        emit(id, subject, detail, status);
    }

    public static void logFailure(int id, EventSubject subject, int code) {
        emit(id, subject, null, code);
    }

    /**
     * Codes are total then own, in that order.
     */
    public static void logTiming(int id, EventSubject subject, int total, int own) {
        emit(id, subject, null, total, own);
    }
}
