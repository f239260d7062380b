/*
 * Reads the Adjust device id through reflection, so the class loads and runs whether or not the
 * Adjust SDK is on the classpath. fetchId first tries the callback-based getAdid(listener) and
 * blocks for up to MMPProvider.READ_TIMEOUT_MS waiting for the callback. It falls back to the
 * synchronous getAdid() only when that listener API cannot be found. Results come back as a Pair
 * of the id and a numeric code, where the code is null alongside a read id.
 */
package com.lormetix.adn.mmp;

import android.util.Pair;

import com.lormetix.adn.managers.localt.MMPProvider;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AdjustIdProvider extends MMPProvider {

    /**
     * Outcome of the listener read. NOT_AVAILABLE is the only status that leads fetchId to the
     * synchronous fallback.
     */
    public enum ReadStatus {
        SUCCESS,
        TIMEOUT,
        ERROR,
        NOT_AVAILABLE
    }

    /**
     * adid is set only with SUCCESS, and even then it may be null if the callback passed null.
     */
    public static class AdidResult {
        public final ReadStatus status;
        public final String adid;

        public AdidResult(ReadStatus status, String adid) {
            this.status = status;
            this.adid = adid;
        }
    }

    @Override
    public String getProviderName() {
        return "AdjustProvider";
    }

    @Override
    public int getProviderId() {
        return 2;
    }

    @Override
    public ProviderResult toResult(String value) {
        // Uses the same code 2 that getProviderId returns.
        return new ProviderResult(2, value);
    }

    @Override
    public Pair<String, Integer> fetchId() {
        AdidResult result = fetchAdidWithListener();
        switch (result.status) {
            case SUCCESS:
                return new Pair<>(result.adid, null);
            // A timeout maps to code 4 and an error to code 2, and neither case tries the direct
            // read.
            case TIMEOUT:
                return new Pair<>(null, 4);
            case ERROR:
                return new Pair<>(null, 2);
            case NOT_AVAILABLE:
            // NOT_AVAILABLE means the listener class or the getAdid(listener) overload was
            // missing, so the no-argument getAdid() is tried instead.
            default:
                return fetchAdidDirect();
        }
    }

    /**
     * A missing class gives code 1 and a missing method gives code 2. Any other failure, such as
     * an exception in invoke or a non-String result, returns both elements null. A successful call
     * can still return a null id.
     */
    public final Pair<String, Integer> fetchAdidDirect() {
        try {
            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            java.lang.reflect.Method getAdid = adjustClass.getMethod("getAdid");
            String adid = (String) getAdid.invoke(null);
            return new Pair<>(adid, null);
        } catch (ClassNotFoundException e) {
            return new Pair<>(null, 1);
        } catch (NoSuchMethodException e) {
            return new Pair<>(null, 2);
        } catch (Exception e) {
            return new Pair<>(null, null);
        }
    }

    public final AdidResult fetchAdidWithListener() {
        try {
            Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            Class<?> listenerClass = Class.forName("com.adjust.sdk.OnAdidReadListener");

            AtomicReference<String> adidRef = new AtomicReference<>();
            CountDownLatch latch = new CountDownLatch(1);

            // The dynamic proxy implements the SDK's listener interface without a compile-time
            // dependency on it. It records the first argument of onAdidRead, releases the latch,
            // and returns null for every method invoked on it.
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class[]{listenerClass},
                    (proxy, method, methodArgs) -> {
                        if ("onAdidRead".equals(method.getName())) {
                            // A callback with no arguments does not count down, so the wait ends
                            // in TIMEOUT.
                            if (methodArgs != null && methodArgs.length > 0) {
                                adidRef.set((String) methodArgs[0]);
                                latch.countDown();
                            }
                        }
                        return null;
                    }
            );

            java.lang.reflect.Method getAdid =
                    adjustClass.getMethod("getAdid", listenerClass);
            // The callback may fire on another thread or before invoke returns. The latch and
            // AtomicReference cover both cases; in the second, await returns at once.
            getAdid.invoke(null, listener);

            boolean completed = latch.await(MMPProvider.READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!completed) {
                return new AdidResult(ReadStatus.TIMEOUT, null);
            }

            return new AdidResult(ReadStatus.SUCCESS, adidRef.get());

        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return new AdidResult(ReadStatus.NOT_AVAILABLE, null);
        } catch (Exception e) {
            return new AdidResult(ReadStatus.ERROR, null);
        }
    }
}
