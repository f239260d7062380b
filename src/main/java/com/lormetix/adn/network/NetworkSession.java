package com.lormetix.adn.network;

import com.lormetix.adn.connectivity.NetworkType;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.prefs.NetworkTypeProvider;

/**
 * The network the device is on now.
 */
public class NetworkSession {
    public static final NetworkSession INSTANCE = new NetworkSession();

    public static NetworkSession getInstance() {
        return INSTANCE;
    }

    /**
     * A new Info on every call; nothing is cached, so it tells the connection at the time asked.
     */
    public Info getNetworkInfo() {
        switch (AppContextHolder.get().getDeviceInfo().getConnection().getTypeCode()) {
            case AppContextHolder.Connection.WIFI:
            case AppContextHolder.Connection.ETHERNET:
                // Unmetered, as Wi-Fi is.
                return new Info(NetworkType.WIFI);
            case AppContextHolder.Connection.CELLULAR:
                // A cellular link is refined by the data network type, which is 0 when it can't be
                // read.
                return new Info(NetworkType.ofMobile(NetworkTypeProvider.getNetworkType()));
            // Any other connection code, none included, counts as no network.
            default:
                return new Info(NetworkType.NONE);
        }
    }

    public static class Info {
        public final NetworkType type;

        public Info(NetworkType type) {
            this.type = type;
        }

        public NetworkType getType() {
            return type;
        }
    }
}
