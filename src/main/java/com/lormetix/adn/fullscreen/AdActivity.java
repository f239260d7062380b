package com.lormetix.adn.fullscreen;

import android.app.Activity;
import android.os.Bundle;

import com.lormetix.adn.lifecycle.AdLifecycleRegistry;
import com.lormetix.adn.lifecycle.LifecycleListener;

/**
 * The Activity a fullscreen ad is shown in. Its steps go to the ad's LifecycleListener; started
 * without one (for example recreated after the process died), it closes at once.
 */
public class AdActivity extends Activity {
    public LifecycleListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An intent without the id reads as 0.
        listener = AdLifecycleRegistry.take(getIntent().getIntExtra(AdLifecycleRegistry.EXTRA_ID, 0));
        if (listener != null) {
            // Runs before super.onCreate, so the listener acts before the framework's own create
            // work.
            listener.onBeforeCreate(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        if (listener == null) {
            // super.onCreate has already run, as Activity requires, before finishing.
            finish();
            return;
        }
        listener.onAfterCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only in an Activity that finished in onCreate.
        if (listener != null) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onDestroy();
        }
    }
}
