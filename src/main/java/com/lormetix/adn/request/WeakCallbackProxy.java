/*
 * Forwards request results to a listener that is held only weakly, so the proxy itself does not
 * keep that listener alive.
 */
package com.lormetix.adn.request;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * AdRequestListener 的弱引用代理。
 * 如果 AdRequestListener 已被回收，则忽略回调。
 */
public class WeakCallbackProxy implements AdRequestListener {
    public final WeakReference<AdRequestListener> listenerRef;

    public WeakCallbackProxy(AdRequestListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onAds(List items) {
        // The reference is read once into a local, so the null check and the call use the same
        // object.
        AdRequestListener listener = listenerRef.get();
        if (listener == null) return;
        listener.onAds(items);
    }

    @Override
    public void onError(AdInternalError error) {
        AdRequestListener listener = listenerRef.get();
        if (listener == null) return;
        listener.onError(error);
    }
}
