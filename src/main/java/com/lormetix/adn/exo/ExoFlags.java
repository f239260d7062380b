package com.lormetix.adn.exo;

import com.lormetix.adn.config.ConfigReader;

public abstract class ExoFlags {
    /**
     * Read once and cached for the process; later config loads do not change the flags.
     */
    public static Integer flagsCache;

    public static int getFlags() {
        if (flagsCache == null)
            flagsCache = ConfigReader.getInt("odcepos", 0, null, null);
        return flagsCache;
    }

    /**
     * Flag 8: pool ExoPlayer instances instead of recreating one per ad.
     * The pool is checked/filled by {@link PlayerPool}.
     */
    public static boolean isPlayerPoolEnabled() {
        return (getFlags() & 8) != 0;
    }

    /**
     * Flag 4: pre-warm an ExoPlayer instance on background.
     */
    public static boolean isPrewarmEnabled() {
        return (getFlags() & 4) != 0;
    }

    /**
     * Flag 1: enable fragmented writes during cache preload via
     * {@link androidx.media3.datasource.cache.CacheDataSink.Factory#setFragmentSize(long)}.
     */
    public static boolean isCacheFragmentationEnabled() {
        return (getFlags() & 1) != 0;
    }

    /**
     * Flag 2: allow {@link CacheManager#cancelPreload(String)} to cancel an
     * active preload. When unset, cancel is a no-op.
     */
    public static boolean isPreloadCancelEnabled() {
        return (getFlags() & 2) != 0;
    }
}
