package com.lormetix.adn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.stub.AdServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The base of the tests that run the SDK against the ad server stand-in. Before each test the
 * stand-in starts and the SDK has this test's application as its context, is on Wi-Fi and has the
 * stand-in's config loaded. After each test the stand-in stops.
 */
public abstract class SdkTestSupport {
    protected AdServer server;

    @Before
    public void startStandIn() throws Exception {
        server = AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi is set before init and the config load, so anything they read of the network
        // already sees it.
        onWifi(app);
        AppContextHolder.init(app, new AppContextHolder.Settings("test-app", null, false));
        ConfigManager.getInstance().load(server.config(), true);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /**
     * Puts the device's active network on Wi-Fi.
     */
    public static void onWifi(Application app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The capabilities attach to the network active now; a network made active later would not
        // carry them.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
    }

    /**
     * Waits up to 10 s, running what was posted to the main looper meanwhile.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // On timeout this returns without failing, so the caller's assertions report the miss. A
        // condition that is already true costs no wait.
        while (!condition.call() && System.currentTimeMillis() < end) {
            // Each round runs the pending main-looper tasks, then sleeps 20 ms so background
            // threads can post more.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
