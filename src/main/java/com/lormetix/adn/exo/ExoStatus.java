/*
 * Decides whether ExoPlayer can be used and records why not. isAvailable probes once and caches
 * the answer. probe requires config key eexop to equal 1, no persisted disablement, and the
 * ExoPlayer class on the class path. The failure callbacks set available to false and write a
 * state code plus the SDK and app versions to PrefsStore. getPersistedDisabledReason honours that
 * code only while both versions still match, so an upgrade clears it and the next probe starts
 * fresh. Playback failures disable Exo only once a counter kept in PrefsStore reaches the eefrt
 * limit.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.info.MediaInfo;
import com.lormetix.adn.prefs.PrefsStore;
import com.lormetix.adn.prefs.SdkInfo;

public abstract class ExoStatus {

    public enum State {
        /**
         * Code 0 also means "not disabled" when read back from storage.
         */
        NONE(0),
        SETTING_OFF(1),
        CLASS_NOT_FOUND(2),
        VERSION_MISMATCH(3),
        INIT_EXCEPTION(4),
        PLAYBACK_ERROR(5);

        public final int mCode;

        State(int c) {
            mCode = c;
        }

        public int getCode() {
            return this.mCode;
        }
    }

    /**
     * Null until the first probe. After that it changes only through the failure callbacks, so a
     * later eexop change is not seen by isAvailable.
     */
    public static volatile Boolean available;
    public static volatile String version = "unknown";
    public static volatile State state = State.NONE;

    public static boolean isAvailable() {
        // Reads the volatile once so the fast path takes no lock.
        Boolean cached = available;
        if (cached != null) {
            return cached;
        }

        // Re-checks under the class lock so that concurrent first callers run probe only once.
        synchronized (ExoStatus.class) {
            if (available != null) {
                return available;
            }
            available = probe();
            return available;
        }
    }

    public static String getVersion() {
        return version;
    }

    public static State getState() {
        return state;
    }

    public static boolean probe() {
        if (!isSettingEnabled()) {
            state = State.SETTING_OFF;
            return false;
        }

        // A reason saved in an earlier launch keeps Exo off and restores that state.
        int persistedReason = getPersistedDisabledReason();
        if (persistedReason > 0) {
            state = fromCode(persistedReason);
            return false;
        }

        try {
            // Passing false for initialization checks only that the class exists, without running
            // its static setup.
            Class.forName("androidx.media3.exoplayer.ExoPlayer",
                    false, ExoStatus.class.getClassLoader());
        } catch (Throwable t) {
            state = State.CLASS_NOT_FOUND;
            return false;
        }

        version = detectVersion();
        state = State.NONE;
        return true;
    }

    public static boolean isSettingEnabled() {
        return ConfigManager.getInstance().getIntOr("eexop", null, 0) == 1;
    }

    public static String detectVersion() {
        try {
            Class<?> cls = Class.forName(
                    "androidx.media3.common.MediaLibraryInfo",
                    true,
                    ExoStatus.class.getClassLoader()
            );
            // Any reflection failure, including a missing field, gives "unknown".
            Object v = cls.getField("VERSION").get(null);
            return v == null ? "unknown" : v.toString();
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /* ---------------------------------------------------------------
     * Persistent failure counter.
     *
     * Playback failures are counted across launches; once the count
     * reaches the configured limit, Exo is disabled and stays off until
     * the SDK or app version changes.
     * --------------------------------------------------------------- */

    public static int incrementFailCount() {
        try {
            // Persisted so that failures add up across launches. A storage error returns 0, which
            // never meets a positive limit.
            int next = PrefsStore.getInt("adn_exo_fail_count", 0) + 1;
            PrefsStore.putInt("adn_exo_fail_count", next);
            return next;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static void onInitException(Throwable t) {
        available = Boolean.FALSE;
        state = State.INIT_EXCEPTION;
        persistDisabled(state);
    }

    public static void onClassNotFound(Throwable t) {
        available = Boolean.FALSE;
        state = State.CLASS_NOT_FOUND;
        persistDisabled(state);
    }

    public static void onPlaybackError(int attempt, Throwable t) {
        int failCount = incrementFailCount();
        int threshold = getFailureLimit();
        describe(t);

        // For example, with the default limit of 20, the 20th recorded failure disables Exo; a
        // limit of 0 or less never disables it.
        if (threshold > 0 && failCount >= threshold) {
            available = Boolean.FALSE;
            state = State.PLAYBACK_ERROR;
            persistDisabled(state);
        }
    }

    public static String describe(Throwable t) {
        // For example, "IOException: timeout", or just the class name when there is no message.
        if (t == null) return "null";
        String name = t.getClass().getSimpleName();
        String msg = t.getMessage();
        if (msg == null) return name;
        return name + ": " + msg;
    }

    public static int getFailureLimit() {
        // Returns 20 when eefrt is absent or not an integer.
        return ConfigManager.getInstance().getIntOr("eefrt", null, 20);
    }

    public static int getPersistedDisabledReason() {
        try {
            int code = PrefsStore.getInt("adn_exo_disabled", 0);
            if (code <= 0) return 0;

            String storedSdk = PrefsStore.getString("adn_exo_disabled_sdk_ver", null);
            String currentSdk = SdkInfo.getVersion();
            // An exact match is required; a missing stored SDK version also counts as a change.
            if (storedSdk == null || !storedSdk.equals(currentSdk)) {
                clearPersistedState();
                return 0;
            }

            String storedApp = PrefsStore.getString("adn_exo_disabled_app_ver", null);
            String currentApp = getAppVersion();
            // Skipped when the current app version is unknown, so the SDK version alone decides in
            // that case.
            if (currentApp != null && (storedApp == null || !storedApp.equals(currentApp))) {
                clearPersistedState();
                return 0;
            }

            return code;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void clearPersistedState() {
        try {
            PrefsStore.remove("adn_exo_disabled");
            PrefsStore.remove("adn_exo_disabled_sdk_ver");
            PrefsStore.remove("adn_exo_disabled_app_ver");
            // Also resets the failure counter, so counting restarts from 0 after an upgrade.
            PrefsStore.remove("adn_exo_fail_count");
        } catch (Throwable ignored) {
        }
    }

    public static void persistDisabled(State reason) {
        try {
            // A null reason is stored as PLAYBACK_ERROR's code, 5.
            int code = (reason == null ? State.PLAYBACK_ERROR : reason).getCode();
            PrefsStore.putInt("adn_exo_disabled", code);
            PrefsStore.putString("adn_exo_disabled_sdk_ver", SdkInfo.getVersion());
            String appVersion = getAppVersion();
            // Without a known app version, the app version key is not written.
            if (appVersion != null) {
                PrefsStore.putString("adn_exo_disabled_app_ver", appVersion);
            }
        } catch (Throwable ignored) {
        }
    }

    public static State fromCode(int code) {
        for (State s : State.values()) {
            if (s.getCode() == code) return s;
        }
        // Unknown codes map to PLAYBACK_ERROR.
        return State.PLAYBACK_ERROR;
    }

    public static String getAppVersion() {
        try {
            AppContextHolder ctx = AppContextHolder.getInstance();
            MediaInfo info = ctx == null ? null : ctx.getMediaInfo();
            String v = info == null ? null : info.getAppVersion();
            // An empty string becomes null, so callers need only one check.
            return (v == null || v.isEmpty()) ? null : v;
        } catch (Throwable t) {
            return null;
        }
    }
}
