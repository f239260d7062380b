package com.lormetix.adn.core;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.lormetix.adn.api.ConfigSource;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.DefaultConfigSource;
import com.lormetix.adn.info.MediaInfo;
import com.lormetix.adn.prefs.ActivityMonitor;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Holds what the SDK knows of its host: the application context, the settings the app started the
 * SDK with, the app's info and the device's. {@link #init} fills it when the SDK starts; before
 * that the holder has no context and answers with empty values.
 */
public class AppContextHolder {
    /**
     * Before init: no context and all-null settings. Volatile so every thread sees the holder init
     * publishes.
     */
    public static volatile AppContextHolder instance = new AppContextHolder(null, new Settings(null, null, false));

    public final Context context;
    public final Settings settings;
    public final DeviceInfo deviceInfo;
    public volatile MediaInfo mediaInfo;

    public AppContextHolder(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
        // Before init this DeviceInfo has a null context and returns its empty values.
        this.deviceInfo = new DeviceInfo(context);
    }

    /**
     * Starts the SDK: keeps the application context of the given one and the settings, counts this
     * start as one app open, and starts the activity monitor and the remote config load.
     */
    public static synchronized AppContextHolder init(Context context, Settings settings) {
        // The context itself must not be null; when it has no application context, the context is
        // kept as given.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppContextHolder holder = new AppContextHolder(app, settings);
        // Published before MediaInfo is built: MediaInfo reads and writes prefs through it.
        instance = holder;
        holder.mediaInfo = new MediaInfo(app, settings.getAppId());
        // The activity monitor, which also loads the remote config (runtime.SdkInitializer).
        ActivityMonitor.getInstance().init(app);
        return holder;
    }

    public static AppContextHolder get() {
        return instance;
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Settings getSettings() {
        return settings;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public MediaInfo getAppInfo() {
        MediaInfo info = mediaInfo;
        // Before init sets it, a MediaInfo without a context is built and kept.
        if (info == null) {
            info = new MediaInfo(null, settings.getAppId());
            mediaInfo = info;
        }
        return info;
    }

    public MediaInfo getMediaInfo() {
        return getAppInfo();
    }

    public ConfigManager getConfig() {
        return ConfigManager.getInstance();
    }

    /**
     * The app-level values of the remote config.
     */
    public ConfigSource getRemoteConfig() {
        // A new source on every call.
        return new DefaultConfigSource();
    }

    /**
     * What the app gives the SDK when it starts it: its app id at the ad server, the URL the remote
     * config is loaded from, and whether the SDK logs for debugging.
     */
    public static class Settings {
        public final String appId;
        public final String configUrl;
        public final boolean debugEnabled;

        public Settings(String appId, String configUrl, boolean debugEnabled) {
            this.appId = appId;
            this.configUrl = configUrl;
            this.debugEnabled = debugEnabled;
        }

        public String getAppId() {
            return appId;
        }

        public String getConfigUrl() {
            return configUrl;
        }

        public boolean isDebugEnabled() {
            return debugEnabled;
        }
    }

    /**
     * The device as ad requests describe it; every value is read when asked for.
     */
    public static class DeviceInfo {
        public final Context context;

        public DeviceInfo(Context context) {
            this.context = context;
        }

        public Connection getConnection() {
            return new Connection(context);
        }

        /**
         * The name of the mobile network operator, empty when there is none.
         */
        public String getCarrier() {
            try {
                // Catching Throwable also covers a null context and a missing service.
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String name = telephony.getNetworkOperatorName();
                return name == null ? "" : name;
            } catch (Throwable ignored) {
                return "";
            }
        }

        public boolean isLandscape() {
            // Without a context this is false, so the orientation reads "p".
            return context != null
                    && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        /**
         * "l" in landscape, "p" otherwise.
         */
        public String getOrientation() {
            return isLandscape() ? "l" : "p";
        }

        public int getDpi() {
            // 0 dpi and scale 1 without a context.
            return context == null ? 0 : context.getResources().getDisplayMetrics().densityDpi;
        }

        public float getScale() {
            return context == null ? 1f : context.getResources().getDisplayMetrics().density;
        }

        /**
         * The kernel's id of the current boot, empty when it can't be read.
         */
        public String getBootId() {
            // A missing or unreadable file gives "".
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
                String line = reader.readLine();
                return line == null ? "" : line.trim();
            } catch (Throwable ignored) {
                return "";
            }
        }
    }

    /**
     * The active network. Type codes: 0 none or unknown, 1 Wi-Fi, 2 cellular, 3 ethernet.
     */
    public static class Connection {
        public static final int NONE = 0;
        public static final int WIFI = 1;
        public static final int CELLULAR = 2;
        public static final int ETHERNET = 3;

        public final int typeCode;

        public Connection(Context context) {
            // Read once; getConnection builds a new one to see a change.
            this.typeCode = readType(context);
        }

        public static int readType(Context context) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // On devices without getActiveNetwork the call throws NoSuchMethodError; that, and
                // a missing network-state permission, give NONE.
                Network network = manager.getActiveNetwork();
                NetworkCapabilities caps = network == null ? null : manager.getNetworkCapabilities(network);
                if (caps == null) {
                    return NONE;
                }
                // Wi-Fi is checked first, so a network with several transports reports Wi-Fi. VPN
                // and other transports give NONE.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return WIFI;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return CELLULAR;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return ETHERNET;
                }
            } catch (Throwable ignored) {
            }
            return NONE;
        }

        public int getTypeCode() {
            return typeCode;
        }
    }
}
