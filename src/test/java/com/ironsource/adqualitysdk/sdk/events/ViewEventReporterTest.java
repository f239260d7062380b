package com.ironsource.adqualitysdk.sdk.events;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewEventReporterTest {

    // The typed handler that a raw event ran in: the method right above the raw one in the stack of what it threw.
    // (Its encoded names and cipher table are empty here, so every typed handler throws in the file's own decode
    // routine before it reaches the tracker.)
    private static String typedHandlerReached(String rawEvent, Runnable call) {
        try {
            call.run();
            // A call that ends without throwing yields "returned", which matches no expected
            // handler name, so the assertion fails.
            return "returned";
        } catch (RuntimeException e) {
            StackTraceElement[] stack = e.getStackTrace();
            // The scan starts at 1 so that stack[i - 1] exists; the frame just above the raw event
            // is the handler it called into.
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getMethodName().equals(rawEvent)) {
                    return stack[i - 1].getMethodName();
                }
            }
            // The raw event is absent from the stack, or is only the top frame at index 0, so
            // there is no handler frame to name and the exception fails the test as thrown.
            throw e;
        }
    }

    @Test
    public void eachRawEventReachesItsTypedHandler() throws Exception {
        ViewEventReporter reporter = new ViewEventReporter(new AdEventTracker(), false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        MotionEvent motion = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 2f, 0);
        JSONObject json = new JSONObject().put("x", 1);

        // Linked maps keep insertion order, so the events are checked in the order listed and the
        // first mismatch stops the test.
        Map<String, String> expected = new LinkedHashMap<>();
        Map<String, Runnable> calls = new LinkedHashMap<>();
        expected.put("onTouchEvent", "onViewTouch");
        calls.put("onTouchEvent", () -> reporter.onTouchEvent(json, view, activity));
        expected.put("onKeyEvent", "onViewLongTap");
        calls.put("onKeyEvent", () -> reporter.onKeyEvent(json, view, activity));
        expected.put("onScrollEvent", "onViewScroll");
        calls.put("onScrollEvent", () -> reporter.onScrollEvent(json, view, motion, activity));
        expected.put("onLongPressEvent", "onViewDrag");
        calls.put("onLongPressEvent", () -> reporter.onLongPressEvent(json, view, activity));
        expected.put("onFocusEvent", "onViewFocus");
        calls.put("onFocusEvent", () -> reporter.onFocusEvent(json, view, true, activity));
        expected.put("onHoverEvent", "onViewHover");
        calls.put("onHoverEvent", () -> reporter.onHoverEvent(json, view, activity));
        expected.put("onDragEvent", "onViewTap");
        calls.put("onDragEvent", () -> reporter.onDragEvent(json, view, activity));
        expected.put("onMotionEvent", "onViewMotion");
        calls.put("onMotionEvent", () -> reporter.onMotionEvent(json, view, motion, activity));

        for (Map.Entry<String, Runnable> call : calls.entrySet()) {
            // The raw event's name is the failure message, so a failure names the pair that broke.
            assertEquals(call.getKey(), expected.get(call.getKey()), typedHandlerReached(call.getKey(), call.getValue()));
        }
    }
}
