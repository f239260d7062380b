package com.lormetix.adn.managers.localt;

import android.util.Pair;

import com.lormetix.adn.mmp.ProviderResult;

/**
 * One attribution SDK the app may hold, read by reflection so that it stays optional.
 */
public abstract class MMPProvider {
    /**
     * How long a read waits for the SDK's callback.
     */
    public static final long READ_TIMEOUT_MS = 2000;

    public abstract String getProviderName();

    /**
     * The provider's unique_type in requests.
     */
    public abstract int getProviderId();

    /**
     * Turns an id fetchId read into this provider's result; refresh calls it only with a non-null
     * id.
     */
    public abstract ProviderResult toResult(String value);

    /**
     * The id, or a null id with an error code (1 SDK missing, 2 method missing, 4 timeout; null
     * for other failures). Blocks; never call it on the main thread.
     */
    public abstract Pair<String, Integer> fetchId();
}
