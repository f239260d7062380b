package com.lormetix.adn.tracking;

/**
 * What an ad's trackers are built with: the ad's tick callback, given the position in ms as the
 * ad's time advances (a controller passes {@code this::onTick}). {@link #get} gives the view the
 * context stands for, when it stands for one.
 */
public interface AdContext {
    boolean onTick(long position);

    /**
     * Contexts that stand for no view keep this default of null.
     */
    default Object get() {
        return null;
    }
}
