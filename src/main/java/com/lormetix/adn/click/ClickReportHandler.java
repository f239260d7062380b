/*
 * Reports an ad click to its click URL and fires the ad's extra tracking URLs. handle first
 * decides from the ad's click-check setting, the interception state and a global switch whether to
 * report at all. It then marks the context, rewrites the click id into the URL, logs the outcome
 * and sends. A config value chooses between a signed POST with a JSON body and an unsigned GET
 * with the id in the query. Failed sends go to RetryManager, and a success triggers a retry of
 * earlier failures.
 */
package com.lormetix.adn.click;

import com.lormetix.adn.callback.ActionCallback;
import com.lormetix.adn.config.ConfigManager;
import com.lormetix.adn.config.ConfigReader;
import com.lormetix.adn.reporting.ErrorReporter;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.report.RetryManager;
import com.lormetix.adn.logging.EventLogger;
import com.lormetix.adn.task.queue.Priority;
import com.lormetix.adn.tracker.ClickViewInfo;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.util.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

class ClickReportHandler implements ClickHandler {

    /**
     * Evaluated once when the class initialises and true only when the config value equals 1;
     * later config changes are not seen by this flag.
     */
    public static final boolean reportEnabled = ConfigReader.getInt("odcpcgis", 0, null, null) == 1;

    public ClickReportHandler() {}

    @Override
    public boolean handle(ClickContext cc, ActionCallback callback) {
        // With click checking on, an intercepted click returns true without reporting when the
        // switch is on, and a click that requires a report is refused with false when the switch
        // is off; every other case falls through to reporting.
        if (cc.adInfo.isClickCheckEnabled()) {
            if (cc.intercepted) {
                if (reportEnabled)
                    return true;
            } else if (cc.requireReport && !reportEnabled) {
                return false;
            }
        }

        cc.trackFlags |= 1;
        cc.clickUrl = getClickUrl(cc);
        ClickLogger.reportOutcome(null, 0, cc);
        sendClick(cc, cc.clickUrl);
        // Returns the interception state, not the send result, since sending completes
        // asynchronously.
        return cc.intercepted;
    }

    @Override
    public boolean canHandle(ClickContext cc) {
        return true;
    }

    private String getClickUrl(final ClickContext ctx) {
        return ctx.replaceClickId(ctx.clickUrl);
    }

    private void sendClick(final ClickContext ctx, String callbackUrl) {
        HttpClient commonClient = HttpClient.getInstance();
        Request httpRequest;
        final JSONObject callbackBody;
        // A config value of 0, which is also the default, selects POST with a JSON body; any other
        // value selects GET with the click id as a query parameter and no signing.
        if (0 == ConfigManager.getInstance().getIntOr("odccesc", "", 0)) {
            callbackBody = ClickViewInfo.toJson(ctx.clickInfo);
            try {
                callbackBody.put("component_id", ctx.componentId);
                callbackBody.put("sdk_click_id", ctx.clickIdTemplate);
            } catch (JSONException e) {
            }
            httpRequest = new HttpRequest(callbackUrl, Request.HttpMethod.POST, callbackBody.toString().getBytes());
        } else {
            callbackBody = null;
            callbackUrl = UrlUtils.appendQueryParameter(callbackUrl, "sdk_click_id", ctx.clickIdTemplate);
            httpRequest = new HttpRequest(callbackUrl, Request.HttpMethod.GET, null);
            httpRequest.setSignRequired(false);
        }

        EventLogger.logEvent(6000309, ctx.trackingInfo);
        httpRequest.setReportable(true);

        final String requestUrl = callbackUrl;
        commonClient.enqueue(httpRequest, Priority.High, new ResponseCallback() {
            @Override
            public void onError(Request request, int rspCode, Exception e) {
                String error = e == null ? "" : e.getMessage();
                reportFailure(rspCode, error);
                // On the GET path callbackBody is null, so the retry record then carries only the
                // URL with the id appended.
                RetryManager.getInstance().addFailedRecord(requestUrl, 2, ctx.trackingInfo, callbackBody);
            }

            @Override
            public void onSuccess(Request request, JSONObject sspRsp) {
                RetryManager.getInstance().retryFailedRecords();
            }

            @Override
            public void onFailure(Request request, int rspCode, JSONObject body) {
                reportFailure(rspCode, body.toString());
                if (1 == body.optInt("need_retry"))
                    RetryManager.getInstance().addFailedRecord(requestUrl, 2, ctx.trackingInfo, callbackBody);
            }

            public final void reportFailure(int code, String error) {
                EventLogger.logFailure(6000310, ctx.trackingInfo, code);
                ErrorReporter.report(error, ctx.trackingInfo);
            }
        });

        for (String url : ctx.adInfo.getClickTrackUrls()) {
            HttpRequest request = new HttpRequest(url, Request.HttpMethod.GET, null);
            request.setSignRequired(false);
            commonClient.send(request);
        }
    }
}
