package com.lormetix.adn.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.fullscreen.AdActivity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the Activity a fullscreen ad is shown in and hands it the ad's LifecycleListener, which
 * then hears that Activity's steps.
 */
public abstract class AdLifecycleRegistry {
    public static final String EXTRA_ID = "com.lormetix.adn.listener_id";
    public static final Map<Integer, LifecycleListener> listeners = new ConcurrentHashMap<>();
    public static final AtomicInteger ids = new AtomicInteger();

    public static void register(Context context, LifecycleListener listener) {
        Context from = context != null ? context : AppContextHolder.getInstance().getContext();
        // Ids start at 1 and are unique within the process.
        int id = ids.incrementAndGet();
        // Stored before the Activity starts, so it is there when the Activity takes it by id.
        listeners.put(id, listener);
        Intent intent = new Intent(from, AdActivity.class).putExtra(EXTRA_ID, id);
        if (!(from instanceof Activity)) {
            // Starting an Activity from a non-Activity context needs a new task, or Android
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /**
     * The listener registered under the id, once; null when there is none.
     */
    public static LifecycleListener take(int id) {
        // remove makes each listener single-use; a second take with the same id gets null.
        return listeners.remove(id);
    }
}
