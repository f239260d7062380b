/*
 * Hands out ExoPlayerWrapper objects, reusing a pooled ExoPlayer when flag 8 is set and
 * prebuilding one in the background when flag 4 is set. acquire takes from or bypasses the pool,
 * release either returns the player to the pool or releases it, and prewarm fills an empty pool.
 * All three touch pool only under the PlayerPool class lock. Every player comes from createPlayer,
 * whose media source reads through CacheManager's cache when it exists, so preloaded media is
 * served from disk.
 */
package com.lormetix.adn.exo;

import android.content.Context;

import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.threading.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class PlayerPool {

    /**
     * Holds idle players. release clears it before adding one and prewarm adds only when it is
     * empty, so these paths keep it to one player.
     */
    public static final Deque<ExoPlayer> pool = new ArrayDeque<>(1);

    /**
     * Acquire an ExoPlayer for an ad.
     *
     * <p>When {@code usePoolPlayer} is set and pooling (flag 8) is enabled,
     * a pooled {@link ExoPlayer} is reused if present; otherwise a new one
     * is built on the application context.
     *
     * @param context          a Context.
     * @param usePoolPlayer    whether a pooled player may be used.
     */
    public static synchronized ExoPlayerWrapper acquire(Context context, boolean usePoolPlayer) {
        if (usePoolPlayer && ExoFlags.isPlayerPoolEnabled()) {
            // Removes the player from the pool, so two ads cannot take the same one.
            ExoPlayer player = pool.pollFirst();
            if (player != null) {
                return new ExoPlayerWrapper(player);
            }
            // Uses the application context, since this player may later be kept in the pool beyond
            // the caller's lifetime.
            player = createPlayer(context.getApplicationContext());
            return new ExoPlayerWrapper(player);
        }

        ExoFlags.isPlayerPoolEnabled();
        // A non-pooled player is built on the caller's context as given.
        return new ExoPlayerWrapper(createPlayer(context));
    }

    /**
     * Builds one ExoPlayer in the background (flag 4) and keeps it in the
     * pool when pooling is enabled.
     */
    public static void prewarm() {
        if (!ExoFlags.isPrewarmEnabled()) return;

        Context context = AppContextHolder.getInstance().getContext();
        // Without a context there is nothing to build; a later prewarm call can try again.
        if (context == null) return;
        BackgroundExecutor.execute(() -> {
            // Holds the class lock like acquire and release, so the pool is not changed meanwhile.
            synchronized (PlayerPool.class) {
                // The pool already holds a player, so no second one is built.
                if (!pool.isEmpty()) return;
                // Any build error leaves the pool empty.
                try {
                    ExoPlayer player = createPlayer(context);
                    // Without pooling, the prebuilt player has no holder and is released.
                    if (ExoFlags.isPlayerPoolEnabled())
                        pool.offerLast(player);
                    else releasePlayer(player);
                } catch (Throwable t) {
                }
            }
        });
    }

    public static synchronized void release(ExoPlayerWrapper player, boolean fromPool) {
        if (fromPool && ExoFlags.isPlayerPoolEnabled()) {
            // Releases any idle player first, so the returned one becomes the only pooled player.
            clear();

            try {
                player.pause();
                // Detaches the old surface so that the next ad can attach its own.
                player.clearSurface();
                pool.offerLast(player.getPlayer());
            } catch (Throwable t) {
                // A player that cannot be paused or detached is released instead of pooled.
                releasePlayer(player.getPlayer());
            }
            return;
        }

        ExoFlags.isPlayerPoolEnabled();
        // Players not from the pool, or any player when pooling is off, are released for good.
        releasePlayer(player.getPlayer());
    }

    public static synchronized void clear() {
        while (!pool.isEmpty()) {
            ExoPlayer p = pool.pollFirst();
            releasePlayer(p);
        }
    }

    public static void releasePlayer(ExoPlayer player) {
        // Tolerates null and swallows errors from release.
        if (player == null) return;
        try {
            player.release();
        } catch (Throwable ignore) {
        }
    }

    public static ExoPlayer createPlayer(Context context) {

        // Buffers up to 50 s, starts playback after 1 s is buffered, and resumes 2 s after a
        // rebuffer.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        /*minBufferMs=*/         50_000,
                        /*maxBufferMs=*/         50_000,
                        /*bufferForPlaybackMs=*/  1_000,
                        /*bufferForPlaybackAfterRebufferMs=*/ 2_000
                )
                .build();

        DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
                .setExtensionRendererMode(
                        DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        ExoPlayer.Builder builder = new ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderers);

        Cache cache = CacheManager.getCache();
        // Without a cache, the builder's default media source is used and nothing is read from
        // disk.
        if (cache != null) {
            DefaultHttpDataSource.Factory upstreamFactory = new DefaultHttpDataSource.Factory();
            // DefaultDataSource also handles local URIs such as file and asset, with HTTP used for
            // network ones.
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, upstreamFactory);

            CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory()
                    .setCache(cache)
                    .setUpstreamDataSourceFactory(dataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(cacheDataSourceFactory);
            builder.setMediaSourceFactory(mediaSourceFactory);
        }

        return builder.build();
    }
}
