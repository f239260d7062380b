/*
 * Exposes ConfigManager through the ConfigSource interface. The empty placement id makes every
 * lookup read only the app-wide config and never a placement override.
 */
package com.lormetix.adn.config;

import com.lormetix.adn.api.ConfigSource;

public class DefaultConfigSource implements ConfigSource {
    @Override
    public String getString(String key, String defaultValue) {
        return ConfigManager.getInstance().getStringOr(key, "", defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return ConfigManager.getInstance().getIntOr(key, "", defaultValue);
    }

    @Override
    public long getServerTime() {
        return ConfigManager.getInstance().getServerTime();
    }
}
