package com.lormetix.adn.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.event.AdEvent;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.stats.ReportEvent;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

// The engine is the process's: shutdown() in the second test ends its loading for good, so the load runs first.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptEngineTest {
    /**
     * Exposed to scripts under the name "host".
     */
    public interface Host {
        String name();
    }

    @Test
    public void engineInjectsEvaluatesAndReleases() throws Exception {
        // The process's first obtain() starts the native library's load; once it has loaded, obtain() hands out an engine.
        assertTrue(AbstractScriptEngine.current() instanceof NativeScriptEngine);
        ScriptEngine.obtain();
        SdkTestSupport.waitFor(() -> AbstractScriptEngine.current().isLoaded());
        ScriptEngine engine = ScriptEngine.obtain();
        assertTrue(engine instanceof QuickJsEngine);
        engine.inject("host", Host.class, (Host) () -> "lx");
        // The script calls into Java and then computes in JS: "lx" + '-' + 2 gives "lx-2".
        assertEquals("lx-2", engine.evaluate("host.name() + '-' + (1 + 1)"));
        engine.release();
        assertFalse(engine.isReady());
        // A released engine answers null rather than throwing.
        assertNull(engine.evaluate("1"));
    }

    @Test
    public void loadedEngineIsNotWaitedForThenShutdownReleases() throws Exception {
        AbstractScriptEngine engine = AbstractScriptEngine.current();
        // Earlier events are drained so that only those logged by awaitOrReport are checked.
        EventLogger.drain();
        long start = System.currentTimeMillis();
        engine.awaitOrReport(new EventSubject());
        // The library loaded in the first test, so the main thread does not wait out its 1000 ms nor report a timeout.
        assertTrue(System.currentTimeMillis() - start < 1000);
        for (AdEvent event : EventLogger.drain()) {
            // No ReportEvent with id 9130092, the timeout report, may appear.
            assertFalse(event.toJson().toString(), event instanceof ReportEvent && ((ReportEvent) event).getId() == 9130092);
        }
        // After shutdown, awaitLoad returns true at once instead of waiting its 5000 ms.
        engine.shutdown();
        start = System.currentTimeMillis();
        assertTrue(engine.awaitLoad(5000));
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
