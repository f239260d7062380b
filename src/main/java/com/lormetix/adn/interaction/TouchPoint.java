package com.lormetix.adn.interaction;

/**
 * One touch on an ad: where (view coordinates) and which MotionEvent action.
 */
public class TouchPoint {
    public final float x;
    public final float y;
    /**
     * A MotionEvent action constant, such as ACTION_DOWN or ACTION_UP.
     */
    public final int action;

    public TouchPoint(float x, float y, int action) {
        this.x = x;
        this.y = y;
        this.action = action;
    }
}
