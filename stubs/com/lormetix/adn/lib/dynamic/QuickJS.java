/*
 * Stands in for the SDK's JNI binding to its native JavaScript engine, whose native library can't be
 * had here. Only the members scripting/QuickJsEngine calls: a() opens a context, a(name, type, object)
 * makes a Java object a global of the scripts, a(script) evaluates and returns the result, close()
 * ends the context. The work is handed on to Mozilla Rhino (org.mozilla:rhino), run interpreted.
 */
package com.lormetix.adn.lib.dynamic;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.lc.type.TypeInfoFactory;

public class QuickJS {
    public ScriptableObject scope;

    public static QuickJS a() {
        QuickJS js = new QuickJS();
        try (Context cx = enter()) {
            js.scope = cx.initStandardObjects();
        }
        return js;
    }

    public void a(String name, Class<?> type, Object instance) {
        try (Context cx = enter()) {
            ScriptableObject.putProperty(scope, name, new NativeJavaObject(scope, instance, TypeInfoFactory.GLOBAL.create(type)));
        }
    }

    /**
     * The result as Java: null for undefined, the Java object for a wrapped one, a String, Number or
     * Boolean as is, and any other script object as its JSON text.
     */
    public Object a(String script) {
        try (Context cx = enter()) {
            Object result = cx.evaluateString(scope, script, "script", 1, null);
            if (result == null || Undefined.isUndefined(result)) return null;
            if (result instanceof Wrapper) return ((Wrapper) result).unwrap();
            if (result instanceof CharSequence) return result.toString();
            if (result instanceof Scriptable) return NativeJSON.stringify(cx, scope, result, null, null);
            return result;
        }
    }

    public void close() {
        scope = null;
    }

    public static Context enter() {
        Context cx = Context.enter();
        cx.setInterpretedMode(true);
        return cx;
    }
}
