/*
 * Reports the music stream volume to a VolumeListener whenever the system broadcasts a volume
 * change. As a view attach-state listener, it registers on the application context when the view
 * attaches and unregisters when it detaches. The registered flag prevents a second registration.
 */
package com.lormetix.adn.volume;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;

public class VolumeReceiver extends BroadcastReceiver implements View.OnAttachStateChangeListener {

  public VolumeListener volumeListener;
  public boolean registered;

  public VolumeReceiver(VolumeListener volumeListener) {
    this.volumeListener = volumeListener;
  }

  public void register(Context context) {
    try {
      // Failures are swallowed and registered stays false, so a later attach tries again.
      if (!registered) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.getApplicationContext()
            .registerReceiver(this, filter);
        registered = true;
      }
    } catch (Exception e) {
      // No action
    }
  }

  public void unregister(Context context) {
    if (!registered) {
      return;
    }

    try {
      context.getApplicationContext()
          .unregisterReceiver(this);
      // If unregistering throws, registered stays true and the next call retries.
      registered = false;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!"android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
      return;
    }

    // A broadcast without the stream extra is treated as the music stream.
    int stream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC);
    if (stream != AudioManager.STREAM_MUSIC) {
      return;
    }

    AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    int volume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // The integer stream level is widened to the listener's float parameter.
    volumeListener.onVolumeChanged(volume);
  }

  @Override
  public void onViewAttachedToWindow(View v) {
    register(v.getContext());
  }

  @Override
  public void onViewDetachedFromWindow(View v) {
    unregister(v.getContext());
  }

  public interface VolumeListener {
    void onVolumeChanged(float volume);
  }
}
