package com.lormetix.adn.imaging;

import com.lormetix.adn.prefs.ThreadPools;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executors for longer background tasks: {@code executor} for general work (media caching, script
 * engine loading), {@code ExecutorHolder} for click chains, which get their own threads so a slow
 * click never waits behind other work.
 */
public abstract class TaskExecutor {
    /**
     * The same pool as ThreadPools.worker, so general work shares its threads.
     */
    public static final ExecutorService executor = ThreadPools.worker;

    public abstract static class ExecutorHolder {
        /**
         * Cached pool: idle threads are reused and a new one starts when all are busy, so a click
         * never queues.
         */
        public static final ExecutorService CLICKS = Executors.newCachedThreadPool(ThreadPools.factory("lormetix-click"));

        public static void execute(Runnable task) {
            CLICKS.execute(task);
        }
    }
}
