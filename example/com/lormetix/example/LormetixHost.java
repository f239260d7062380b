package com.lormetix.example;

import android.app.Application;
import android.util.Pair;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.request.AdInternalError;
import com.lormetix.adn.request.AdRequestListener;
import com.lormetix.adn.request.AdRequester;
import com.lormetix.stub.AdServer;

import java.lang.ref.Reference;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.RuntimeEnvironment;

// The host app's part shared by the lormetix examples: the ad server stand-in on loopback, a device on Wi-Fi, the SDK
// started with its one init call, and ads requested with a listener that prints what came back.
final class LormetixHost {
    final AdServer server;
    /**
     * This is Robolectric's Application for the running test, shared by the server, the SDK and
     * the examples.
     */
    final Application app = RuntimeEnvironment.getApplication();

    LormetixHost() throws Exception {
        server = AdServer.start();
        // The device is put on Wi-Fi before the SDK starts, so its first requests see that
        // network.
        SdkTestSupport.onWifi(app);
    }

    // Starts the SDK with its one init call and waits until it has loaded the remote config from the stand-in.
    void startSdk() throws Exception {
        AppContextHolder.init(app, new AppContextHolder.Settings("lx-demo-app", server.url("/config"), false));
        // The URL stays empty until the remote config has been loaded.
        SdkTestSupport.waitFor(() -> !ConfigCacheWriter.getUrl().isEmpty());
    }

    // Requests ads for the placement, prints what the listener got and returns the first ad (null after an error).
    static AdItem load(String placementId, LormeTixAdFormat format) throws Exception {
        // This holds the error or the first loaded instance. It stays null until an answer comes,
        // which ends the wait.
        AtomicReference<Object> result = new AtomicReference<>();
        AdRequestListener listener = new AdRequestListener() {
            @Override
            public void onError(AdInternalError error) {
                System.out.println(placementId + ": onError " + error.toLormeTixAdError());
                result.set(error);
            }

            @Override
            public void onAds(List<Pair<LormeTixAd, LoadedAdInstance>> ads) {
                StringBuilder ids = new StringBuilder();
                for (Pair<LormeTixAd, LoadedAdInstance> ad : ads) ids.append(' ').append(ad.first.getAdId());
                System.out.println(placementId + ": onAds " + ads.size() + " ad(s):" + ids);
                // An empty list makes get(0) throw inside the callback, so the result is never
                // set.
                result.set(ads.get(0).second);
            }
        };
        AdRequester.of(placementId).requestAds(new AdConfig(), format, listener);
        SdkTestSupport.waitFor(() -> result.get() != null);
        // The SDK holds the listener only weakly, so the host keeps it, as an app does, until the answer has come.
        Reference.reachabilityFence(listener);
        // The result is also null when the first instance is not an AdItem.
        return result.get() instanceof AdItem ? (AdItem) result.get() : null;
    }
}
