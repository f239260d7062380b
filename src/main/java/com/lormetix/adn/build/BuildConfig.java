package com.lormetix.adn.build;

/**
 * The SDK's build flags; this build is a release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
