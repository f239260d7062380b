package com.lormetix.adn.managers.localt;

import android.util.Pair;

import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.mmp.AdjustIdProvider;
import com.lormetix.adn.mmp.AppsFlyerProvider;
import com.lormetix.adn.mmp.ProviderResult;
import com.lormetix.adn.request.AdRequest;
import com.lormetix.adn.transport.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribution ids of the app's measurement SDKs (AppsFlyer, Adjust). {@link #refresh} reads
 * them, keeps the ones read for the {@code local_t} of each request's device info, and reports them
 * to the ad server in a unique-info request.
 */
public class LocalTManager {
    /**
     * Reads and sends on the calling thread; the caller keeps refresh off the main thread.
     */
    public static final LocalTManager INSTANCE = new LocalTManager();

    public final MMPProvider[] providers = {new AppsFlyerProvider(), new AdjustIdProvider()};
    public volatile String localT;

    public static LocalTManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads every provider (blocking, off the main thread). Only when one gave an id are the
     * results sent to the report URL.
     */
    public void refresh() {
        List<ProviderResult> read = new ArrayList<>();
        JSONArray ids = new JSONArray();
        for (MMPProvider provider : providers) {
            Pair<String, Integer> id = provider.fetchId();
            // A provider that gave no id still yields a result with its error code (0 when it gave
            // none), so the report lists every provider.
            ProviderResult result = id.first != null ? provider.toResult(id.first)
                    : ProviderResult.create(provider.getProviderId(), id.second == null ? 0 : id.second);
            read.add(result);
            // Only results whose isValid holds go into local_t; the report below carries all of
            // them, failed ones too.
            if (result.isValid()) {
                try {
                    ids.put(new JSONObject().put("unique_type", result.code).put("unique_id", result.value));
                } catch (JSONException ignored) {
                }
            }
        }
        // No id gives null rather than "[]", and a later refresh with no ids clears an earlier
        // value.
        localT = ids.length() > 0 ? ids.toString() : null;
        if (localT != null) {
            byte[] body = AdRequest.createUniqueInfoRequest(read).toJsonObject().toString().getBytes();
            HttpClient.getInstance().send(new HttpRequest(ConfigCacheWriter.getReportUrl(), Request.HttpMethod.POST, body));
        }
    }

    /**
     * The ids read, as a JSON array of {unique_type, unique_id}; null before any was read.
     */
    public String getLocalT() {
        return localT;
    }
}
