package com.lormetix.adn.volume;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VolumeReceiverTest {
    @Test
    public void reportsMusicVolumeOnlyWhileTheViewIsAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Float> volumes = new ArrayList<>();
        View view = new View(activity);
        // The receiver listens only while the view is attached. A broadcast after removeView must
        // not be reported.
        view.addOnAttachStateChangeListener(new VolumeReceiver(volumes::add));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        Intent change = new Intent("android.media.VOLUME_CHANGED_ACTION");
        activity.sendBroadcast(change);
        // A change for the ring stream is ignored. Only the STREAM_MUSIC change reports the
        // current music volume, 7.
        activity.sendBroadcast(new Intent(change).putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING));
        ShadowLooper.idleMainLooper();
        root.removeView(view);
        activity.sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(7f), volumes);
    }
}
