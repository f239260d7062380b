/*
 * Downloads resources over HTTP and writes successful bodies into a FileStreamSource, while
 * deduplicating concurrent requests for the same URL. The inFlight map holds one LoadResult per
 * URL being fetched: the first caller inserts it and starts fetch, and later callers reuse it.
 * fetch enqueues a GET on the HttpClient singleton; its callback stores a 200 response through
 * store and, on every outcome, removes the map entry and counts down the result's latch. open then
 * waits on the result through awaitStream, while prefetch only starts the download.
 */
package com.lormetix.adn.cache;

import com.lormetix.adn.loader.LoadResult;
import com.lormetix.adn.client.HttpClient;
import com.lormetix.adn.http.HttpRequest;
import com.lormetix.adn.callback.ResponseCallback;
import com.lormetix.adn.transport.Request;
import com.lormetix.adn.transport.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkStreamSource implements StreamSource {
    public static final int IDLE = 0;
    public final FileStreamSource fileSource;
    /**
     * Supplied by the caller; maps each URL under download to its LoadResult.
     */
    public final ConcurrentHashMap inFlight;

    public NetworkStreamSource(FileStreamSource fileSource, ConcurrentHashMap inFlight) {
        this.fileSource = fileSource;
        this.inFlight = inFlight;
    }

    @Override
    public InputStream open(String url) {
        // 同一 URL 的并发请求共享同一次下载
        LoadResult result = new LoadResult();
        LoadResult existing = (LoadResult)inFlight.putIfAbsent(url, result);
        // Another caller already owns the download, so reusing its LoadResult avoids a second
        // request.
        if (existing != null) return existing.awaitStream(url);
        fetch(url, result);
        return result.awaitStream(url);
    }

    public void prefetch(String url) {
        LoadResult result = new LoadResult();
        LoadResult existing = (LoadResult)inFlight.putIfAbsent(url, result);
        // Nothing to start when a fetch for this URL is already running; prefetch never waits.
        if (existing != null) return;
        fetch(url, result);
    }

    public final void fetch(String url, LoadResult result) {
        HttpRequest request = new HttpRequest(url, Request.HttpMethod.GET, null);
        HttpClient.getInstance().enqueue(request, new ResponseCallback() {
            @Override
            public void onResponse(Request req, Response response) {
                try {
                    int statusCode = response.getStatusCode();
                    // Any status other than 200 skips store, leaving the result unmarked, but the
                    // finally block still releases the waiters.
                    if (statusCode == 200) store(response, url, result);
                } catch (Throwable e) {
                    // 忽略异常，不写入缓存
                } finally {
                    // Removing the entry lets a later open start a new download instead of reusing
                    // this finished result; doing it in finally reaches waiters even when store
                    // throws.
                    inFlight.remove(url);
                    result.latch.countDown();
                }

            }

            @Override
            public void onFailure(Request req, Exception e) {
                // Transport failures release waiters the same way, with nothing written to disk or
                // to the result.
                inFlight.remove(url);
                result.latch.countDown();
            }
        });
    }

    public final void store(Response response, String url, LoadResult result) throws IOException {
        byte[] bytes = response.getBody();
        // An empty or absent body is treated like a failure: no file is written and the result is
        // not marked loaded.
        if (bytes != null && bytes.length > 0) {
            // The disk write comes first, so if save throws, data and loaded stay unset and
            // onResponse swallows the exception.
            this.fileSource.save(url, bytes);
            result.data = bytes;
            result.loaded = true;
        }

    }
}
