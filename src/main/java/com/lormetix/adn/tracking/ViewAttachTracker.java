/*
 * Base timer listener that tracks whether an ad view is attached, and resolves the view to check
 * from the attached view or else from the held context.
 */
package com.lormetix.adn.tracking;

import android.view.View;

import com.lormetix.adn.prefs.Timer;

public abstract class ViewAttachTracker implements Timer.TimerListener, View.OnAttachStateChangeListener {

    public View view;
    public AdContext viewRef;
    public boolean detached = false;

    public ViewAttachTracker(AdContext view) {
        viewRef = view;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        view = v;
        detached = false;
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        view = null;
        detached = true;
    }

    public void release() {
        viewRef = null;
    }

    public View findView() {
        // After a detach this returns null until the view is attached again, even if viewRef still
        // holds a view.
        if (detached) return null;
        return null != view ? view : null != viewRef ? (View) viewRef.get() : null;
    }
}
