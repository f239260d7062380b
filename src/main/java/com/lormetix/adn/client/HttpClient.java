package com.lormetix.adn.client;

import android.util.Log;

import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.endpoint.ConfigCacheWriter;
import com.lormetix.adn.http.TimedResponse;
import com.lormetix.adn.httpclient.HttpCallback;
import com.lormetix.adn.prefs.ThreadPools;
import com.lormetix.adn.reporting.ErrorReporter;
import com.lormetix.adn.task.queue.Priority;
import com.lormetix.adn.transport.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SDK's HTTP client over HttpURLConnection. Every call queues the request and returns at once;
 * four threads send the queue, High priority first, then in the order queued. The callback runs
 * on the thread that sent the request.
 */
public class HttpClient {
    /**
     * The read timeout bounds each wait for data, not the whole read, so a slow but steady
     * response can take longer than 15 s.
     */
    public static final int CONNECT_TIMEOUT_MS = 10000;
    public static final int READ_TIMEOUT_MS = 15000;
    public static final String SIGN_HEADER = "X-Adn-Sign";
    public static final String TIME_HEADER = "X-Adn-Timestamp";

    public static final HttpClient INSTANCE = new HttpClient();

    public final ThreadPoolExecutor executor;
    /**
     * Numbers the calls, so equal priorities are sent in the order queued.
     */
    public final AtomicLong sequence = new AtomicLong();

    public HttpClient() {
        // The queue is unbounded, so execute never rejects and no thread beyond four is made. Only
        // Call may be queued: the queue casts elements to Comparable. While fewer than four
        // threads run, a new call starts at once without passing through the queue, so priority
        // order holds only for calls that wait.
        executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(),
                ThreadPools.factory("lormetix-http"));
        // Idle threads end after 30 s, so an unused client holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void execute(Request request, Priority priority, HttpCallback callback) {
        // HttpCallback is passed where a ResponseCallback is taken, so it must be one.
        enqueue(request, priority, callback);
    }

    public void send(Request request, Priority priority, ResponseCallback callback) {
        enqueue(request, priority, callback);
    }

    public void send(Request request, ResponseCallback callback) {
        enqueue(request, Priority.Low, callback);
    }

    /**
     * Fire and forget: the outcome is not handed to anyone.
     */
    public void send(Request request) {
        enqueue(request, Priority.Low, null);
    }

    public void enqueue(Request request, ResponseCallback callback) {
        enqueue(request, Priority.Low, callback);
    }

    public void enqueue(Request request, Priority priority, ResponseCallback callback) {
        // A null priority counts as Low.
        executor.execute(new Call(request, priority == null ? Priority.Low : priority, callback, sequence.incrementAndGet()));
    }

    /**
     * Sends the request on the calling thread and reads the whole response. Any status is a
     * response; only a failure to connect or to read throws.
     */
    public TimedResponse perform(Request request) throws IOException {
        long start = System.nanoTime();
        // openConnection does not connect yet. Only http and https URLs give an HttpURLConnection;
        // other schemes fail the cast.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod().name());
            String agent = ConfigCacheWriter.getUserAgent();
            // The header is left out when no agent is known.
            if (agent != null && !agent.isEmpty()) {
                connection.setRequestProperty("User-Agent", agent);
            }
            byte[] body = request.getBody();
            if (request.signRequired) {
                // The same time string goes in the header and into the signature, so the server
                // can recompute it.
                String time = String.valueOf(System.currentTimeMillis());
                connection.setRequestProperty(TIME_HEADER, time);
                connection.setRequestProperty(SIGN_HEADER, sign(time, body));
            }
            if (request.getMethod() == Request.HttpMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A POST with no body is sent with length 0.
                byte[] payload = body == null ? new byte[0] : body;
                // Sends a Content-Length header, so the connection does not buffer the whole body
                // itself.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Bodies of 4xx and 5xx are read from the error stream, which may be null; readAll
            // then gives an empty body.
            byte[] bytes = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            long durationMillis = (System.nanoTime() - start) / 1000000L;
            // Bytes per second, e.g. 30000 bytes in 150 ms give 200000.0; a response under 1 ms
            // gives 0.
            double rate = durationMillis > 0 ? bytes.length * 1000.0 / durationMillis : 0;
            return new TimedResponse(status, bytes, durationMillis, rate);
        } finally {
            // Runs on every path, including a throw during connect or read.
            connection.disconnect();
        }
    }

    /**
     * Hex SHA-256 of the time, a newline and the body, which lets the server check that the body
     * arrived as sent.
     */
    public static String sign(String time, byte[] body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The time and body are separated by one newline byte.
            digest.update(time.getBytes("UTF-8"));
            digest.update((byte) '\n');
            if (body != null) {
                digest.update(body);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking prints a negative byte as two digits, e.g. -1 as "ff"; the 32-byte
                // digest gives 64 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // If hashing fails, the header is sent with an empty value.
            return "";
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        // Covers an error response that has no error stream.
        if (in == null) {
            return new byte[0];
        }
        // Closes the stream when done or on failure.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * One queued request; ordered by priority, then by the order it was queued in.
     */
    public class Call implements Runnable, Comparable<Call> {
        public final Request request;
        public final Priority priority;
        public final ResponseCallback callback;
        public final long seq;

        public Call(Request request, Priority priority, ResponseCallback callback, long seq) {
            this.request = request;
            this.priority = priority;
            this.callback = callback;
            this.seq = seq;
        }

        @Override
        public int compareTo(Call other) {
            // Compares Priority constants in declaration order; the one declared earlier is sent
            // first.
            int byPriority = priority.compareTo(other.priority);
            return byPriority != 0 ? byPriority : Long.compare(seq, other.seq);
        }

        @Override
        public void run() {
            boolean reportable = request.reportable;
            TimedResponse response;
            try {
                response = perform(request);
            } catch (Exception e) {
                if (reportable) {
                    ErrorReporter.report("HTTP failed " + request + ": " + e);
                }
                if (callback != null) {
                    try {
                        // By default this becomes onError with code -1.
                        callback.onFailure(request, e);
                    } catch (Throwable t) {
                        Log.w("lormetix", "HTTP callback failed for " + request, t);
                    }
                }
                return;
            }
            // Error statuses are reported but still handed to the callback as responses.
            if (reportable && response.getStatusCode() >= 400) {
                ErrorReporter.report("HTTP " + response.getStatusCode() + " " + request);
            }
            if (callback != null) {
                try {
                    callback.onResponse(request, response);
                } catch (Throwable t) {
                    Log.w("lormetix", "HTTP callback failed for " + request, t);
                }
            }
        }
    }
}
