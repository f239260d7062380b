package com.lormetix.adn.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.lormetix.adn.SdkTestSupport;
import com.lormetix.adn.managers.localt.LocalTManager;
import com.lormetix.adn.mmp.AdjustIdProvider;
import com.lormetix.adn.mmp.AppsFlyerProvider;
import com.lormetix.adn.mmp.ProviderResult;
import com.lormetix.adn.request.AdRequest;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest extends SdkTestSupport {

    @Test
    public void idsAreFetchedAndSentInRequests() throws Exception {
        // Cleared first, so waitFor succeeds only once fetch has produced an id.
        AppSetIdProvider.appSetId = "";
        AppSetIdProvider.fetch(RuntimeEnvironment.getApplication());
        SdkTestSupport.waitFor(() -> !AppSetIdProvider.getAppSetId().isEmpty());
        String id = AppSetIdProvider.getAppSetId();
        assertFalse(id.isEmpty());
        // Requests send the fetched id as app_set_id.
        assertEquals(id, AdRequest.buildUserInfo().getString("app_set_id"));

        // Neither attribution SDK is in this app: code 1, and nothing is sent.
        assertEquals(Integer.valueOf(1), new AppsFlyerProvider().fetchId().second);
        assertEquals(Integer.valueOf(1), new AdjustIdProvider().fetchId().second);
        LocalTManager.getInstance().refresh();
        assertNull(LocalTManager.getInstance().getLocalT());
        // With no local_t value, the device info leaves the key out.
        assertFalse(AdRequest.buildDeviceInfo(new AdRequest.RequestOptions()).has("local_t"));
        // A null entry in the list does not stop the request from being built, and the first
        // unique_info entry carries the provider's id.
        JSONObject unique = AdRequest.createUniqueInfoRequest(Arrays.asList(new ProviderResult(1, "af-uid"), null)).toJsonObject();
        assertEquals("af-uid", unique.getJSONObject("device_info").getJSONArray("unique_info").getJSONObject(0).getString("unique_id"));
    }

    @Test
    public void debuggableIsTheDebuggableFlag() {
        Application app = RuntimeEnvironment.getApplication();
        // The shared application's flags are saved here and restored in finally, so other tests
        // see them unchanged.
        int flags = app.getApplicationInfo().flags;
        try {
            app.getApplicationInfo().flags = ApplicationInfo.FLAG_DEBUGGABLE;
            assertTrue(AppInfo.isDebuggable(app));
            // FLAG_SYSTEM alone lacks the debuggable bit, so the result is false.
            app.getApplicationInfo().flags = ApplicationInfo.FLAG_SYSTEM;
            assertFalse(AppInfo.isDebuggable(app));
        } finally {
            app.getApplicationInfo().flags = flags;
        }
    }
}
