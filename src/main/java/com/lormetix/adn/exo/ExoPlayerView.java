/*
 * Implements the VideoPlayer contract as a TextureView backed by a pooled player, turning player
 * state changes into PlayerCallback events. On each playback state change the view picks one of
 * four reusable state objects and calls its render with the previous state and the current video
 * size, so the callbacks sent depend on the transition. Flags shared across calls track whether a
 * source is set, whether a start report waits for the ready state, whether the stop came from a
 * reset, whether the surface has a size, and whether play was asked for. initPlayer must succeed
 * before most calls do anything, because they return early while player is null, and free or close
 * hands the player back to the pool.
 */
package com.lormetix.adn.exo;

import android.content.Context;
import android.os.Handler;
import android.view.TextureView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import com.lormetix.adn.listener.PlayerCallback;
import com.lormetix.adn.listener.VideoPlayer;

public class ExoPlayerView extends TextureView implements VideoPlayer, Player.Listener {
    public String tag = "ExoPlayerView-";

    /**
     * The four state objects are created once and reused, so ReadyState keeps its rendered flag
     * across transitions until initPlayer clears it.
     */
    public final NoOpState noOpState;
    public final ResetState resetState;
    public final ReadyState readyState;
    public final EndedState endedState;
    public final Context context;
    public ExoPlayerWrapper player;
    public final PlayerCallback callback;

    /**
     * Starts as noOpState and is replaced only in onPlaybackStateChanged.
     */
    public PlaybackState state;
    public final boolean preferHardware;

    public boolean dataSet;
    /**
     * Set when play() succeeds before the player is ready; the next ready transition copies it
     * into readyState.pendingReset so that onStarted fires then.
     */
    public boolean pendingReady;
    /**
     * True after reset() or free(); an end reached while it is set is not reported as completion.
     * setDataSource and initPlayer clear it.
     */
    public boolean resetting;
    /**
     * False while the surface has a 0x0 size; play() is then only recorded, and a ready transition
     * pauses instead of reporting.
     */
    public boolean surfaceReady;
    /**
     * Records a play() call so it can be replayed when the surface regains a size.
     */
    public boolean playRequested;

    public ExoPlayerView(Context context, PlayerCallback callback, boolean preferHardware) {
        super(context);

        noOpState = new NoOpState();
        resetState = new ResetState();
        readyState = new ReadyState();
        endedState = new EndedState();
        state = noOpState;

        dataSet = false;
        pendingReady = false;
        resetting = false;
        // The surface is taken as usable until onSurfaceSizeChanged reports 0x0.
        surfaceReady = true;
        playRequested = false;

        this.context = context;
        this.callback = callback;
        this.preferHardware = preferHardware;
    }

    @Override
    public int getPlayerVersion() {
        return 2;
    }

    @Override
    public int getThreadType() {
        return 1;
    }

    @Override
    public void initPlayer() {
        try {
            // A throwable from acquiring or attaching goes through handleError, which rethrows
            // VirtualMachineError. Any other throwable leaves player null and reaches the callback
            // with code 9990, wrapped in a RuntimeException if it is not an Exception.
            player = PlayerPool.acquire(context, preferHardware);
            player.setTextureView(this);
            player.addListener(this);
        } catch (Throwable t) {
            ExoPlayerWrapper.handleError(t);
            player = null;
            Exception re = (t instanceof Exception) ? (Exception) t : new RuntimeException(t);
            callback.onError(9990, re);
        }
        // These resets run even when acquiring failed, and clearing rendered lets the next ready
        // state report onPrepared again.
        resetting = false;
        surfaceReady = true;
        playRequested = false;
        readyState.resetRendered();
    }

    @Override
    public void setWorkHandler(Handler handler) {
    }

    @Override
    public boolean isDataSet() {
        return dataSet;
    }

    @Override
    public void free() {
        // Without a player nothing happens, so a second free() call releases nothing.
        if (player == null)
            return;

        // Marks the stop as a reset so a later end is not reported, and detaches the listener
        // before handing the player back, so this view receives no more events from it.
        resetting = true;
        player.removeListener(this);
        PlayerPool.release(player, preferHardware);
        player = null;
    }

    @Override
    public int getCurrentPosition() {
        if (player == null)
            return 0;

        long pos = player.getPosition();
        // Positions beyond Integer.MAX_VALUE milliseconds (about 24.8 days) are capped at that
        // value.
        return toIntClamped(pos);
    }

    @Override
    public int getDuration() {
        if (player == null)
            return 0;
        long d = player.getDuration();
        // An unknown duration (C.TIME_UNSET) reads as 0, as with no player.
        if (d == C.TIME_UNSET)
            return 0;
        return toIntClamped(d);
    }

    @Override
    public void restart() {
        // Without a player, restart acquires a new one; otherwise it only clears the items and
        // keeps the current player. Either way a recorded play request is dropped.
        if (player == null)
            initPlayer();
        else
            reset();
        playRequested = false;
    }

    @Override
    public boolean isPlaying() {
        if (player == null)
            return false;
        return player.isPlaying();
    }

    @Override
    public boolean isValid() {
        return player != null;
    }

    @Override
    public void close() {
        free();
        dataSet = false;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Maps IDLE to noOpState, BUFFERING to resetState, READY to readyState and ENDED to
        // endedState. The previous state is captured first so render can tell, for example, that
        // READY followed BUFFERING and report onBufferingEnd.
        if (player == null)
            return;
        VideoSize vs = player.getVideoSize();
        PlaybackState oldState = this.state;
        switch (state) {
            case Player.STATE_IDLE:
                this.state = noOpState;
                break;
            case Player.STATE_BUFFERING:
                this.state = resetState;
                break;
            case Player.STATE_READY:
                // With no surface, the ready player is paused and neither onPrepared nor a pending
                // start is reported; otherwise a start deferred by notifyReady is handed to
                // readyState.
                if (!surfaceReady) {
                    if (isPlaying())
                        pause();
                    readyState.allowRender = false;
                    readyState.pendingReset = false;
                } else {
                    readyState.pendingReset = pendingReady;
                    readyState.allowRender = true;
                }
                // Cleared on both paths, so a deferred start is either delivered on this ready
                // transition or dropped.
                pendingReady = false;

                this.state = readyState;
                break;
            case Player.STATE_ENDED:
                // Copying resetting here makes EndedState skip onCompletion when reset() or free()
                // ran since the last setDataSource or initPlayer.
                endedState.ended = resetting;
                this.state = endedState;
                break;
        }

        // render runs on every callback, including a repeat of the same state, so ReadyState
        // relies on its rendered flag to report onPrepared just once per initPlayer.
        this.state.render(callback, oldState, vs.width, vs.height);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // The error is recorded with ExoStatus and forwarded with the player's own error code.
        ExoStatus.onPlaybackError(error.errorCode, error);
        callback.onError(error.errorCode, error);
    }

    @Override
    public void onVideoSizeChanged(VideoSize vs) {
        if (player == null)
            return;
        VideoSize old = player.getVideoSize();
        int videoW = old.width;
        int videoH = old.height;
        callback.onVideoSizeChanged(vs.width, vs.height);
    }

    @Override
    public void pause() {
        // A pause drops a recorded play() request, so a later surface size change does not
        // resume playback.
        playRequested = false;
        if (player == null)
            return;
        player.pause();
    }

    @Override
    public void play() {
        // The request is recorded before the checks, so onSurfaceSizeChanged can replay it once
        // the surface has a size; without a player it also stays recorded.
        playRequested = true;
        if (player == null || !surfaceReady)
            return;

        // A false return means the wrapper caught a throwable. On success, onStarted is reported
        // now if the view is already in the ready state, and is deferred otherwise.
        if (player.play()) {
            notifyReady();
        } else {
            callback.onError(9990, new RuntimeException("ExoPlayer.play() linkage error"));
        }
    }

    @Override
    public void reset() {
        if (player == null)
            return;
        // resetting is set first so that an end reported after the items are cleared is not taken
        // as completion.
        resetting = true;
        player.clearItems();
    }

    @Override
    public void setLooping(boolean looping) {
        if (player == null)
            return;
        player.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
    }

    @Override
    public void seekTo(int ms) {
        if (player == null)
            return;
        player.seekTo(ms);
    }

    @Override
    public void setSpeed(float speed) {
        if (player == null)
            return;
        // Speeds are clamped into (0, 100]: zero or negative becomes 1 and anything above 100
        // becomes 100. For example, -2 gives 1 and 250 gives 100.
        if (speed <= 0)
            speed = 1;
        if (speed > 100)
            speed = 100;
        player.setSpeed(speed);
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // Only a 0x0 size counts as losing the surface; a size with one zero side still counts as
        // ready. The lost-surface path clears playRequested, so the replay check below cannot fire
        // on that path.
        if (width == 0 && height == 0) {
            surfaceReady = false;
            playRequested = false;
            if (isPlaying()) {
                pause();
            }
            callback.onViewDestroy();
        } else {
            surfaceReady = true;
        }
        // Replays a play() that arrived while the surface was gone; play() then sets playRequested
        // again.
        if (playRequested && surfaceReady) {
            play();
        }
    }

    @Override
    public void setDataSource(String url) {
        // Without a player the source is ignored and dataSet stays false.
        if (player == null)
            return;
        dataSet = true;
        playRequested = false;
        // A new source ends on its own, so its end is reported even after reset() or restart().
        resetting = false;

        // Any preload running for the URL is cancelled before the player loads it.
        CacheManager.cancelPreload(url);

        MediaItem item = null;
        boolean ok = false;
        try {
            item = MediaItem.fromUri(url);
            // setMediaItem and prepare return false when the wrapper caught a throwable. Each
            // failure reports code 9990, and a failed setMediaItem skips both onPreparing and
            // prepare.
            ok = player.setMediaItem(item);
            if (!ok) {
                callback.onError(9990, new RuntimeException("ExoPlayer.setMediaItem() linkage error"));
                return;
            }
            callback.onPreparing();
            ok = player.prepare();
            if (!ok) {
                callback.onError(9990, new RuntimeException("ExoPlayer.prepare() linkage error"));
            }
        } catch (Exception e) {
            // Catches exceptions the wrapper does not handle, such as one from MediaItem.fromUri.
            callback.onError(9990, e);
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (player == null)
            return;
        // The player takes a single volume, so the louder channel wins; for example, left 0.2 and
        // right 0.7 give 0.7.
        float vol = Math.max(left, right);
        player.setVolume(vol);
    }

    // Reports the start right away when ready, otherwise defers it to the next ready state.
    public final void notifyReady() {
        if (state instanceof ReadyState) {
            callback.onStarted();
            return;
        }
        pendingReady = true;
    }

    /**
     * Caps large values at Integer.MAX_VALUE; for example, 3,000,000,000 gives 2,147,483,647.
     */
    public static int toIntClamped(long v) {
        if (v > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (int) v;
    }
}
