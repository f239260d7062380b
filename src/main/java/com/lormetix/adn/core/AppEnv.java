package com.lormetix.adn.core;

import android.content.Context;

import com.lormetix.adn.config.ConfigManager;

import java.io.File;

/**
 * Where the SDK's log files wait (files/lormetix_logs) and where they are uploaded: the
 * {@code log_url} of the remote app config.
 */
public abstract class AppEnv {
    public static File getDirectory() {
        Context context = AppContextHolder.get().getContext();
        // Without a context the parent is null and the path is a relative "lormetix_logs".
        File dir = new File(context == null ? null : context.getFilesDir(), "lormetix_logs");
        // The result of mkdirs is not checked, so the directory may not exist on return.
        dir.mkdirs();
        return dir;
    }

    public static String getUrl() {
        // "" when the config has no log_url.
        return ConfigManager.getInstance().getStringOr("log_url", "", "");
    }

    public static ServerConfig getConfig() {
        return new ServerConfig(ConfigManager.getInstance().appConfig);
    }
}
