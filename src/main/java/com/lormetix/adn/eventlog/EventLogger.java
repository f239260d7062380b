/*
 * Process-wide event recorder: recordWithoutSource and recordEvent pass down to logEvent, which
 * hands the entry to storeEntry and returns the given value unchanged, so a caller can log inline
 * inside an expression.
 */
package com.lormetix.adn.eventlog;

import com.lormetix.adn.event.EventSource;

import java.util.concurrent.ConcurrentHashMap;

public class EventLogger {
    public volatile ConcurrentHashMap entries = new ConcurrentHashMap();
    public static volatile EventLogger instance = null;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads that skip the lock.
     */
    public static EventLogger getInstance() {
        if (instance == null) {
            synchronized (EventLogger.class) {
                if (instance == null) {
                    instance = new EventLogger();
                }
            }
        }
        return instance;
    }

    public final int logEvent(EventSource key, String eventName, int eventValue) {
        storeEntry(key, eventName, eventValue);
        return eventValue;
    }

    public static void storeEntry(EventSource source, String name, Object value) {
    }

    public int recordEvent(EventSource source, String eventName, int value) {
        return this.logEvent(source, eventName, value);
    }

    public int recordWithoutSource(String eventName, int value) {
        return this.recordEvent(null, eventName, value);
    }
}
