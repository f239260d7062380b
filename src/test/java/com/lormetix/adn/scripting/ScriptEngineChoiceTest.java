package com.lormetix.adn.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.jsbridge.WebRuntime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A sandbox of its own (other instrumented packages), so the engine is chosen afresh, from the config set here.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lormetix.adn.jsbridge")
public class ScriptEngineChoiceTest {
    @Test
    public void configDset1ChoosesTheWebViewRuntime() throws Exception {
        // Config dset 1 must pick WebRuntime, and it counts as loaded straight away.
        AppContextHolder.init(RuntimeEnvironment.getApplication(), new AppContextHolder.Settings("app", "", false));
        ConfigManager.getInstance().load(new JSONObject().put("app_config", "{\"dset\":1}"), false);
        assertTrue(AbstractScriptEngine.current() instanceof WebRuntime);
        assertTrue(AbstractScriptEngine.current().isLoaded());

        WebRuntime.WebEngine engine = (WebRuntime.WebEngine) ScriptEngine.obtain();
        Object bridge = new Object();
        // The object is registered on the WebView as a JavaScript interface under "host". evaluate
        // passes the script text through unchanged.
        engine.inject("host", Object.class, bridge);
        engine.evaluate("host.toString()");
        assertSame(bridge, shadowOf(engine.webView).getJavascriptInterface("host"));
        assertEquals("host.toString()", shadowOf(engine.webView).getLastEvaluatedJavascript());
        // After release the engine reports not ready.
        engine.release();
        assertFalse(engine.isReady());
    }
}
