package com.lormetix.adn.lib.dysi;

/**
 * An ad's own handler of its click flow: told when a click opened the store, an app or a
 * playable, and when the user came back.
 */
public interface IGDTBiz {
    void onAdClickOpen(int landPageClick);

    void onAdClickReturn(int type);

    void onAdClickPlayable(long duration);
}
