package com.lormetix.adn.prefs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * A stopwatch that ticks on the main thread. While running it calls its listeners every tick
 * interval with the time it has run so far; a listener that returns true is removed. The time it
 * has run survives pause and stop; only reset clears it.
 */
public class Timer {
    public static final int DEFAULT_TICK_MS = 1000;

    /**
     * Called on each tick with the elapsed running time in ms; returning true removes the listener.
     */
    public interface TimerListener {
        boolean onTimer(long elapsed);
    }

    /**
     * The same listener, under the name controllers use.
     */
    public interface TickListener extends TimerListener {
    }

    public final int tickMs;
    /**
     * The main looper, so ticks run on the main thread wherever start is called.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<TimerListener> listeners = new ArrayList<>();
    public long accumulated;
    public long runningSince;
    public boolean running;
    /**
     * Set by stop and freeze: resume does nothing until start or reset.
     */
    public boolean held;

    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The same lock as start and stop, and reentrant, so a listener may pause or stop the
            // timer from its callback.
            synchronized (Timer.this) {
                if (!running) {
                    return;
                }
                long elapsed = getElapsed();
                // A copy is iterated, so listeners may be added or removed from a callback;
                // removals go to the real list.
                for (TimerListener listener : new ArrayList<>(listeners)) {
                    if (listener.onTimer(elapsed)) {
                        listeners.remove(listener);
                    }
                }
                // A listener may have paused or stopped the timer; then no further tick is posted.
                if (running) {
                    handler.postDelayed(this, tickMs);
                }
            }
        }
    };

    public Timer() {
        this(DEFAULT_TICK_MS);
    }

    public Timer(int tickMs) {
        // Zero or a negative interval falls back to 1000 ms.
        this.tickMs = tickMs > 0 ? tickMs : DEFAULT_TICK_MS;
    }

    public synchronized void addListener(TimerListener listener) {
        // Duplicates are ignored, so a listener gets one call per tick.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(TimerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts or continues counting from the time already run.
     */
    public synchronized void start() {
        held = false;
        // Starting a running timer keeps its runningSince; it only clears held.
        if (running) {
            return;
        }
        running = true;
        runningSince = SystemClock.elapsedRealtime();
        // The first tick comes one interval after start, not at once.
        handler.postDelayed(tick, tickMs);
    }

    public synchronized void pause() {
        halt();
    }

    /**
     * Continues after pause; does nothing after stop or freeze.
     */
    public synchronized void resume() {
        if (!held) {
            start();
        }
    }

    public synchronized void stop() {
        halt();
        held = true;
    }

    /**
     * Stops counting where it is, like stop.
     */
    public synchronized void freeze() {
        stop();
    }

    public synchronized void reset() {
        halt();
        // held is cleared too, so resume works again after a reset.
        held = false;
        accumulated = 0;
    }

    public synchronized long getElapsed() {
        // Accumulated 3000 ms and running for another 2000 ms gives 5000.
        return running ? accumulated + SystemClock.elapsedRealtime() - runningSince : accumulated;
    }

    /**
     * Callers hold the timer's lock; every caller is synchronized.
     */
    public final void halt() {
        if (running) {
            // The current run is folded in before running is cleared, so getElapsed stays
            // continuous across pause.
            accumulated += SystemClock.elapsedRealtime() - runningSince;
            running = false;
        }
        // Drops any pending tick even when not running.
        handler.removeCallbacks(tick);
    }
}
