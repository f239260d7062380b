package com.lormetix.adn.upload;

import android.text.TextUtils;
import android.util.Log;

import com.lormetix.adn.core.AppEnv;
import com.lormetix.adn.core.MainThread;
import com.lormetix.adn.core.ServerConfig;
import com.lormetix.adn.network.NetworkSession;
import com.lormetix.adn.connectivity.NetworkType;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.stats.ReportEvent;
import com.lormetix.adn.report.Reporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one log payload to the server with a synchronous POST.
 *
 * <h3>Logic</h3>
 * 1. Only sent on WiFi, 4G or 5G;
 * 2. Connection and read timeouts are 2 seconds for urgent payloads, 4 seconds otherwise;
 * 3. The caller waits for the result;
 * 4. Failures return false and are reported to the server with an error code.
 */
public class UploadTask implements Uploader, Callable<Boolean> {

    /**
     * Set by send before the task runs; call reads the timeouts and body from it, so one instance
     * carries one payload at a time.
     */
    public UploadPayload request;

    /**
     * Urgent payloads are sent on the MainThread handler, others on the caller thread; the caller waits either way.
     * On success the payload file is deleted.
     */
    @Override
    public boolean send(UploadPayload payload) {
        // No upload URL means nothing can be sent; this is reported as code -1 before any other
        // check.
        if (TextUtils.isEmpty(AppEnv.getUrl())) {
            reportError(-1, null);
            return false;
        }

        // Empty or all-zero bodies are rejected before the network check, so they are reported
        // even when offline.
        if (isPayloadEmpty(payload)) return false;

        NetworkType type = NetworkSession.getInstance().getNetworkInfo().getType();
        // Any other network type returns false without reporting an error.
        if (type != NetworkType.WIFI && type != NetworkType.NET_4G && type != NetworkType.NET_5G) return false;

        request = payload;

        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(this);
        if (payload.urgent) {
            // Posted at the front of the main queue so the urgent payload runs ahead of pending
            // messages; get below blocks until it has run, so calling send from the main thread
            // would wait forever.
            MainThread.getHandler().postAtFrontOfQueue(futureTask);
        } else {
            // Runs synchronously on the caller thread; get below returns at once.
            futureTask.run();
        }

        Boolean result = null;

        try {
            result = futureTask.get();

            if (result != null && result) {
                // The file is deleted only after a confirmed success, so a failed payload stays on
                // disk and can be retried.
                if (payload.file != null) payload.file.delete();
                return true;
            }
        } catch (InterruptedException e) {
            reportError(-998, Log.getStackTraceString(e));
        } catch (ExecutionException e) {
            Throwable throwable = e.getCause();
            // Timeouts report code -4 with just the exception message; any other failure inside
            // call reports -999 with the full stack trace.
            reportError(throwable instanceof SocketTimeoutException ? -4 : -999, throwable instanceof SocketTimeoutException ? throwable.getMessage() : Log.getStackTraceString(throwable));
        } catch (Throwable throwable) {
            reportError(-1000, Log.getStackTraceString(throwable));
        }
        return false;
    }

    public final boolean isPayloadEmpty(UploadPayload payload) {
        byte[] bytes = payload.body;
        if (bytes == null || bytes.length == 0) return true;

        int index = 0;
        while (index < bytes.length) {
            if (bytes[index] != 0) break;
            index++;
        }

        // Reached only when every byte is zero, for example a body of three zero bytes.
        if (index == bytes.length) {
            // An all-zero body is reported as an error.
            reportError(payload.source == null ? -3 : -2, null);
            return true;
        }

        return false;
    }

    /**
     * Performs the POST and parses the result code from the JSON response.
     */
    @Override
    public Boolean call() throws IOException, JSONException {
        HttpURLConnection urlConnection = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        try {
            ServerConfig config = AppEnv.getConfig();
            // An empty server config counts as success, so send deletes the payload file without
            // uploading it.
            if (config.isEmpty()) return true;

            urlConnection = (HttpURLConnection) new URL(AppEnv.getUrl()).openConnection();
            // Urgent payloads get 2000 ms for connect and for read, others 4000 ms.
            urlConnection.setConnectTimeout(request.urgent ? 2000 : 4000);
            urlConnection.setReadTimeout(request.urgent ? 2000 : 4000);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            ServerConfig.PayloadFormat format = config.getFormat();
            urlConnection.setRequestProperty("Content-Type", format.getContentType());

            writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), StandardCharsets.UTF_8));
            // The format decides how the raw bytes become text; the writer then encodes that text
            // as UTF-8.
            writer.write(format.encode(request.body));
            writer.flush();

            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200, redirects included, is reported with the status as the
            // error code.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                reportError(statusCode, null);
                return false;
            }

            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped; the JSON parser does not need them.
                builder.append(line);
            }

            String response = builder.toString();
            JSONObject json = new JSONObject(response);
            int result = format.parseResult(json);
            if (result != 0) {
                reportError(result, json.optString("msg"));
            }
            // A result of 0 means success; any other value is reported with the optional msg
            // field.
            return result == 0;
        } finally {
            // Each close is guarded separately so one failure cannot skip the rest or hide the
            // original exception.
            try {
                if (writer != null) writer.close();
            } catch (Throwable throwable) {
            }

            try {
                if (reader != null) reader.close();
            } catch (Throwable throwable) {
            }

            try {
                if (urlConnection != null) urlConnection.disconnect();
            } catch (Throwable throwable) {
            }
        }
    }

    public final void reportError(int code, String msg) {
        // Every error event carries the current session id from the config.
        ReportEvent event = new ReportEvent(AppEnv.getConfig().getSettings().getSessionId());
        event.setCode(code);
        if (!TextUtils.isEmpty(msg)) {
            EventBuilder builder = new EventBuilder();
            builder.put("msg", msg);
            event.addParams(builder);
        }
        Reporter.report(event);
    }
}
