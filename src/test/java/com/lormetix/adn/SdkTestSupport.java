package com.lormetix.adn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.request.RequestStatistics;
import com.lormetix.stub.AdServer;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The SDK with this test's application as its context, on Wi-Fi, and the stand-in's config loaded;
 * the request throttle starts anew (a script engine test may have disabled it).
 */
public final class SdkTestSupport {
    public static AdServer startWithConfig() throws Exception {
        AdServer server = AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        AppContextHolder.init(app, new AppContextHolder.Settings("test-app", null, false));
        ConfigManager.getInstance().load(server.config(), true);
        RequestStatistics.instance = null;
        return server;
    }

    /**
     * Waits up to 10 s, running what was posted to the main looper meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
