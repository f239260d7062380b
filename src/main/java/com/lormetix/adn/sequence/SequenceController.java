package com.lormetix.adn.sequence;

import android.os.Handler;
import android.os.Looper;

import com.lormetix.adn.node.ViewNode;

import java.util.List;

/**
 * Runs a node's sequence: each step goes to the listener on the main thread once its delay from
 * the start has passed.
 */
public class SequenceController {
    public final ViewNode owner;
    public final ViewNode.ChildListener listener;
    /**
     * Steps reach the listener on the main thread, whichever thread calls start.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public SequenceController(ViewNode owner, ViewNode.ChildListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void start(List steps) {
        for (Object step : steps) {
            // Every delay counts from this call, not from the previous step. Steps with equal
            // delays run in list order.
            handler.postDelayed(() -> listener.onSequenceChanged(owner, (SequenceStep) step), ((SequenceStep) step).delay);
        }
    }
}
