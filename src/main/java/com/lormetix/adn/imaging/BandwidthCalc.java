package com.lormetix.adn.imaging;

import com.lormetix.adn.ad.AdItem;
import com.lormetix.adn.slot.VideoFormat;

/**
 * Bandwidth arithmetic: bitrates from measured transfers, and the video rendition an ad plays at the
 * bandwidth its request measured.
 */
public abstract class BandwidthCalc {

    /**
     * Bits per second of a response that took durationMillis at rate bytes per second; 0 when the
     * transfer was not measured.
     */
    public static long calculate(long durationMillis, double rate) {
        if (durationMillis <= 0 || rate <= 0) {
            return 0;
        }
        // Duration only gates the result. Example: 125000 B/s gives 1000000 bits/s.
        return (long) (rate * 8);
    }

    /**
     * Bits per second of bytes moved in elapsedMillis; 0 when no time was measured.
     */
    public static long computeBitrate(long bytes, double elapsedMillis) {
        if (elapsedMillis <= 0) {
            return 0;
        }
        // Example: 250000 bytes in 2000 ms gives 250000*8*1000/2000 = 1000000 bits/s.
        return (long) (bytes * 8 * 1000 / elapsedMillis);
    }

    /**
     * Picks the item's main rendition: the highest bitrate the measured bandwidth carries, else the
     * lowest one. With no measurement the first rendition is kept; an item without renditions is
     * left as it is.
     */
    public static void apply(AdItem item) {
        VideoFormat[] slots = item.getSlots();
        if (slots.length == 0) {
            return;
        }
        long bandwidth = item.getRequestBitrate();
        // Without a measurement the first rendition is used, whatever its bitrate.
        if (bandwidth <= 0) {
            item.setMainSlot(slots[0]);
            return;
        }
        VideoFormat best = null;
        VideoFormat lowest = slots[0];
        for (VideoFormat slot : slots) {
            if (slot.getBitrate() < lowest.getBitrate()) {
                lowest = slot;
            }
            // Ties keep the earlier rendition. Example: 500k, 1.2M and 3M at 2M bandwidth picks
            // 1.2M. At 300k none fits, so the lowest, 500k, is used.
            if (slot.getBitrate() <= bandwidth && (best == null || slot.getBitrate() > best.getBitrate())) {
                best = slot;
            }
        }
        item.setMainSlot(best != null ? best : lowest);
    }
}
