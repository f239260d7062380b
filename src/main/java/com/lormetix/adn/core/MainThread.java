package com.lormetix.adn.core;

import android.os.Handler;
import android.os.Looper;

public abstract class MainThread {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return HANDLER;
    }
}
