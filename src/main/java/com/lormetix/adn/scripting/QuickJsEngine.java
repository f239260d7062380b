/*
 * Wraps a QuickJS instance behind ScriptEngine. A failure during construction leaves engine null
 * and is reported, and every method then returns early or returns null. release closes the
 * instance and clears the field, so a second release or any later call does nothing.
 */
package com.lormetix.adn.scripting;

import android.text.TextUtils;

import com.lormetix.adn.lib.dynamic.QuickJS;
import com.lormetix.adn.reporting.ErrorReporter;

public class QuickJsEngine extends ScriptEngine {
    public QuickJS engine;

    public QuickJsEngine() {
        try {
            this.engine = QuickJS.a();
        } catch (Exception ignored) {
            ErrorReporter.report();
        }
    }

    @Override
    public void inject(String name, Class<?> bridge, Object instance) {
        if (!isReady()) return;
        engine.a(name, bridge, instance);
    }

    @Override
    public boolean isReady() {
        return engine != null;
    }

    @Override
    public void release() {
        if (!isReady()) return;
        engine.close();
        engine = null;
    }

    @Override
    public Object evaluate(String script) {
        // A null or empty script returns null without reaching the engine.
        if (isReady() && !TextUtils.isEmpty(script))
            return engine.a(script);
        return null;
    }
}
