/*
 * Reports an item as expired once elapsed realtime passes ttl plus item.getTtl(); a null item or a
 * ttl of zero or less always counts as expired.
 */
package com.lormetix.adn.imaging;

import android.os.SystemClock;

import com.lormetix.adn.ad.AdItem;

public abstract class CacheExpiryPolicy {
    public static boolean isExpired(AdItem item, long ttl) {
        if (null == item || ttl <= 0) {
            return true;
        }
        long expirationTime = ttl + item.getTtl();
        return SystemClock.elapsedRealtime() > expirationTime;
    }
}
