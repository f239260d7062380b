package com.lormetix.adn.imaging;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps which trackers follow an ad view's attach state, so that all of them can be taken off the
 * view when the ad is released.
 */
public abstract class ViewTracker {
    /**
     * Weak keys let a view that is never released be collected; every access locks on the map
     * itself.
     */
    public static final Map<View, List<View.OnAttachStateChangeListener>> tracked = new WeakHashMap<>();

    /**
     * The tracker follows the view from now on; told at once when the view is already attached.
     */
    public static void track(View view, View.OnAttachStateChangeListener tracker) {
        if (view == null || tracker == null) {
            return;
        }
        // The listener is added outside the lock; only the bookkeeping list is guarded.
        view.addOnAttachStateChangeListener(tracker);
        synchronized (tracked) {
            List<View.OnAttachStateChangeListener> list = tracked.get(view);
            if (list == null) {
                list = new ArrayList<>();
                tracked.put(view, list);
            }
            list.add(tracker);
        }
        // Without this, a tracker added to an attached view would hear nothing until the next
        // attach.
        if (view.isAttachedToWindow()) {
            tracker.onViewAttachedToWindow(view);
        }
    }

    public static void release(View view) {
        if (view == null) {
            return;
        }
        List<View.OnAttachStateChangeListener> list;
        synchronized (tracked) {
            // Taken out under the lock; listeners are removed outside it. A second release finds
            // nothing and does nothing.
            list = tracked.remove(view);
        }
        if (list != null) {
            for (View.OnAttachStateChangeListener tracker : list) {
                view.removeOnAttachStateChangeListener(tracker);
            }
        }
    }
}
