package com.lormetix.adn.callback;

/**
 * Told when a click's handler chain ended with no handler taking the click.
 */
public interface ActionCallback {
    /**
     * Through WrappedActionCallback this runs on the main thread.
     */
    void onUnhandled();
}
