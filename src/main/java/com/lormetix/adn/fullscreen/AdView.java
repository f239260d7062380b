package com.lormetix.adn.fullscreen;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The container an ad is shown in. It remembers where the last touch went down and where it is
 * now (for click reports), and tells a listener when it becomes visible or hidden on screen.
 */
public class AdView extends FrameLayout {

    public interface VisibilityListener {
        void onVisible();

        void onHidden();
    }

    public VisibilityListener visibilityListener;
    public PointF downPoint;
    public PointF currentPoint;
    public boolean shown;

    public AdView(Context context) {
        super(context);
    }

    public void setVisibilityChangedListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // The system can report the same visibility more than once; the listener hears only
        // changes. shown starts false, so an initial hidden report is dropped.
        if (isVisible == shown) {
            return;
        }
        shown = isVisible;
        VisibilityListener listener = visibilityListener;
        if (listener != null) {
            if (isVisible) {
                listener.onVisible();
            } else {
                listener.onHidden();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Recorded before the children see the event, so points are kept even when a child
        // consumes the touch. Coordinates are this view's own.
        PointF point = new PointF(event.getX(), event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPoint = point;
        }
        currentPoint = point;
        return super.dispatchTouchEvent(event);
    }

    /**
     * Where the last touch went down, null before any touch.
     */
    public PointF getDownPoint() {
        return downPoint;
    }

    /**
     * Where the last touch event was, null before any touch.
     */
    public PointF getCurrentPoint() {
        return currentPoint;
    }
}
