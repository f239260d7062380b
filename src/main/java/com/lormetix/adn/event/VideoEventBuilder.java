/*
 * Adds video playback details to an event through setters that each write one key via put and
 * return the builder for chaining. Format identifiers and the URL are strings, counts and player
 * type are ints, durations and play time are longs, and the cache flag is encoded as an Integer.
 */
package com.lormetix.adn.event;

import com.lormetix.adn.report.EventBuilder;

public class VideoEventBuilder extends EventBuilder {

    public VideoEventBuilder setFirstFormatId(String firstFormatId) {
        put("first_format_id", firstFormatId);
        return this;
    }

    public VideoEventBuilder setFormatId(String formatId) {
        put("format_id", formatId);
        return this;
    }

    public VideoEventBuilder setOptimizedFormatId(String optimizedFormatId) {
        put("optimized_format_id", optimizedFormatId);
        return this;
    }

    public VideoEventBuilder setVideoUrl(String videoUrl) {
        put("video_url", videoUrl);
        return this;
    }

    /**
     * Stores 1 for a cached video and 0 otherwise, the same integer flag style the mute and reward
     * builders use.
     */
    public VideoEventBuilder setCached(boolean isCache) {
        put("is_cache", Integer.valueOf(isCache ? 1 : 0));
        return this;
    }

    /**
     * Stutter count and maximum stutter duration are set separately; nothing here ties one value
     * to the other.
     */
    public VideoEventBuilder setStutterCount(int stutterCount) {
        put("stutter_count", stutterCount);
        return this;
    }

    public VideoEventBuilder setVideoStartDuration(long videoStartDuration) {
        put("video_start_duration", videoStartDuration);
        return this;
    }

    public VideoEventBuilder setMaxStutterDuration(long maxStutterDuration) {
        put("max_stutter_duration", maxStutterDuration);
        return this;
    }

    public VideoEventBuilder setVideoPlayTime(long videoPlayTime) {
        put("video_play_time", videoPlayTime);
        return this;
    }

    public VideoEventBuilder setPlayerType(int playerType) {
        put("player_type", playerType);
        return this;
    }
}
