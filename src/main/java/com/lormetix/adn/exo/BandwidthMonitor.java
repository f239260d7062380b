/*
 * Listens to cache download events for one ad request and, when a download finishes, logs the
 * measured download bitrate alongside the bitrate the request asked for. Of the cache callbacks,
 * only onFinished reports anything: it turns downloaded bytes and elapsed time into a bitrate and
 * logs both rates in one event.
 */
package com.lormetix.adn.exo;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.report.EventBuilder;
import com.lormetix.adn.event.EventSubject;
import com.lormetix.adn.imaging.BandwidthCalc;
import com.lormetix.adn.logging.EventLogger;

public class BandwidthMonitor implements CacheManager.CacheListener {

    public final int bitrate;
    public final AdItem request;

    public BandwidthMonitor(int bitrate, AdItem request) {
        this.bitrate = bitrate;
        this.request = request;
    }

    @Override
    public void onStart(String key) {

    }

    @Override
    public void onProgress(String key, long downloaded, long total) {
        // Dividing by 8 turns bits per second into bytes per second. Any bitrate below 8 gives 0,
        // so the early return keeps the division below from dividing by zero; for example, bitrate
        // 4 gives 4 / 8 = 0 and returns.
        long expectedRate = this.bitrate / 8;
        if (expectedRate == 0) {
            return;
        }

        long bufferHealth = (downloaded / expectedRate);
    }

    @Override
    public void onCached(String key, long sizeInBytes) {

    }

    @Override
    public void onError(String key, Exception exception) {
    }

    @Override
    public void onComplete(String key, long totalBytes, long totalTimeMillis, long elapsed) {

    }

    @Override
    public void onFinished(String key, long fileSize, long downloadedBytes, long elapsedMillis) {
        long downloadBitrate = BandwidthCalc.computeBitrate(downloadedBytes, (double) elapsedMillis);
        long requestBitrate = request.getRequestBitrate();

        // The event carries the requested and the measured bitrate side by side, and its subject
        // is built from the same request.
        EventBuilder b = new EventBuilder()
                .put("request_bitrate", requestBitrate)
                .put("download_bitrate", downloadBitrate);
        EventLogger.log(6000906, EventSubject.create(request), null, b);
    }

}
