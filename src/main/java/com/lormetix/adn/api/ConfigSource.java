package com.lormetix.adn.api;

/**
 * App-level values of the remote config, and the server's clock.
 */
public interface ConfigSource {
    /**
     * Callers pass the value to use when the config lacks the key.
     */
    String getString(String key, String defaultValue);

    int getInt(String key, int defaultValue);

    long getServerTime();
}
