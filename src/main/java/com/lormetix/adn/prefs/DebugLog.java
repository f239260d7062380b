/*
 * Writes a message to Logcat at error level under a fixed tag, but only when the settings held by
 * AppContextHolder have debug enabled.
 */
package com.lormetix.adn.prefs;

import android.util.Log;

import com.lormetix.adn.core.AppContextHolder;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DebugLog {
  public static ReentrantReadWriteLock lock;

  static {
    lock = new ReentrantReadWriteLock();
  }

  public static void log(String msg) {

    if (AppContextHolder.get().getSettings().isDebugEnabled()) {
      Log.e("lormetix", msg);
    }

  }
}
