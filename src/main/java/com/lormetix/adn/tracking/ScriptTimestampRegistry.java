/*
 * Keeps per-key readiness timestamps and listeners in static concurrent maps shared by all
 * callers. markAndNotify records the current elapsedRealtime for a key and calls that key's
 * listener on the calling thread; isFresh later consumes the timestamp and checks its age against
 * TTL_MILLIS.
 */
package com.lormetix.adn.tracking;

import android.os.SystemClock;

import com.lormetix.adn.config.ConfigReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ScriptTimestampRegistry {
   public static final Map<String, Listener> listeners = new ConcurrentHashMap();
   public static final Map<String, Long> timestamps = new ConcurrentHashMap();
   public static final int TTL_MILLIS;

   public static void register(String key, Listener listener) {
      // A second register for the same key replaces the earlier listener.
      listeners.put(key, listener);
   }

   /** 取出并移除时间戳，判断其是否仍在有效期内 */
   public static boolean isFresh(String key) {
      Long timestamp = timestamps.remove(key);
      // The bound is inclusive: marked at 10000 and checked at 10300 with a TTL of 300 gives true,
      // at 10301 false; a second isFresh returns false until the key is marked again.
      return timestamp != null && SystemClock.elapsedRealtime() - timestamp <= TTL_MILLIS;
   }

   public static void clearTimestamp(String key) {
      timestamps.remove(key);
   }

   public static void unregister(String key) {
      listeners.remove(key);
   }

   public static void markAndNotify(String key) {
      // The timestamp is written before the listener runs, so an isFresh call from inside onReady
      // already sees it.
      timestamps.put(key, SystemClock.elapsedRealtime());
      Listener listener = listeners.get(key);
      if (listener != null) {
         listener.onReady();
      }

   }

   static {
      // Read once when the class loads; later config changes do not affect TTL_MILLIS.
      TTL_MILLIS = ConfigReader.getInt("odcpcmad", 300, null, null);
   }

   public interface Listener {
      void onReady();
   }
}
