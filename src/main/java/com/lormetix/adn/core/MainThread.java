package com.lormetix.adn.core;

import android.os.Handler;

import com.lormetix.adn.threading.BackgroundExecutor;

/**
 * The main thread's handler, the one BackgroundExecutor posts to.
 */
public abstract class MainThread {
    /**
     * Returns BackgroundExecutor.MAIN itself, so anything posted here joins the executor's queue.
     */
    public static Handler getHandler() {
        return BackgroundExecutor.MAIN;
    }
}
