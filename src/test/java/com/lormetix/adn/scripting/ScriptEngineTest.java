package com.lormetix.adn.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.event.EventFactory;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.stats.ReportEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {
    public interface Host {
        String name();
    }

    @Test
    public void engineInjectsEvaluatesAndReleases() {
        // The native library can't load on this JVM: obtain() only starts its load and hands out no engine.
        assertTrue(AbstractScriptEngine.current() instanceof NativeScriptEngine);
        assertNull(ScriptEngine.obtain());
        assertFalse(AbstractScriptEngine.current().isLoaded());
        // The engine NativeScriptEngine.createEngine hands out once the library is loaded.
        ScriptEngine engine = new QuickJsEngine();
        engine.inject("host", Host.class, (Host) () -> "lx");
        assertEquals("lx-2", engine.evaluate("host.name() + '-' + (1 + 1)"));
        engine.release();
        assertFalse(engine.isReady());
        assertNull(engine.evaluate("1"));
    }

    @Test
    public void loadingEngineIsWaitedForThenReleasedByShutdown() throws Exception {
        AbstractScriptEngine engine = AbstractScriptEngine.current();
        EventLogger.drain();
        long start = System.currentTimeMillis();
        engine.awaitOrReport(new EventFactory());
        // The main thread waits a fifth of the 5000 ms default, then reports the timeout.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        String timeout = null;
        for (AdEvent event : EventLogger.drain()) {
            if (event instanceof ReportEvent && ((ReportEvent) event).getId() == 9130092) timeout = event.toJson().toString();
        }
        assertTrue(timeout, timeout.contains("1000"));
        engine.shutdown();
        start = System.currentTimeMillis();
        assertTrue(engine.awaitLoad(5000));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
