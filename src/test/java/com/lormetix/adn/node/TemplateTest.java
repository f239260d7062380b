package com.lormetix.adn.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.bridge.DynamicViewHost;
import com.lormetix.adn.config.JsonArrayListener;
import com.lormetix.adn.engine.LayoutParent;
import com.lormetix.adn.expression.Expression;
import com.lormetix.adn.gesture.PathSimilarity;
import com.lormetix.adn.interaction.TouchPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {
    /**
     * Attributes are keyed by numeric id. '71' holds the default text and is also bound to
     * offer.title by an expression, and the click rule makes the title react to touches.
     */
    static final String TEMPLATE = "{name:'root', type:'container', attributes:{'3':-1, '4':200}, children:["
            + "{name:'title', type:'text', rules:[{type:'click'}], attributes:{'3':'50%', '4':-2, '5':'10%', '7':8, '71':'Lormetix', '72':16, '73':'#FF1B1B1B'},"
            + " expressions:{'71':'offer.title'}}]}";

    DynamicViewHost host = new DynamicViewHost(RuntimeEnvironment.getApplication());

    /**
     * The title is the root's first child.
     */
    TextView title(ViewNode root) {
        return (TextView) ((LayoutParent) root).children.get(0).getView();
    }

    @Test
    public void templateRendersTakesDataAndTouches() throws Exception {
        ViewNode root = host.render(new JSONObject(TEMPLATE));
        TextView title = title(root);
        assertEquals("Lormetix", title.getText().toString());
        assertEquals(0xFF1B1B1B, title.getCurrentTextColor());
        // Here the text changes without running the looper.
        host.dispatchJson(new JSONObject("{offer:{title:'Summer sale'}}"));
        assertEquals("Summer sale", title.getText().toString());

        List<TouchPoint> heard = new ArrayList<>();
        // The listener is set after rendering and still receives touches.
        host.setListener(new NodeListenerBase() {
            public void onShow(ViewNode node, TouchPoint click) {}
            public boolean onTouch(ViewNode node, TouchPoint click) { return heard.add(click); }
            public void onHide(ViewNode node, TouchPoint click) {}
        });
        // The touch point's x is the event's x, 12, and the host also keeps the touch in touches.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 7, 0));
        assertEquals(12f, heard.get(0).x, 0);
        assertEquals(1, host.touches.size());
    }

    @Test
    public void attributeIdsSetViewProperties() throws Exception {
        View view = title(host.render(new JSONObject(TEMPLATE)));
        ViewNode node = ((LayoutParent) host.root).children.get(0);
        // Each id is checked against the property asserted below. A name the node does not know is
        // kept in its state store instead of being dropped.
        node.bindValue("17", 0.5);
        node.bindValue("15", 2);
        node.bindValue("42", 30);
        // '4,-6' is a pair, and its second value ends up as translationY.
        node.bindValue("48", "4,-6");
        node.bindValue("49", 2);
        node.bindValue("viewTag", "cta");
        node.bindValue("unknown", "kept");
        assertEquals(0.5f, view.getAlpha(), 0);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(30f, view.getRotation(), 0);
        assertEquals(-6f, view.getTranslationY(), 0);
        assertEquals(2f, view.getScaleX(), 0);
        assertEquals("cta", view.getTag());
        assertEquals("kept", node.getStateStore().states.get("unknown").toString());
    }

    @Test
    public void layoutResolvesAgainstParentSize() throws Exception {
        ViewNode root = host.render(new JSONObject(TEMPLATE));
        // Percentages resolve against the parent's width: 50% of 400 gives a width of 200, and 10%
        // of 400 gives a left margin of 40. -2 stays WRAP_CONTENT, and a plain 8 is taken as is.
        root.getView().layout(0, 0, 400, 200);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) title(root).getLayoutParams();
        assertEquals(200, params.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, params.height);
        assertEquals(40, params.leftMargin);
        assertEquals(8, params.topMargin);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getView().getLayoutParams().width);
    }

    @Test
    public void bindingHubUpdatesOnDispatch() throws Exception {
        // The flag is static, so it is reset in finally for the other tests.
        BindingHub.enabled = true;
        try {
            TextView title = title(host.render(new JSONObject(TEMPLATE)));
            host.dispatchJson(new JSONObject("{offer:{title:'First'}}"));
            // With BindingHub on, updates wait for the main looper.
            assertEquals("Lormetix", title.getText().toString());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("First", title.getText().toString());
            // Data without offer.title leaves the last bound text in place.
            host.dispatchJson(new JSONObject("{other:1}"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("First", title.getText().toString());
        } finally {
            BindingHub.enabled = false;
        }
    }

    @Test
    public void autoSizeAttributeTurnsAutoSizeOffAndOn() throws Exception {
        TextView off = (TextView) host.render(new JSONObject("{name:'t', type:'text', attributes:{'70':0}}")).getView();
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_NONE, off.getAutoSizeTextType());
        TextView on = (TextView) host.render(new JSONObject("{name:'t', type:'text', attributes:{'70':1}}")).getView();
        assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, on.getAutoSizeTextType());
    }

    @Test
    public void arrayBindingWaitsThroughAMissingValueForAnArray() throws Exception {
        BindingHub hub = new BindingHub();
        JsonArrayListener items = new JsonArrayListener("offer.items", null);
        hub.bindJsonArray(null, new Expression("offer.items"), items);
        // An object without items leaves the array unset rather than failing. A later dispatch
        // that carries the array binds it.
        hub.dispatch(new JSONObject("{offer:{}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(items.array);
        hub.dispatch(new JSONObject("{offer:{items:[1,2]}}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, items.array.length());
    }

    /**
     * Builds points from consecutive x, y pairs.
     */
    static List<PointF> path(float... xy) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) points.add(new PointF(xy[i], xy[i + 1]));
        return points;
    }

    @Test
    public void gestureSimilarityOfEqualReversedAndDifferentPaths() {
        List<PointF> line = path(0, 0, 30, 0, 60, 0, 100, 0);
        // The same bent shape, sampled at other points.
        assertEquals(1f, PathSimilarity.similarity(path(0, 0, 90, 0, 90, 10, 90, 15, 90, 20),
                path(0, 0, 110 / 3f, 0, 220 / 3f, 0, 90, 20)), 1e-3);
        // Direction counts: the same line run backwards scores -1, and a perpendicular one scores
        // 0.
        assertEquals(-1f, PathSimilarity.similarity(path(100, 0, 50, 0, 0, 0), line), 1e-3);
        assertEquals(1f, PathSimilarity.symmetricSimilarity(path(100, 0, 50, 0, 0, 0), line, true), 1e-3);
        assertEquals(0f, PathSimilarity.similarity(path(0, 0, 0, 50, 0, 100), line), 1e-3);
    }
}
