package com.lormetix.adn.slot;

import org.json.JSONObject;

/**
 * One rendition of an ad's video ({@code {"id", "url", "bitrate"}} in the campaign's
 * {@code video_formats}); the bitrate is in bits per second.
 */
public class VideoFormat {
    public final String id;
    public final String url;
    /**
     * Bits per second, and 0 when the JSON gave none.
     */
    public final long bitrate;

    public VideoFormat(String id, String url, long bitrate) {
        this.id = id;
        this.url = url;
        this.bitrate = bitrate;
    }

    public static VideoFormat fromJson(JSONObject json) {
        // Missing fields read as id "0", an empty url and bitrate 0. No field is checked.
        return new VideoFormat(json.optString("id", "0"), json.optString("url", ""), json.optLong("bitrate", 0));
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public long getBitrate() {
        return bitrate;
    }
}
