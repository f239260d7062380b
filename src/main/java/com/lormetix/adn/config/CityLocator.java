package com.lormetix.adn.config;

/**
 * The city the ad server located this device in: it names it in the app config under
 * {@code city_info}, and requests send it back.
 */
public class CityLocator {
    public static final CityLocator INSTANCE = new CityLocator();

    public static CityLocator getInstance() {
        return INSTANCE;
    }

    /**
     * The city info of the last config loaded, or null (the key is then left out of requests).
     */
    public Object getCityInfo() {
        // Looked up again on every call, so it follows the latest config loaded.
        return ConfigManager.getInstance().lookup("city_info", "");
    }
}
