package com.lormetix.adn.decoder;

import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FrameDecoderPool {
    public static int poolSize = 4;
    public AtomicInteger counter = new AtomicInteger(0);
    public ArrayList<HandlerThread> threads = new ArrayList();

    public static FrameDecoderPool getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Picks a thread by count modulo poolSize (count 9 with size 4 gives index 1) and creates
     * threads lazily on first use. Synchronized, so concurrent first calls create each thread
     * once.
     */
    public synchronized Looper looperFor(int count) {
        HandlerThread th = null;
        int i = count % poolSize;
        if (i >= this.threads.size()) {
            th = new HandlerThread("FrameDecoderExecutor-" + i);
            th.start();
            this.threads.add(th);
            Looper looper = th.getLooper();
            if (looper != null) {
                return looper;
            }
        } else if (this.threads.get(i) != null) {
            Looper looper = this.threads.get(i).getLooper();
            if (looper != null) {
                return looper;
            }
        }

        // Used when no worker looper is available, for example when getLooper() returns null for a
        // thread that is not alive.
        return Looper.getMainLooper();
    }

    public int nextIndex() {
        // getAndIncrement gives each caller a distinct value, even across threads.
        return this.counter.getAndIncrement();
    }

    /**
     * The instance is built when Holder is first used, and class initialization makes that
     * thread-safe.
     */
    public static abstract class Holder {
        public static final FrameDecoderPool INSTANCE = new FrameDecoderPool();
    }
}
