package com.lormetix.adn.prefs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's background threads: {@code worker} for short jobs, {@code scheduler} for delayed ones.
 * Their threads are daemons, so they never keep the process alive.
 */
public abstract class ThreadPools {
    /**
     * A cached pool grows a thread per concurrent job with no cap; idle threads end after 60 s.
     */
    public static final ExecutorService worker = Executors.newCachedThreadPool(factory("lormetix-worker"));
    /**
     * One thread: delayed jobs run one at a time, and a long job delays the rest.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(factory("lormetix-scheduler"));

    public static ThreadFactory factory(final String name) {
        // One counter per factory, so each pool numbers its threads from 1, as in
        // lormetix-worker-1.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
