package com.lormetix.adn.store;

import com.lormetix.adn.ad.AdItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every ad item a response brought, by ad id, the latest load winning.
 */
public class AdStore {
    /**
     * The single shared store that getInstance returns; items from every response collect here.
     */
    public static final AdStore INSTANCE = new AdStore();

    public final Map<String, AdItem> items = new ConcurrentHashMap<>();

    public static AdStore getInstance() {
        return INSTANCE;
    }

    /**
     * Items without an ad id are dropped; a later item with the same id replaces the earlier one.
     */
    public void store(AdItem item) {
        if (item != null && item.getAdId() != null) {
            items.put(item.getAdId(), item);
        }
    }
}
