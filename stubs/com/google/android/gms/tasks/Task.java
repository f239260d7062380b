// Stand-in for Google Play services' Task (play-services-tasks), part of a device service these machines
// lack. Only the members the lormetix SDK calls: the work runs on a background thread, and success
// listeners are called on the main thread once it has a result, as Play services does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean done;
    private TResult result;

    /** A task that runs the work on its own thread; a failed work never calls success listeners. */
    public Task(final Callable<TResult> work) {
        Thread thread = new Thread(() -> {
            try {
                TResult value = work.call();
                synchronized (listeners) {
                    result = value;
                    done = true;
                    for (OnSuccessListener<? super TResult> listener : listeners) post(listener);
                }
            } catch (Exception ignored) {
            }
        }, "gms-task");
        thread.setDaemon(true);
        thread.start();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (listeners) {
            listeners.add(listener);
            if (done) post(listener);
        }
        return this;
    }

    private void post(final OnSuccessListener<? super TResult> listener) {
        final TResult value = result;
        main.post(() -> listener.onSuccess(value));
    }
}
