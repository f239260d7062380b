/*
 * obtain returns whatever createEngine gives on the selected AbstractScriptEngine; for
 * NativeScriptEngine that is null until its library has loaded.
 */
package com.lormetix.adn.scripting;

public abstract class ScriptEngine {
    public static ScriptEngine obtain() {
        return AbstractScriptEngine.current().createEngine();
    }

    public void post(Runnable task) {
    }

    public abstract void inject(String name, Class<?> bridge, Object instance);
    public abstract Object evaluate(String script);
    public abstract boolean isReady();
    public abstract void release();
}
