package com.lormetix.adn.config;

import com.lormetix.adn.source.AdSourceType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The ad kinds the app's code has registered (a banner class registers UNIFIED_BANNER when it
 * loads). refresh runs after each remote config load.
 */
public class AdRegistry {
    public static final AdRegistry INSTANCE = new AdRegistry();

    /**
     * Any thread may register. Iterating the set needs a lock on the set itself.
     */
    public final Set<AdSourceType> registered = Collections.synchronizedSet(EnumSet.noneOf(AdSourceType.class));

    public static AdRegistry getInstance() {
        return INSTANCE;
    }

    public void register(AdSourceType type) {
        // A null type is ignored.
        if (type != null) {
            registered.add(type);
        }
    }

    /**
     * Called when a new remote config has been applied. Registrations do not depend on the config,
     * so they all stay.
     */
    public static void refresh() {
    }
}
