package com.lormetix.adn.fullscreen;

/**
 * Hears how an ad's web page loads: its status ("0" page finished, "f0" load complete), the URLs
 * it goes to, its error codes, and finish when the first load failed.
 */
public interface PageLoadListener {
    void reportStatus(String status);

    void reportUrl(String url);

    void reportErrorCode(int code);

    /**
     * AdSession answers finish by showing its close control.
     */
    void finish();
}
