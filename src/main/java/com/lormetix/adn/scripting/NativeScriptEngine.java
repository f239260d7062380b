/*
 * Loads a native library on demand and creates QuickJsEngine instances only after it has loaded.
 * createEngine calls requestLoad while the library is not loaded, and requestLoad starts
 * loadNativeLibrary once, on TaskExecutor when called from the main thread or inline otherwise. On
 * success, drainPending sets loaded and initLatch is counted down so waiting awaitLoad calls
 * return; on failure RequestStatistics is disabled and the stack trace is logged together with a
 * checksum of the library file. shutdown marks the load as requested and releases the latch.
 */
package com.lormetix.adn.scripting;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.lormetix.adn.threading.BackgroundExecutor;
import com.lormetix.adn.util.FileDigest;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.imaging.TaskExecutor;
import com.lormetix.adn.request.RequestStatistics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeScriptEngine extends AbstractScriptEngine {
    /**
     * Stored encoded; the constructor decodes it in place into this static field before
     * System.loadLibrary reads it.
     */
    public static String libraryName = "YWRzdXJnZXFqcw==";
    public final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Only the first requestLoad call that gets past isLoaded can set this, and nothing resets it,
     * so later requestLoad calls never start another load.
     */
    public final AtomicBoolean loadRequested = new AtomicBoolean(false);
    public final ArrayList<Object> pending = new ArrayList<>();
    public int logCode = 999;
    /**
     * Volatile because shutdown sets it to null, possibly from another thread; awaitLoad treats a
     * null latch as already released.
     */
    public volatile CountDownLatch initLatch = new CountDownLatch(1);

    public NativeScriptEngine() {
        try {
            libraryName = new String(Base64.decode(libraryName, Base64.NO_WRAP | Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean awaitLoad(int timeoutMs) throws InterruptedException {
        CountDownLatch local = initLatch;
        // True when the latch is gone or counted down within the timeout; false when the timeout
        // expires.
        return local == null || local.await(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        // With force set, requestLoad only flips loadRequested, so after shutdown no later call
        // starts a load and awaitLoad returns true at once.
        requestLoad(null, true);
        CountDownLatch local = initLatch;
        if (local != null) {
            local.countDown();
            initLatch = null;
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded.get();
    }

    public final void loadNativeLibrary() {
        if (isLoaded()) return;
        EventLogger.log(9130028, logCode);
        try {
            System.loadLibrary(libraryName);
            drainPending();
            // Releases the threads waiting in awaitLoad.
            CountDownLatch local = initLatch;
            if (local != null) {
                local.countDown();
            }
            EventLogger.log(9130039, logCode);
        } catch (Throwable error) {
            RequestStatistics.getInstance().disable();
            EventLogger.log(9130029, logCode, 3,
                    Log.getStackTraceString(error), libraryChecksum(libraryName));
        }
    }

    public final void drainPending() {
        // loaded becomes true here, before the background task runs, so isLoaded reports true as
        // soon as loadLibrary has succeeded.
        loaded.compareAndSet(false, true);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> it = pending.iterator();
                if (it.hasNext()) {
                    CastChecker.assertNull(it.next());
                    throw null;
                }
                pending.clear();
            }
        });
    }

    @Override
    public ScriptEngine createEngine() {
        if (isLoaded()) {
            QuickJsEngine engine = new QuickJsEngine();
            // When QuickJS creation failed inside QuickJsEngine, that engine is dropped and the
            // caller gets null.
            return engine.isReady() ? engine : null;
        }
        requestLoad(null, false);
        // Callers get null until the load has finished and must call again later to get an engine.
        return null;
    }

    public void requestLoad(final LoadCallback callback, boolean force) {
        if (isLoaded()) return;
        if (!loadRequested.compareAndSet(false, true)) return;
        // force (from shutdown) only marks the load as requested.
        if (force) return;
        // Off the main thread the library loads synchronously on the caller's thread.
        if (isMainThread()) {
            TaskExecutor.executor.submit(new Runnable() {
                @Override
                public void run() {
                    loadNativeLibrary();
                }
            });
        } else {
            loadNativeLibrary();
        }
    }

    /**
     * Digests lib plus the name plus .so in the app's nativeLibraryDir, and returns an empty
     * string when there is no context or any step throws.
     */
    public final String libraryChecksum(String name) {
        try {
            final Context ctx = AppContextHolder.getInstance().getContext();
            if (ctx == null) return "";
            String nativeLibPath = ctx.getApplicationInfo().nativeLibraryDir;
            File soFile = new File(nativeLibPath, "lib" + name + ".so");
            return FileDigest.checksum(soFile);
        } catch (Throwable ignored) {
            return "";
        }
    }

    public interface LoadCallback {
    }
}
