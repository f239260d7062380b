/*
 * Records, for each task, the latest lifecycle stage of every activity in it. It also remembers an
 * activity created while the newest activity of its task was stopped. Each callback writes a stage
 * code into a per-task map keyed by activity hash. onActivityCreated reads the newest entry first
 * to decide what to do with the previous activity's record.
 */
package com.lormetix.adn.prefs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  public static volatile ActivityTracker instance;

  /**
   * Creates the single instance lazily with double-checked locking. The volatile field makes the
   * published instance visible to other threads.
   */
  public static ActivityTracker getInstance() {
    if (instance == null) {
      synchronized (ActivityTracker.class) {
        if (instance == null) {
          instance = new ActivityTracker();
        }
      }
    }
    return instance;
  }

  // Per task: activity hash -> state (1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed).
  public SparseArray stateByTask = new SparseArray<>();
  public int foregroundHash;

  public final LinkedHashMap statesFor(Activity activity) {
    int taskId = activity.getTaskId();
    LinkedHashMap map = (LinkedHashMap) this.stateByTask.get(taskId);
    if (map == null) {
      map = new LinkedHashMap();
      this.stateByTask.put(taskId, map);
    }
    return map;
  }

  public final void setState(Activity activity, int state) {
    statesFor(activity).put(activity.hashCode(), state);
  }

  /**
   * Returns the entry inserted last, or null for a task with no entries. A LinkedHashMap keeps the
   * first insertion order when a key is put again, so this is the activity first recorded most
   * recently, not the one updated most recently.
   */
  public final Map.Entry lastStateEntry(Activity activity) {
    LinkedHashMap stats = statesFor(activity);
    Map.Entry last = null;
    for (Object object : stats.entrySet()) {
      last = (Map.Entry) object;
    }
    return last;
  }

  public final void traceEvent(Activity activity, String event) {
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    Map.Entry lastState = lastStateEntry(activity);
    if (lastState != null) {
      // A stage 6 entry belongs to an activity destroyed during a configuration change. It is
      // dropped before the new activity is recorded.
      if ((Integer) lastState.getValue() == 6) {
        statesFor(activity).remove(lastState.getKey());
      } else if ((Integer) lastState.getValue() == 5) {
        foregroundHash = activity.hashCode();
      }
    }
    traceEvent(activity, "onActivityCreated");
    setState(activity, 1);
  }

  @Override
  public void onActivityStarted(Activity activity) {
    traceEvent(activity, "onActivityStarted");
    setState(activity, 2);
  }

  @Override
  public void onActivityResumed(Activity activity) {
    traceEvent(activity, "onActivityResumed");
    setState(activity, 3);
  }

  @Override
  public void onActivityPaused(Activity activity) {
    traceEvent(activity, "onActivityPaused");
    setState(activity, 4);
  }

  @Override
  public void onActivityStopped(Activity activity) {
    traceEvent(activity, "onActivityStopped");
    setState(activity, 5);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Only a destroy during a configuration change keeps an entry, marked 6, for the next create
    // in the task to find. Any other destroy removes the activity's entry.
    if (activity.isChangingConfigurations()) {
      setState(activity, 6);
    } else {
      statesFor(activity).remove(activity.hashCode());
    }
    if (activity.hashCode() == foregroundHash) {
      foregroundHash = 0;
    }
    traceEvent(activity, "onActivityDestroyed");
  }
}
