package com.lormetix.adn.ads;

import java.util.Map;

/**
 * What the app passes with an ad request. A bidding token makes the request a token load; the
 * mediation fields say which mediation layer asked, and {@code extra} is sent to the server as
 * {@code dev_ext_info}. {@code autoplay} tells a video ad whether it may start on its own.
 */
public class AdConfig {
    public String token;
    public Map<String, Object> extra;
    public String mediationSource;
    public String mediationAdUnitId;
    public String mediationTraceId;
    /**
     * 0 unless the app sets a floor.
     */
    public double bidFloor;
    /**
     * Defaults to true: a video may start on its own unless the app turns this off.
     */
    public boolean autoplay = true;
}
