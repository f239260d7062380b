/*
 * Per-click options attached to an ad. ClickContextBuilder reads componentId, name, forceOpen,
 * noWait, intercepted and checkRequired. Besides storing adSource, the constructor presets status
 * to -999, retries to 0, allowFallback to true and the two other flags to false.
 */
package com.lormetix.adn.click;

import com.lormetix.adn.ad.AdItem;

import org.json.JSONArray;

public class ClickInfo {
    public final AdItem adSource;
    public int componentId;
    public boolean checkRequired;
    public boolean intercepted;
    public Object feature;
    public JSONArray chainJson;
    public int delay;
    public int status;
    public boolean allowFallback;
    public int retries;
    public boolean forceOpen;
    public boolean noWait;
    public String name;

    public ClickInfo(AdItem adSource) {
        this.status = -999;
        this.retries = 0;
        this.forceOpen = false;
        this.allowFallback = true;
        this.noWait = false;
        this.adSource = adSource;
    }

    public AdItem getSource() {
        return this.adSource;
    }
}
