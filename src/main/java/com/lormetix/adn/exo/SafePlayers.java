/*
 * Guards each entry into the player code with ExoStatus.isAvailable and a catch of every
 * throwable, so an unusable player library yields null, false or a silent skip instead of a thrown
 * error. LinkageError is recorded as a missing class and other failures as init exceptions.
 * VirtualMachineError is swallowed without being recorded, and reportLoad and warmUp also drop
 * RuntimeException without recording it.
 */
package com.lormetix.adn.exo;

import android.content.Context;

import com.lormetix.adn.listener.PlayerCallback;
import com.lormetix.adn.listener.VideoPlayer;

public abstract class SafePlayers {

    public static VideoPlayer create(Context context, PlayerCallback callback, boolean preferHardware) {
        if (!ExoStatus.isAvailable())
            return null;
        try {
            return new ExoPlayerView(context, callback, preferHardware);
        } catch (VirtualMachineError virtualMachineError) {
        } catch (LinkageError linkageError) {
            ExoStatus.onClassNotFound(linkageError);
            return null;
        } catch (Throwable throwable) {
            ExoStatus.onInitException(throwable);
            return null;
        }
        return null;
    }

    public static boolean canPlay(String uri) {
        if (!ExoStatus.isAvailable())
            return false;
        try {
            // A URI counts as playable only when the cache holds it in full.
            return CacheManager.isFullyCached(uri);
        } catch (VirtualMachineError virtualMachineError) {
        } catch (LinkageError linkageError) {
            ExoStatus.onClassNotFound(linkageError);
            return false;
        } catch (Throwable throwable) {
            ExoStatus.onInitException(throwable);
            return false;
        }
        return false;
    }

    public static void reportLoad(final String key, final long fileSize, final int bitRate, CacheManager.CacheListener listener) {
        if (!ExoStatus.isAvailable())
            return;

        try {
            // Hands the preload and its listener to CacheManager. A RuntimeException is dropped
            // here without being recorded, unlike other throwables.
            CacheManager.preloadAsync(key, fileSize, bitRate, listener);
        } catch (VirtualMachineError virtualMachineError) {
        } catch (LinkageError linkageError) {
            ExoStatus.onClassNotFound(linkageError);
        } catch (RuntimeException runtimeException) {
        } catch (Throwable throwable) {
            ExoStatus.onInitException(throwable);
        }
    }

    public static void warmUp() {
        if (!ExoStatus.isAvailable())
            return;
        try {
            // Prewarms the player pool; failures are handled the same way as in reportLoad.
            PlayerPool.prewarm();
        } catch (VirtualMachineError virtualMachineError) {
        } catch (LinkageError linkageError) {
            ExoStatus.onClassNotFound(linkageError);
        } catch (RuntimeException runtimeException) {
        } catch (Throwable throwable) {
            ExoStatus.onInitException(throwable);
        }
    }
}
