package com.lormetix.adn.threading;

import android.os.Handler;
import android.os.Looper;

import com.lormetix.adn.prefs.ThreadPools;

/**
 * Where SDK code hands work: {@code execute} runs it on a background thread; {@code post},
 * {@code postDeferred} and {@code run} bring it to the main thread, where listeners are called and
 * views are touched.
 */
public abstract class BackgroundExecutor {
    /**
     * Bound to the main looper, so every post below runs on the main thread, whichever thread
     * calls it.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on a background worker thread.
     */
    public static void execute(Runnable task) {
        ThreadPools.worker.execute(task);
    }

    /**
     * Queues the task on the main thread; it never runs on the caller's stack.
     */
    public static void post(Runnable task) {
        MAIN.post(task);
    }

    /**
     * Queues the task on the main thread behind everything already queued, so it runs after the
     * task that is running now has finished (for example after a listener loop).
     */
    public static void postDeferred(Runnable task) {
        MAIN.post(task);
    }

    /**
     * Runs the task on the main thread: at once when called there, else queued.
     */
    public static void run(Runnable task) {
        // Comparing loopers tells whether the caller is on the main thread; only then does the
        // task run inline, before run returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }
}
