/*
 * Sends an ad request for one placement to the backend and turns the reply into ad pairs for a
 * listener. requestAds runs its gates in order: request statistics, then the privacy block, then
 * an empty placement id, then the in-flight flag. It then POSTs the AdRequest JSON and handles the
 * reply in the HTTP callback. There each campaign becomes an AdItem that is stored, converted and
 * passed through AdFilter. The requestInFlight flag is the state shared between the call and its
 * callbacks.
 */
package com.lormetix.adn.request;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.lormetix.adn.ads.AdConfig;
import com.lormetix.adn.ads.LormeTixAd;
import com.lormetix.adn.ads.LormeTixAdFormat;
import com.lormetix.adn.core.AppContextHolder;
import com.lormetix.adn.json.JsonBuilder;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.event.FailureEventBuilder;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.http.TimedResponse;
import com.lormetix.adn.httpclient.HttpCallback;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.exo.BandwidthMonitor;
import com.lormetix.adn.exo.SafePlayers;
import com.lormetix.adn.imaging.BandwidthCalc;
import com.lormetix.adn.instance.LoadedAdInstance;
import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;
import com.lormetix.adn.prefs.MarketingInstallReporter;
import com.lormetix.adn.privacy.PrivacyConfigManager;
import com.lormetix.adn.reporting.ErrorReporter;
import com.lormetix.adn.report.RetryManager;
import com.lormetix.adn.source.AdSourceType;
import com.lormetix.adn.store.AdStore;
import com.lormetix.adn.task.queue.Priority;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.event.EventSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRequester {

    public final String placementId;
    /**
     * Set by the compareAndSet in requestAds and cleared at the start of onResponse and onFailure.
     * While it is set, further calls on this instance return without calling the listener at all.
     */
    public final AtomicBoolean requestInFlight = new AtomicBoolean(false);

    public static AdRequester of(String placementId) {
        return new AdRequester(placementId);
    }

    public AdRequester(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Fetches ads from the backend and delivers them, or an error, to the listener.
     */
    public void requestAds(final AdConfig adConfig, final LormeTixAdFormat lormeTixAdFormat, final AdRequestListener listener) {
        // Every listener call in this method and in its HTTP callbacks goes through this proxy,
        // never straight to the listener.
        final WeakCallbackProxy proxy = new WeakCallbackProxy(listener);
        // Carries the placement and format into every event and error report of this one request;
        // the ad id is added only on success.
        EventSubject eventFactory = new EventSubject();
        eventFactory.setPlacementId(placementId);
        eventFactory.setFormat(lormeTixAdFormat.type);
        EventLogger.record(6000000, eventFactory);
        // The first gate runs before the flag is touched, so a refusal here (error from code -1)
        // sends nothing and leaves any running request alone.
        if (!RequestStatistics.getInstance().shouldRequest(eventFactory)) {
            proxy.onError(AdError.fromCode(-1));
            return;
        }

        // Check if ads are allowed to request
        AdInternalError ageGateBlockingError = PrivacyConfigManager.getInstance().getBlockingError();
        if (ageGateBlockingError != null) {
            // The blocking error is handed to the listener as it is, and the recorded subcode is
            // 1.
            proxy.onError(ageGateBlockingError);
            EventLogger.recordWithCode(6000001, eventFactory, 1);
            ErrorReporter.report(ageGateBlockingError.toString(), eventFactory);
            return;
        }

        // Check the placement id, then whether a request is already in flight
        if (TextUtils.isEmpty(placementId)) {
            AdInternalError error = AdError.fromCode(4004);
            proxy.onError(error);
            EventLogger.recordWithCode(6000001, eventFactory, 0);
            ErrorReporter.report(error.toString(), eventFactory);
            return;
        }
        // Only the caller that flips false to true goes on. A caller that loses logs subcode 2 and
        // returns, and its listener gets neither onError nor onAds.
        if (!requestInFlight.compareAndSet(false, true)) {
            EventLogger.recordWithCode(6000001, eventFactory, 2);
            ErrorReporter.report("Requesting", eventFactory);
            return;
        }

        // Build request and send
        AdRequest adRequest = AdRequest.create(adConfig, lormeTixAdFormat, placementId);
        // The body is the AdRequest JSON encoded with the platform default charset. It goes to the
        // URL from ConfigCacheWriter, queued at High priority.
        HttpRequest request = new HttpRequest(ConfigCacheWriter.getUrl(), Request.HttpMethod.POST, adRequest.toJsonObject().toString().getBytes());
        // Elapsed realtime is monotonic, so wall-clock changes don't skew the duration. Example:
        // sent at 10,000 ms and answered at 10,350 ms records 350.
        final long requestTime = SystemClock.elapsedRealtime();
        HttpClient.getInstance().execute(request, Priority.High, new HttpCallback() {
            @Override
            public void onResponse(Request request, Response response) {
                long responseTime = SystemClock.elapsedRealtime();
                // The flag is cleared before any listener call, so a listener that starts a new
                // request from inside its callback is not refused as in flight.
                requestInFlight.set(false);

                int statusCode = response.getStatusCode();
                // Only status 200 is parsed. Any other status gives error 3000 with the status as
                // its message, for example "404".
                if (statusCode == 200) {
                    // Parse response and process ads
                    try {
                        FailureEventBuilder successEvent = new FailureEventBuilder().setDuration(responseTime - requestTime);
                        EventLogger.record(6000004, eventFactory, successEvent);
                        JSONObject jsonObject = new JSONObject(response.getText());
                        // optInt gives 0 when "ret" is missing, so a body without it counts as
                        // success. A non-zero value becomes error code 1 with that value as its
                        // text.
                        int ret = jsonObject.optInt("ret");
                        if (ret != 0) {
                            AdInternalError error = AdError.fromCodeAndMessage(1, String.valueOf(ret));
                            proxy.onError(error);
                            EventLogger.record(6000006, eventFactory, 1, ret, null);
                            ErrorReporter.report(error.toString(), eventFactory);
                            return;
                        }

                        // Process successful response with campaign data
                        JSONArray campaignInfo = jsonObject.optJSONArray("campaign_info");
                        // A missing or empty campaign list gives code 1 with a null message and
                        // subcode 2, the same as a fully filtered list further down.
                        if (campaignInfo == null || campaignInfo.length() == 0) {
                            AdInternalError error = AdError.fromCodeAndMessage(1, null);
                            proxy.onError(error);
                            EventLogger.record(6000006, eventFactory, 2, 0, null);
                            ErrorReporter.report(error.toString(), eventFactory);
                            return;
                        }

                        // Parse experiment config and store campaign data
                        String eiString = jsonObject.optString("exp_info");
                        // The format config is updated before any AdItem is built, and the same
                        // eiJson, even if null, goes into each item.
                        JSONObject eiJson = new JsonBuilder(eiString).parse();
                        if (eiJson != null) {
                            ConfigReader.setFormatConfig(eiJson, lormeTixAdFormat);
                        }
                        List<Pair<LormeTixAd, LoadedAdInstance>> adPairs = new ArrayList<>();
                        String appId = AppContextHolder.getInstance().getAppInfo().getAppId();
                        AdSourceType adSourceType = AdSourceType.fromFormat(lormeTixAdFormat);
                        for (int i = 0; i < campaignInfo.length(); i++) {
                            // An entry that is not an object throws here, which ends the whole
                            // batch in the 3001 handler. Items stored by earlier iterations stay
                            // in AdStore.
                            JSONObject campaignJson = campaignInfo.getJSONObject(i);
                            AdItem adItem = new AdItem(appId, placementId, "", "", adSourceType, campaignJson, eiJson);
                            adItem.setConfig(adConfig);

                            // Calculate and apply bandwidth metrics of this response
                            long durationMillis = response instanceof TimedResponse ? ((TimedResponse) response).getDurationMillis() : 0;
                            double rate = response instanceof TimedResponse ? ((TimedResponse) response).getRate() : 0;
                            adItem.setBandwidth(BandwidthCalc.calculate(durationMillis, rate));
                            BandwidthCalc.apply(adItem);
                            // A video the server asks to precache goes into the media cache now.
                            JSONObject videoInfo = adItem.getVideoInfo();
                            // All three conditions must hold before the video URL, size and
                            // bitrate are reported with a BandwidthMonitor tied to this item.
                            if (adItem.isPrecached() && adItem.isVideo() && videoInfo != null) {
                                int bitrate = videoInfo.optInt("bitrate");
                                SafePlayers.reportLoad(adItem.getVideoUrl(), videoInfo.optLong("size"), bitrate, new BandwidthMonitor(bitrate, adItem));
                            }
                            // The item is stored before conversion. The pair holds the converted
                            // ad first and the AdItem second, and adItem.ad links back to that
                            // converted ad.
                            AdStore.getInstance().store(adItem);
                            Pair<LormeTixAd, LoadedAdInstance> pair = Pair.create(AdConverter.convert(adItem), adItem);
                            adPairs.add(pair);
                            adItem.ad = pair.first;
                        }

                        // Drop ads that are answered by an install report instead
                        List<Pair<LormeTixAd, LoadedAdInstance>> filteredAds = AdFilter.filterAds(adPairs, placementId, lormeTixAdFormat, eventFactory);

                        // Handle empty filtered list
                        if (filteredAds.isEmpty()) {
                            // Every campaign being dropped as install reports is reported exactly
                            // like an empty campaign list.
                            AdInternalError error = AdError.fromCodeAndMessage(1, null);
                            proxy.onError(error);
                            EventLogger.record(6000006, eventFactory, 2, 0, null);
                            ErrorReporter.report(error.toString(), eventFactory);
                        } else {
                            // Notify success callback
                            proxy.onAds(filteredAds);

                            // Record the first ad's id on the event
                            eventFactory.setAdId(filteredAds.get(0).second.getAdId());
                            EventLogger.record(6000007, eventFactory);
                        }
                    } catch (Exception e) {
                        // This also catches exceptions thrown by the listener's onAds, since that
                        // call is inside the try, so a listener can receive onError after onAds.
                        AdInternalError error = AdError.fromCodeAndMessage(3001, e.getMessage());
                        proxy.onError(error);
                        EventBuilder parseFailedEvent = new EventBuilder();
                        parseFailedEvent.put("error_msg", e.getMessage());
                        EventLogger.recordError(6000005, eventFactory, 0, parseFailedEvent);
                        ErrorReporter.report(error.toString(), eventFactory);
                    }
                    // Runs after every 200 reply, whether parsing succeeded or not, but not after
                    // other statuses or transport failures.
                    RetryManager.getInstance().retryFailedRecords();
                } else {
                    AdInternalError error = AdError.fromCodeAndMessage(3000, String.valueOf(statusCode));
                    proxy.onError(error);
                    EventLogger.record(6000003, eventFactory, 1, statusCode, null);
                    ErrorReporter.report(error.toString(), eventFactory);
                }
            }

            @Override
            public void onFailure(Request request, int responseCode, Exception e) {
                requestInFlight.set(false);

                // A transport failure passes the exception's message and the response code into
                // the event and the error report.
                AdInternalError error = AdError.fromException(e);
                proxy.onError(error);
                FailureEventBuilder requestFailedEvent = new FailureEventBuilder().setErrorMessage(e.getMessage());
                EventLogger.record(6000003, eventFactory, 2, responseCode, requestFailedEvent);
                ErrorReporter.report(error.toString() + "/" + e.getMessage(), eventFactory);
            }
        });
        EventLogger.record(6000002, eventFactory);

        // Only requests that got past every gate reach this point; each early return above skips
        // the flush.
        flushReports();
    }

    public final void flushReports() {
        // Whether anything is sent is decided by flushIfDue in MarketingInstallReporter.
        MarketingInstallReporter.getInstance().flushIfDue();
    }
}
