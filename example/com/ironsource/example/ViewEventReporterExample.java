package com.ironsource.example;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.ironsource.adqualitysdk.sdk.events.AdEventTracker;
import com.ironsource.adqualitysdk.sdk.events.ViewEventHandler;

import java.lang.reflect.Constructor;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The ad-quality SDK's part: it creates the package-private ViewEventReporter over its tracker (reached here by
// reflection, as this example lives outside that package), hands it the raw view events its hooks see, and reads
// what reached the tracker.
@RunWith(RobolectricTestRunner.class)
public class ViewEventReporterExample {

    @Test
    public void reportViewEvents() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 20f, 0);
        JSONObject event = new JSONObject().put("x", 10).put("y", 20);
        AdEventTracker tracker = new AdEventTracker();
        // ViewEventReporter is package-private, so it is looked up by name and its constructor is
        // opened by reflection. A changed parameter list makes getDeclaredConstructor throw
        // NoSuchMethodException and fails the test before any event is sent.
        Constructor<?> constructor = Class.forName("com.ironsource.adqualitysdk.sdk.events.ViewEventReporter")
                .getDeclaredConstructor(AdEventTracker.class, boolean.class);
        constructor.setAccessible(true);
        ViewEventHandler handler = (ViewEventHandler) constructor.newInstance(tracker, false);

        // A LinkedHashMap keeps insertion order, so the handlers run and print in the order
        // listed.
        Map<String, Runnable> events = new LinkedHashMap<>();
        events.put("onTouchEvent", () -> handler.onTouchEvent(event, view, activity));
        events.put("onKeyEvent", () -> handler.onKeyEvent(event, view, activity));
        events.put("onScrollEvent", () -> handler.onScrollEvent(event, view, motion, activity));
        events.put("onLongPressEvent", () -> handler.onLongPressEvent(event, view, activity));
        events.put("onFocusEvent", () -> handler.onFocusEvent(event, view, true, activity));
        events.put("onHoverEvent", () -> handler.onHoverEvent(event, view, activity));
        events.put("onDragEvent", () -> handler.onDragEvent(event, view, activity));
        events.put("onMotionEvent", () -> handler.onMotionEvent(event, view, motion, activity));
        for (Map.Entry<String, Runnable> raw : events.entrySet()) {
            // Each call is caught on its own, so one throwing handler does not stop the rest. Only
            // RuntimeException is caught; an Error still ends the test.
            try {
                raw.getValue().run();
                System.out.println(raw.getKey() + ": returned");
            } catch (RuntimeException e) {
                System.out.println(raw.getKey() + " -> " + typedHandler(e, raw.getKey()) + ": threw " + e);
            }
        }
        System.out.println("tracker received " + tracker.trackedEvents().size() + " events: " + tracker.trackedEvents());
    }

    // The calls from the raw event to where it threw, read off the stack of what was thrown.
    private static String typedHandler(Throwable e, String rawEvent) {
        StackTraceElement[] stack = e.getStackTrace();
        String path = "";
        // This walks from the throwing frame outward and stops at the frame named after the raw
        // event, which is left out. Each name is prepended, so the result reads outermost first:
        // frames [b, a, onTouchEvent] give "a -> b". If no frame has that name, the whole stack is
        // joined, and an empty stack gives "".
        for (int i = 0; i < stack.length && !stack[i].getMethodName().equals(rawEvent); i++) {
            path = stack[i].getMethodName() + (i > 0 ? " -> " : "") + path;
        }
        return path;
    }
}
