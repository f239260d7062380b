package com.lormetix.example;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.bridge.DynamicViewHost;
import com.lormetix.adn.engine.LayoutParent;
import com.lormetix.adn.interaction.TouchPoint;
import com.lormetix.adn.node.NodeListenerBase;
import com.lormetix.adn.node.ViewNode;
import com.lormetix.adn.scripting.AbstractScriptEngine;
import com.lormetix.adn.scripting.ScriptEngine;
import com.lormetix.adn.tracking.OpenUrlBridge;
import com.lormetix.adn.tracking.WebScriptRepository;
import com.lormetix.adn.web.JsBridge;
import com.lormetix.stub.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The host app's part for the lormetix SDK's dynamic view templates and scripts: it starts the ad server stand-in
// and the SDK, renders the template of a banner ad, pushes data into it and touches it; then reads back the adapter
// scripts the SDK fetched, and runs one in the script engine ScriptEngine.obtain() hands out, with the open-URL bridge.
@RunWith(RobolectricTestRunner.class)
public class TemplatesAndScriptsExample {

    @Test
    public void run() throws Exception {
        LormetixHost lormetix = new LormetixHost();
        AdServer server = lormetix.server;
        lormetix.startSdk();

        // L14: the banner ad's template, rendered at 360 x 120 px.
        AdItem ad = LormetixHost.load("lx_banner", LormeTixAdFormat.BANNER);
        // The campaign supplies the template, its template_data and the landing_url used below.
        JSONObject campaign = ad.campaign;
        DynamicViewHost host = new DynamicViewHost(lormetix.app);
        host.setListener(new NodeListenerBase() {
            // Only touches are printed; show and hide are ignored.
            public void onShow(ViewNode node, TouchPoint click) {}
            public boolean onTouch(ViewNode node, TouchPoint click) {
                System.out.println("listener heard a touch on " + node.nodeName + " at (" + click.x + ", " + click.y + ") action " + click.action);
                return true;
            }
            public void onHide(ViewNode node, TouchPoint click) {}
        });
        ViewNode root = host.render(campaign.getJSONObject("template"));
        // Layout comes before describe so the frames it prints are real sizes, not zeros.
        layout(root, 360, 120);
        System.out.println("rendered template of " + ad.getAdId() + ": " + describe(root));
        host.dispatchJson(campaign.getJSONObject("template_data"));
        System.out.println("after template_data " + campaign.getJSONObject("template_data") + ": " + describe(root));

        // This assumes the root is a LayoutParent with at least two children; the second one is
        // the one touched.
        View cta = ((LayoutParent) root).children.get(1).getView();
        cta.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 10, 0));
        System.out.println("touches the host recorded: " + host.touches.size());

        // L15: the adapter scripts the config load had the SDK fetch.
        WebScriptRepository repository = WebScriptRepository.getInstance();
        // Both scripts must be cached before they are read; the cached names carry the version
        // suffixes _3 and _2.
        SdkTestSupport.waitFor(() -> repository.cacheStore.contains("lormetix-adapter_3.js") && repository.cacheStore.contains("lormetix-mraid_2.js"));
        System.out.println("stand-in served /scripts/lormetix-adapter_3.js " + server.received("/scripts/lormetix-adapter_3.js").size()
                + "x, /scripts/lormetix-mraid_2.js " + server.received("/scripts/lormetix-mraid_2.js").size() + "x");
        // The script is read by its base name, without the version suffix.
        String adapter = repository.readText("lormetix-adapter");
        System.out.println("read back lormetix-adapter: " + adapter.split("\n")[0]);
        System.out.println("script for a page's exitapi.js: " + repository.getScriptName("https://cdn.example.test/js/exitapi.js"));

        // The first obtain() starts the engine's native library load; once it has loaded, obtain() hands out an engine.
        System.out.println("ScriptEngine.obtain(): " + ScriptEngine.obtain() + " (engine " + AbstractScriptEngine.current().getClass().getSimpleName() + ")");
        SdkTestSupport.waitFor(() -> AbstractScriptEngine.current().isLoaded());
        ScriptEngine engine = ScriptEngine.obtain();
        System.out.println("after the load, ScriptEngine.obtain(): " + engine.getClass().getSimpleName());
        CountDownLatch opened = new CountDownLatch(1);
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("open-URL bridge asked the web client to open " + url);
                opened.countDown();
                return true;
            }
        };
        JsBridge bridge = repository.createBridge(client, new WebView(lormetix.app));
        // window is made the global object, so the adapter's window['lormetix-adapter'] export is
        // reachable from the global scope.
        engine.evaluate("var window = this;");
        // The bridge object is injected before the bridge script and the adapter run, since both
        // call it by this name.
        engine.inject(bridge.getBridgeName(), OpenUrlBridge.class, bridge);
        engine.evaluate(repository.getBridgeScript());
        engine.evaluate(adapter);
        Object result = engine.evaluate("var a = window['lormetix-adapter']; a.name + ' v' + a.version + ' open -> ' + a.open('"
                + campaign.getString("landing_url") + "')");
        System.out.println("script result: " + result);
        // The await result is not checked, so the test goes on after 5 s whether or not the URL
        // was opened.
        opened.await(5, TimeUnit.SECONDS);
        // After release the engine reports it is no longer ready.
        engine.release();
        System.out.println("engine released, ready: " + engine.isReady());
        server.stop();
    }

    // Measures and lays out the root twice: the children's sizes resolve against the root's size, known after the first.
    private static void layout(ViewNode root, int width, int height) {
        for (int pass = 0; pass < 2; pass++) {
            // requestLayout on each pass keeps the second measure from being skipped as unchanged.
            root.getView().requestLayout();
            root.getView().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.getView().layout(0, 0, width, height);
        }
    }

    /**
     * Every child must be a TextView with MarginLayoutParams, or the casts throw. Colors print as
     * ARGB hex (opaque black is ff000000), sizes in px.
     */
    private static String describe(ViewNode root) {
        List<String> nodes = new ArrayList<>();
        for (ViewNode child : ((LayoutParent) root).children) {
            TextView text = (TextView) child.getView();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
            nodes.add(child.nodeName + "{text='" + text.getText() + "' size=" + text.getTextSize() + "px color=#"
                    + Integer.toHexString(text.getCurrentTextColor()) + " width=" + params.width + " margins=" + params.leftMargin
                    + "," + params.topMargin + " frame=" + text.getLeft() + "," + text.getTop() + "," + text.getWidth() + "x" + text.getHeight() + "}");
        }
        return String.join(" ", nodes);
    }
}
