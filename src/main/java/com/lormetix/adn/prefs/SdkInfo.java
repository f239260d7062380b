package com.lormetix.adn.prefs;

/**
 * This SDK's version, as sent to the ad server and kept with persisted state.
 */
public abstract class SdkInfo {
    /**
     * A compile-time constant: code reading VERSION directly has it inlined when that code is
     * compiled.
     */
    public static final String VERSION = "1.0.0";

    public static String getVersion() {
        return VERSION;
    }
}
