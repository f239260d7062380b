package com.lormetix.adn.jsbridge;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.scripting.AbstractScriptEngine;
import com.lormetix.adn.scripting.ScriptEngine;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The script runtime of the device's WebView: there is no native library to load, so it is ready at
 * once. Each engine is a WebView with JavaScript on, driven on the main thread.
 */
public class WebRuntime extends AbstractScriptEngine {
    @Override
    public ScriptEngine createEngine() {
        Context context = AppContextHolder.get().getContext();
        // Null until the SDK has a context; callers must handle a missing engine.
        return context == null ? null : new WebEngine(context);
    }

    @Override
    public boolean awaitLoad(int timeoutMs) {
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    public class WebEngine extends ScriptEngine {
        /**
         * Written on the main thread, read from other threads; null means not created yet or
         * released.
         */
        public volatile WebView webView;

        public WebEngine(final Context context) {
            // Built on the main thread; off it, the constructor waits up to the engine timeout,
            // after which isReady may still be false.
            final CountDownLatch created = new CountDownLatch(1);
            runOnMain(() -> {
                webView = new WebView(context);
                webView.getSettings().setJavaScriptEnabled(true);
                created.countDown();
            });
            await(created);
        }

        @Override
        public void post(Runnable task) {
            runOnMain(task);
        }

        @Override
        public void inject(String name, Class<?> bridge, Object instance) {
            // Before the WebView exists the bridge is not added at all; the call must be repeated
            // later.
            if (isReady()) runOnMain(() -> webView.addJavascriptInterface(instance, name));
        }

        /**
         * The result is the JSON text the WebView gives. Off the main thread this waits for it, up to
         * the engine timeout; on the main thread, which delivers it, the result is not waited for.
         */
        @Override
        public Object evaluate(String script) {
            if (!isReady() || TextUtils.isEmpty(script)) return null;
            final String[] result = new String[1];
            final CountDownLatch done = new CountDownLatch(1);
            // The callback arrives on the main thread; after a timeout, or when called on the main
            // thread, null is returned.
            runOnMain(() -> webView.evaluateJavascript(script, value -> {
                result[0] = value;
                done.countDown();
            }));
            await(done);
            return result[0];
        }

        @Override
        public boolean isReady() {
            return webView != null;
        }

        @Override
        public void release() {
            final WebView view = webView;
            // Cleared before destroy is posted, so other threads see isReady false and stop using
            // the view.
            webView = null;
            if (view != null) runOnMain(view::destroy);
        }

        public void await(CountDownLatch latch) {
            try {
                // Never blocks the main thread: the work it waits for runs there, so waiting could
                // only end at the timeout.
                if (!isMainThread()) latch.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller to see.
                Thread.currentThread().interrupt();
            }
        }
    }
}
