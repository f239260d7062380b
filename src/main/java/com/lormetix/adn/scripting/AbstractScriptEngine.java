/*
 * Chooses one process-wide script backend when the class loads and gives subclasses helpers for
 * working with the main thread. A config value of 1 selects WebRuntime unless LowRamChecker
 * restricts it; any other value selects NativeScriptEngine. awaitOrReport blocks until the
 * subclass signals that it has loaded, and logs an event carrying the wait used when that times
 * out.
 */
package com.lormetix.adn.scripting;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.jsbridge.WebRuntime;
import com.lormetix.adn.prefs.LowRamChecker;
import com.lormetix.adn.logging.EventLogger;

public abstract class AbstractScriptEngine {
    /**
     * Static initialisers run in order, so engineType is set before instance calls selectEngine,
     * which reads it.
     */
    public static final int engineType = ConfigReader.getInt("dset", 0, null, null);
    public static final AbstractScriptEngine instance = selectEngine();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read for each instance, with a default of 5000 ms, so with the default the main thread waits
     * 1000 ms.
     */
    public final int timeout = ConfigManager.getInstance().getIntOr("selmit", "", 5000);

    public static AbstractScriptEngine selectEngine() {
        if (engineType == 1 && !LowRamChecker.isRestricted()) {
            return new WebRuntime();
        }
        return new NativeScriptEngine();
    }

    public static AbstractScriptEngine current() {
        return instance;
    }

    public abstract ScriptEngine createEngine();

    public void awaitOrReport(EventSubject event) {
        try {
            // the main thread only waits a fifth of the configured timeout
            int wait = isMainThread() ? (timeout / 5) : timeout;
            // A timeout, an interruption or any other failure never propagates, because the catch
            // swallows every Throwable.
            if (!awaitLoad(wait)) {
                EventLogger.log(9130092, event,
                        wait, (EventBuilder) null);
            }
        } catch (Throwable ignore) {
        }
    }

    public abstract boolean awaitLoad(int timeoutMs) throws InterruptedException;

    public abstract void shutdown();

    public abstract boolean isLoaded();

    public boolean isMainThread() {
        return mainHandler.getLooper().getThread() == Thread.currentThread();
    }

    public void runOnMain(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * The token only matters for queued runnables, so cancel can remove them; on the main thread
     * the runnable runs at once and the token is unused.
     */
    public void postAt(Object token, Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.postAtTime(r, token, SystemClock.uptimeMillis());
        }
    }

    /**
     * A null token makes removeCallbacksAndMessages clear every callback and message in this
     * handler's queue.
     */
    public void cancel(Object token) {
        mainHandler.removeCallbacksAndMessages(token);
    }
}
