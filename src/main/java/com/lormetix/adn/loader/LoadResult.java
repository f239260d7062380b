package com.lormetix.adn.loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The outcome of one download that several callers may wait on: the latch opens when the fetch is
 * over, whatever its result; success says a file was written, loaded and data hold a body.
 */
public class LoadResult {
    /**
     * Each awaitStream call waits up to 30 s on its own.
     */
    public static final long TIMEOUT_MS = 30_000;

    /**
     * Opened once by the fetch whatever its result; it releases every waiter at the same time.
     */
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile boolean success;
    public volatile boolean loaded;
    public volatile byte[] data;

    /**
     * Waits for the download of url to end, then gives its body as a stream, or null when nothing
     * was loaded (a failure, an empty body, a timeout or an interrupt).
     */
    public InputStream awaitStream(String url) {
        try {
            if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // After a timeout null is returned even if the download finishes later.
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        // A new stream over the same array on each call; success without loaded still gives null.
        return loaded && data != null ? new ByteArrayInputStream(data) : null;
    }
}
