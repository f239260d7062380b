package com.lormetix.adn.common;

import com.lormetix.adn.prefs.DebugLog;

/**
 * The debug log under the name RenderModeHandler uses: prefs.DebugLog, written only when the app
 * started the SDK with debugging on.
 */
public abstract class Logger {
    public static void debug(String message) {
        // Nothing is written unless debugging was enabled at start.
        DebugLog.log(message);
    }
}
