package com.lormetix.adn.action;

import android.content.Context;
import android.util.Log;

import com.lormetix.adn.callback.ActionCallback;

/**
 * Base of what handles clicks on an ad view: it knows the view's context and hears when a click
 * found no way to open.
 */
public abstract class BaseClickController implements ActionCallback {
    /**
     * Fixed at construction; subclasses open clicks from this context.
     */
    public final Context context;

    public BaseClickController(Context context) {
        this.context = context;
    }

    @Override
    public void onUnhandled() {
        // Only logs a warning; the click is otherwise dropped unless a subclass overrides this.
        Log.w("lormetix", "ad click could not be opened");
    }
}
