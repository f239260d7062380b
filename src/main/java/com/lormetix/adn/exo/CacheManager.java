/*
 * Preloads media over HTTP into one shared media3 SimpleCache on disk, the same cache that
 * PlayerPool's players read from, so preloaded video can play without refetching. getCache builds
 * the cache lazily under a lock; every other method goes through it and treats null as failure.
 * preloadSync checks what is already cached, then runs a CacheWriter from createWriter and
 * registers it in activeWriters by URL, so a newer preload of the same URL or cancelPreload can
 * cancel it. Outcomes reach the caller only through CacheListener callbacks. preloadAsync runs the
 * same work on a background executor.
 */
package com.lormetix.adn.exo;

import android.content.Context;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import com.lormetix.adn.imaging.TaskExecutor;
import com.lormetix.adn.core.AppContextHolder;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheManager {

    /**
     * Holds one running writer per URL; preloadSync and cancelPreload add and remove the entries.
     */
    public static final ConcurrentHashMap<String, CacheWriter> activeWriters = new ConcurrentHashMap<>();
    /**
     * Volatile so the unlocked first check in getCache sees a fully built instance.
     */
    public static volatile Cache cache;
    public static final Object lock = new Object();

    public static File getCacheDir() {
        // A private app directory whose name locates the cached data, so a different name starts
        // from an empty cache.
        return AppContextHolder.getInstance().getContext().getDir("odc_vid_cac", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shared {@link Cache} at {@link #getCacheDir()}, creating
     * it on first use. Returns null on failure.
     */

    public static Cache getCache() {
        if (cache == null) {
            synchronized (lock) {
                // The second check under the lock stops two threads from each opening a
                // SimpleCache on the same directory, which media3 does not allow.
                if (cache == null) {
                    try {
                        File cacheDir = getCacheDir();
                        Context ctx = AppContextHolder.getInstance().getContext();
                        StandaloneDatabaseProvider dbProvider = new StandaloneDatabaseProvider(ctx);

                        // 100 MiB; the least recently used spans are evicted once this is
                        // exceeded.
                        long maxBytes = 100L * 1024 * 1024;

                        cache = new SimpleCache(
                                cacheDir,
                                new LeastRecentlyUsedCacheEvictor(maxBytes),
                                dbProvider
                        );
                    } catch (Exception e) {
                        // Left null, so the next call tries to build the cache again.
                        cache = null;
                    }
                }
            }
        }
        return cache;
    }

    /**
     * Strict predicate: {@code true} only when the cache contains a
     * non-empty entry whose declared length is fully covered by spans
     * starting at offset 0. Read-only.
     *
     * @param url the media URL, also used as the cache key.
     */
    public static boolean isFullyCached(String url) {
        Cache cache = getCache();

        if (cache == null) {
            return false;
        }

        // No spans means nothing was ever written under this key.
        if (cache.getCachedSpans(url).isEmpty()) {
            return false;
        }

        long contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(url));
        // The length is known only after a download has seen the server's full length.
        if (contentLength == C.LENGTH_UNSET) {
            return false;
        }

        return cache.isCached(url, 0L, contentLength);
    }

    public static CacheWriter createWriter(String url, long contentLength, long bitrateBps, CacheListener listener, Cache cache) {
        // Uses its own HTTP stack with 10-second connect and read timeouts.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("LormeTix-Preload")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(10_000);

        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(httpFactory);

        DataSpec.Builder specBuilder = new DataSpec.Builder()
                .setUri(url)
                .setPosition(0)
                // Unbounded, so the cache records the length the server gives and isFullyCached
                // can prove the entry whole; a bounded request leaves no length behind.
                .setLength(C.LENGTH_UNSET)
                .setKey(url);

        // With flag 1, each cache file is capped at fragmentSize, so a large resource is stored in
        // several pieces.
        if (ExoFlags.isCacheFragmentationEnabled()) {
            long fragmentSize = fragmentSize(bitrateBps);

            cacheDataSourceFactory.setCacheWriteDataSinkFactory(
                    new CacheDataSink.Factory()
                            .setCache(cache)
                            .setFragmentSize(fragmentSize)
            );

            specBuilder.setFlags(DataSpec.FLAG_ALLOW_CACHE_FRAGMENTATION);
        }

        // Reports progress at most once every 500 ms.
        CacheWriter.ProgressListener throttledListener = new CacheWriter.ProgressListener() {
            // State for this writer only, since each call builds its own listener.
            private long lastReportMs = 0L;
            @Override
            public void onProgress(long requestLength, long bytesCached, long newBytesCached) {
                long now = SystemClock.elapsedRealtime();
                // Updates less than 500 ms apart are dropped, possibly including the last one;
                // preloadSync reports completion separately.
                if (now - lastReportMs < 500) return;
                lastReportMs = now;
                if (listener != null) {
                    listener.onProgress(url, bytesCached, requestLength);
                }
            }
        };

        CacheDataSource cds = cacheDataSourceFactory.createDataSource();
        // A null buffer lets CacheWriter allocate its own.
        return new CacheWriter(
                cds,
                specBuilder.build(),
                /* temporaryBuffer= */ null,
                throttledListener
        );
    }

    /**
     * Returns the bytes currently cached for {@code url}, regardless of
     * declared length. Returns 0 if nothing has been downloaded yet, or
     * -1 if the cache could not be initialised.
     */
    public static long getCachedBytes(String url) {
        Cache cache = getCache();
        if (cache == null) return -1L;
        return cache.getCachedBytes(url, 0, C.LENGTH_UNSET);
    }

    public interface CacheListener {
        void onStart(String url);

        void onProgress(String url, long downloaded, long total);

        void onFinished(String url, long totalBytes, long downloadedBytes, long durationMs);

        void onComplete(String url, long totalBytes, long downloadedBytes, long durationMs);

        void onCached(String url, long cachedBytes);

        void onError(String url, Exception error);
    }

    public static void preloadSync(String url, long contentLength, long bitrate, CacheListener listener) {
        final long startMs = SystemClock.elapsedRealtime();
        try {
            Cache cache = getCache();
            if (cache == null) {
                if (listener != null)
                    listener.onError(url, new IllegalStateException("Failed to initialize cache"));
                return;
            }

            // Counts the bytes from offset 0 within contentLength. With contentLength 0 this gives
            // 0 >= 0, so onCached fires without any download.
            long cachedBytes = cache.getCachedBytes(url, 0, contentLength);
            if (cachedBytes >= contentLength) {
                if (listener != null)
                    listener.onCached(url, cachedBytes);
                return;
            }

            if (listener != null)
                listener.onStart(url);

            CacheWriter writer = createWriter(url, contentLength, bitrate, listener, cache);
            // Replaces and cancels an earlier writer for this URL, so two writers do not fill the
            // same entry through this map.
            CacheWriter existing = activeWriters.put(url, writer);
            if (existing != null)
                existing.cancel();
            try {
                // Blocks until the resource is cached or the writer is cancelled.
                writer.cache();
            } catch (InterruptedIOException ignore) {
                long dur = SystemClock.elapsedRealtime() - startMs;
                if (listener != null)
                    listener.onComplete(url, contentLength, getCachedBytes(url), dur);
                return;
            } finally {
                // The two-argument remove drops only this writer, leaving a newer one registered
                // by another call in place.
                activeWriters.remove(url, writer);
            }

            long dur = SystemClock.elapsedRealtime() - startMs;
            if (listener != null)
                listener.onFinished(url, contentLength, contentLength - cachedBytes, dur);

        } catch (Exception e) {
            if (listener != null)
                listener.onError(url, e);
        }
    }

    public static void preloadAsync(String url, long contentLength, long bitrate, CacheListener listener) {
        // A second guard for an exception escaping preloadSync, such as one thrown by a listener
        // inside its own catch block.
        TaskExecutor.executor.execute(() -> {
            try {
                preloadSync(url, contentLength, bitrate, listener);
            } catch (Exception e) {
                if (listener != null)
                    listener.onError(url, e);
            }
        });
    }

    public static void cancelPreload(String url) {
        // Without flag 2 this does nothing. A null URL is ignored because ConcurrentHashMap
        // rejects null keys.
        if (!ExoFlags.isPreloadCancelEnabled() || url == null) return;
        CacheWriter writer = activeWriters.remove(url);
        if (writer != null)
            writer.cancel();
    }

    /**
     * For example, 800 gives 800*1000/8 = 100,000 bytes; 100 gives 12,500, which is raised to
     * 16,384; 10,000 gives 1,250,000, capped at 1,048,576. Zero or a negative value gives 65,536.
     */
    public static long fragmentSize(long bitrateBps) {
        if (bitrateBps <= 0) return 64 * 1024;
        long bytesPerSecond = bitrateBps * 1000 / 8;
        if (bytesPerSecond < 16 * 1024) return 16 * 1024;
        return Math.min(bytesPerSecond, 1024 * 1024);
    }
}
