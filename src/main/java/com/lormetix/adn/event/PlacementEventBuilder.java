/*
 * Adds placement and click details to an event through chained setters that each write one or two
 * keys via put and return the builder. Size and touch coordinates go in as pairs, click mode can
 * be set directly or derived from a TouchPoint, and the rest are single values.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.report.EventBuilder;

public class PlacementEventBuilder extends EventBuilder {

    /**
     * Takes height first, then width; swapping arguments at a call site silently swaps the two
     * stored keys.
     */
    public PlacementEventBuilder setPlacementSize(int height, int width) {
        put("placement_height", height);
        put("placement_width", width);
        return this;
    }

    public PlacementEventBuilder setTouchUp(float touchUpX, float touchUpY) {
        put("touch_up_x", touchUpX);
        put("touch_up_y", touchUpY);
        return this;
    }

    public PlacementEventBuilder setTouchDown(float touchDownX, float touchDownY) {
        put("touch_down_x", touchDownX);
        put("touch_down_y", touchDownY);
        return this;
    }

    public PlacementEventBuilder setClickMode(int clickMode) {
        put("click_mode", clickMode);
        return this;
    }

    public PlacementEventBuilder applyClickType(TouchPoint clickType) {
        // Only the nullness of the TouchPoint is checked: null gives click mode 9, any instance
        // gives 1, the same as calling setClickMode with those values.
        return setClickMode(clickType == null ? 9 : 1);
    }

    public PlacementEventBuilder setClickComponent(int clickComponent) {
        put("click_component", clickComponent);
        return this;
    }

    public PlacementEventBuilder setValidTime(long validTime) {
        put("valid_time", validTime);
        return this;
    }

    public PlacementEventBuilder setJumpPriority(String jumpPriority) {
        put("jump_priority", jumpPriority);
        return this;
    }
}
