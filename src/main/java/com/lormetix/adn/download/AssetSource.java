package com.lormetix.adn.download;

import android.content.Context;

import com.lormetix.adn.core.AppContextHolder;

import java.io.InputStream;

/**
 * Scripts bundled with the app: the asset "<key>.js", opened when no downloaded copy of url is
 * cached.
 */
public class AssetSource {
    public InputStream open(String url, String key) {
        Context context = AppContextHolder.get().getContext();
        try {
            // Null with no context or key, or when the asset can't be opened.
            return context == null || key == null ? null : context.getAssets().open(key + ".js");
        } catch (Exception e) {
            return null;
        }
    }
}
