/*
 * Wraps an ExoPlayer so that each forwarded call catches any Throwable and records it through
 * ExoStatus instead of throwing, except that VirtualMachineError is rethrown. Methods whose
 * failure a caller must see return a boolean that is true on success, and getters fall back to
 * VideoSize.UNKNOWN, false or 0. ExoPlayerView checks these booleans to report errors and reads
 * the fallbacks as ordinary values.
 */
package com.lormetix.adn.exo;

import android.view.TextureView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

public final class ExoPlayerWrapper {
    /**
     * Public, so calls made straight on this field bypass the error handling in this class.
     */
    public final ExoPlayer player;

    public ExoPlayerWrapper(ExoPlayer player) {
        this.player = player;
    }

    /**
     * Sorts a caught throwable: VirtualMachineError, such as OutOfMemoryError, is rethrown;
     * LinkageError, meaning a class is missing or incompatible, goes to onClassNotFound;
     * everything else goes to onInitException.
     */
    public static void handleError(Throwable t) {
        if (t instanceof VirtualMachineError)
            throw (Error) t;
        if (t instanceof LinkageError) {
            ExoStatus.onClassNotFound(t);
            return;
        }
        ExoStatus.onInitException(t);
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public VideoSize getVideoSize() {
        try {
            return player.getVideoSize();
        } catch (Throwable t) {
            handleError(t);
            // An unknown size keeps width and height readable by the state renderers after a
            // failure.
            return VideoSize.UNKNOWN;
        }
    }

    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (Throwable t) {
            handleError(t);
            return false;
        }
    }

    public void pause() {
        try {
            player.pause();
        } catch (Throwable t) {
            handleError(t);
        }
    }

    /**
     * Returns true only when play() returned without throwing; prepare and setMediaItem follow the
     * same pattern.
     */
    public boolean play() {
        try {
            player.play();
            return true;
        } catch (Throwable t) {
            handleError(t);
            return false;
        }
    }

    public boolean prepare() {
        try {
            player.prepare();
            return true;
        } catch (Throwable t) {
            handleError(t);
            return false;
        }
    }

    public void setVolume(float volume) {
        try {
            player.setVolume(volume);
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void clearSurface() {
        try {
            player.clearVideoSurface();
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void setTextureView(TextureView textureView) {
        try {
            player.setVideoTextureView(textureView);
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void addListener(Player.Listener listener) {
        try {
            player.addListener(listener);
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void removeListener(Player.Listener listener) {
        try {
            player.removeListener(listener);
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void clearItems() {
        try {
            player.clearMediaItems();
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void seekTo(long ms) {
        try {
            player.seekTo(ms);
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public boolean setMediaItem(MediaItem mediaItem) {
        try {
            player.setMediaItem(mediaItem);
            return true;
        } catch (Throwable t) {
            handleError(t);
            return false;
        }
    }

    public long getPosition() {
        try {
            return player.getCurrentPosition();
        } catch (Throwable t) {
            handleError(t);
            return 0;
        }
    }

    public long getDuration() {
        try {
            return player.getDuration();
        } catch (Throwable t) {
            handleError(t);
            // Returns 0 on failure, which ExoPlayerView reports the same way as an unknown
            // duration.
            return 0;
        }
    }

    public void setSpeed(float speed) {
        try {
            player.setPlaybackSpeed(speed);
        } catch (Throwable t) {
            handleError(t);
        }
    }

    public void setRepeatMode(int repeatMode) {
        try {
            player.setRepeatMode(repeatMode);
        } catch (Throwable t) {
            handleError(t);
        }
    }
}
