package com.lormetix.adn.reporting;

import android.util.Log;

import com.lormetix.adn.event.EventSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the SDK's error messages, each with the ad or placement it concerns, and writes them
 * to the log when flushed (an error handed to the app flushes them). At most {@link #MAX_ERRORS}
 * wait; older ones are dropped.
 */
public abstract class ErrorReporter {
    public static final int MAX_ERRORS = 100;
    /**
     * Guarded by its own monitor, so every access must lock on it.
     */
    public static final List<String> errors = new ArrayList<>();

    public static void report() {
        report("error", null);
    }

    public static void report(String message) {
        report(message, null);
    }

    public static void report(String message, EventSubject subject) {
        // A null message becomes "null". With a subject, its key follows in brackets, as in
        // "timeout [key]".
        String entry = subject == null ? String.valueOf(message) : message + " [" + subject.getKey() + "]";
        synchronized (errors) {
            // Drops the oldest entry. With 100 waiting, the 101st removes the first.
            if (errors.size() >= MAX_ERRORS) {
                errors.remove(0);
            }
            errors.add(entry);
        }
    }

    /**
     * Same as report with a subject: the message and the ad or placement it concerns.
     */
    public static void reportWithTracking(String message, EventSubject subject) {
        report(message, subject);
    }

    /**
     * Writes the waiting errors to the log, oldest first, and clears them; returns them.
     */
    public static List<String> flush() {
        List<String> taken;
        synchronized (errors) {
            // Copies and clears under the lock, then logs outside it, so callers of report are not
            // held while logging.
            taken = new ArrayList<>(errors);
            errors.clear();
        }
        for (String entry : taken) {
            Log.w("lormetix", entry);
        }
        return taken;
    }
}
