package com.lormetix.adn.gate;

import android.graphics.Canvas;

/**
 * Draws around a view: before it, and after it, over a width by height area.
 */
public interface DrawDecorator {
    /**
     * beforeDraw runs under the view's content, afterDraw over it.
     */
    void beforeDraw(Canvas canvas, int width, int height);

    void afterDraw(Canvas canvas, int width, int height);
}
