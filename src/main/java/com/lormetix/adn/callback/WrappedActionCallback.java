package com.lormetix.adn.callback;

import com.lormetix.adn.threading.BackgroundExecutor;

/**
 * Hands a click chain's outcome to the caller's callback on the main thread (chains run on a
 * click thread); a null callback hears nothing.
 */
public class WrappedActionCallback implements ActionCallback {
    public final ActionCallback delegate;

    /**
     * The delegate may be null.
     */
    public WrappedActionCallback(ActionCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onUnhandled() {
        // With no delegate nothing is posted.
        if (delegate != null) {
            BackgroundExecutor.post(delegate::onUnhandled);
        }
    }
}
