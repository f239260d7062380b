package com.lormetix.example;

import android.app.Application;
import android.graphics.PointF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.binding.BindingHub;
import com.lormetix.adn.bridge.DynamicViewHost;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.engine.LayoutParent;
import com.lormetix.adn.gesture.PathSimilarity;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.interaction.ClickType;
import com.lormetix.adn.node.NodeListenerBase;
import com.lormetix.adn.node.ViewNode;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;
import com.lormetix.adn.scripting.AbstractScriptEngine;
import com.lormetix.adn.scripting.ScriptEngine;
import com.lormetix.adn.tracking.OpenUrlBridge;
import com.lormetix.adn.tracking.WebScriptRepository;
import com.lormetix.adn.web.JsBridge;
import com.lormetix.stub.AdServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

// The host app's part for the lormetix SDK's dynamic view templates and scripts: it starts the ad server stand-in
// and the SDK, renders the template of a banner ad, pushes data into it, touches it, compares two gestures; then
// reads back the adapter scripts the SDK fetched, and runs one in a script engine with the open-URL bridge.
@RunWith(RobolectricTestRunner.class)
public class TemplatesAndScriptsExample {

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app, new AppContextHolder.Settings("lx-demo-app", server.url("/config"), false));
        waitFor(() -> !ConfigCacheWriter.getUrl().isEmpty());

        // L14: the banner ad's template, rendered at 360 x 120 px.
        AdItem ad = loadBanner();
        JSONObject campaign = ad.campaign;
        DynamicViewHost host = new DynamicViewHost(app);
        host.setListener(new NodeListenerBase() {
            public void onShow(ViewNode node, ClickType click) {}
            public boolean onTouch(ViewNode node, ClickType click) {
                System.out.println("listener heard a touch on " + node.nodeName + " at (" + click.x + ", " + click.y + ") action " + click.action);
                return true;
            }
            public void onHide(ViewNode node, ClickType click) {}
        });
        ViewNode root = host.render(campaign.getJSONObject("template"));
        layout(root, 360, 120);
        System.out.println("rendered template of " + ad.getAdId() + ": " + describe(root));
        host.dispatchJson(campaign.getJSONObject("template_data"));
        System.out.println("after template_data " + campaign.getJSONObject("template_data") + ": " + describe(root));

        BindingHub.enabled = true;
        DynamicViewHost bound = new DynamicViewHost(app);
        ViewNode boundRoot = bound.render(campaign.getJSONObject("template"));
        bound.dispatchJson(new JSONObject().put("title", "Flash deal").put("cta", "Buy now"));
        ShadowLooper.idleMainLooper();
        layout(boundRoot, 360, 120);
        System.out.println("binding hub on, after dispatch: " + describe(boundRoot));
        BindingHub.enabled = false;

        View cta = ((LayoutParent) root).children.get(1).getView();
        cta.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 10, 0));
        System.out.println("touches the host recorded: " + host.touches.size());

        List<PointF> swipe = path(0, 0, 40, 2, 80, 1, 120, 0);
        System.out.println("gesture similarity: swipe vs straight line " + PathSimilarity.similarity(swipe, path(0, 0, 60, 0, 120, 0))
                + ", vs reversed line (symmetric) " + PathSimilarity.symmetricSimilarity(path(120, 0, 60, 0, 0, 0), swipe, true)
                + ", vs vertical line " + PathSimilarity.similarity(path(0, 0, 0, 60, 0, 120), swipe));

        // L15: the adapter scripts the config load had the SDK fetch.
        WebScriptRepository repository = WebScriptRepository.getInstance();
        waitFor(() -> repository.cacheStore.contains("lormetix-adapter_3.js") && repository.cacheStore.contains("lormetix-mraid_2.js"));
        System.out.println("stand-in served /scripts/lormetix-adapter_3.js " + server.received("/scripts/lormetix-adapter_3.js").size()
                + "x, /scripts/lormetix-mraid_2.js " + server.received("/scripts/lormetix-mraid_2.js").size() + "x");
        String adapter = repository.readText("lormetix-adapter");
        System.out.println("read back lormetix-adapter: " + adapter.split("\n")[0]);
        System.out.println("script for a page's exitapi.js: " + repository.getScriptName("https://cdn.example.test/js/exitapi.js"));

        // The first obtain() starts the engine's native library load; once it has loaded, obtain() hands out an engine.
        System.out.println("ScriptEngine.obtain(): " + ScriptEngine.obtain() + " (engine " + AbstractScriptEngine.current().getClass().getSimpleName() + ")");
        waitFor(() -> AbstractScriptEngine.current().isLoaded());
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
        JsBridge bridge = repository.createBridge(client, new WebView(app));
        engine.evaluate("var window = this;");
        engine.inject(bridge.getBridgeName(), OpenUrlBridge.class, bridge);
        engine.evaluate(repository.getBridgeScript());
        engine.evaluate(adapter);
        Object result = engine.evaluate("var a = window['lormetix-adapter']; a.name + ' v' + a.version + ' open -> ' + a.open('"
                + campaign.getString("landing_url") + "')");
        System.out.println("script result: " + result);
        opened.await(5, TimeUnit.SECONDS);
        engine.release();
        System.out.println("engine released, ready: " + engine.isReady());
        server.stop();
    }

    private static AdItem loadBanner() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AdItem[] item = new AdItem[1];
        AdRequester.of("lx_banner").requestAds(new AdConfig(), LormeTixAdFormat.BANNER, new AdRequestListener() {
            @Override
            public void onError(AdInternalError error) {
                System.out.println("lx_banner: onError " + error.toLormeTixAdError());
                done.countDown();
            }

            @Override
            public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
                item[0] = (AdItem) ads.get(0).second;
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        return item[0];
    }

    // Measures and lays out the root twice: the children's sizes resolve against the root's size, known after the first.
    private static void layout(ViewNode root, int width, int height) {
        for (int pass = 0; pass < 2; pass++) {
            root.getView().requestLayout();
            root.getView().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.getView().layout(0, 0, width, height);
        }
    }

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

    private static List<PointF> path(float... xy) {
        List<PointF> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) points.add(new PointF(xy[i], xy[i + 1]));
        return points;
    }

    // Waits while the main looper runs what the SDK posted to it.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
