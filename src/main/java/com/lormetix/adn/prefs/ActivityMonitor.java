/*
 * Tracks whether the app has a visible activity by following activity lifecycle callbacks, and
 * tells registered listeners when the app moves between foreground and background. The hash of the
 * activity last seen starting or resuming serves as a marker, and zero means none is visible. A
 * start or resume that finds zero dispatches a foreground event, and a stop of the marked activity
 * dispatches a background event. Dispatches and listener changes are posted to BackgroundExecutor,
 * and init must run with an Application context for the callbacks to be registered.
 */
package com.lormetix.adn.prefs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lormetix.adn.threading.BackgroundExecutor;
import com.lormetix.adn.runtime.SdkInitializer;
import com.lormetix.adn.tracking.ClickReturnTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityMonitor {


  /**
   * A callback that returns true is removed from the list right after that call, so it receives
   * only that one event.
   */
  public interface Listener {

    boolean onForeground();

    boolean onBackground();
  }

  public final List listeners = new ArrayList<>();

  public int currentActivityHash;
  /**
   * Stays -1 until the first resumed activity with an intent is seen. It is then fixed at 1 if
   * that intent carried source bounds and at 0 otherwise.
   */
  public volatile int launchedFromLink = -1;
  /**
   * True while a dispatch loop is calling a listener. addListener and removeListener read it to
   * choose between post and postDeferred.
   */
  public volatile boolean dispatching;
  public volatile int state = ActivityMonitor.State.UNKNOWN;
  public Context appContext;
  public volatile Activity currentActivity;

  public final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
      new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
          trace("onActivityCreated", activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
          trace("onActivityDestroyed", activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
          trace("onActivityPaused", activity);

          ClickReturnTracker.onAppBackground();

          // Fills the marker when it is still zero, for example when the callbacks were registered
          // after the activity had already started.
          if (currentActivityHash == 0 && activity != null) {
            currentActivityHash = activity.hashCode();
          }
        }

        @Override
        public void onActivityResumed(Activity activity) {
          trace("onActivityResumed", activity);

          ClickReturnTracker.onReturnToApp();

          currentActivity = activity;

          int oldHash = currentActivityHash;
          if (activity != null) {
            currentActivityHash = activity.hashCode();
          }

          if (oldHash == 0) {
            dispatchForeground();
          }
          if (launchedFromLink < 0 && currentActivity != null && currentActivity.getIntent() != null) {
            launchedFromLink = currentActivity.getIntent().getSourceBounds() == null ? 0 : 1;
          }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
          trace("onActivityStarted", activity);
          int oldHash = currentActivityHash;

          currentActivityHash = activity != null ? activity.hashCode() : oldHash;

          ClickReturnTracker.onAppForeground();

          // Example: with activity B visible, pressing home stops B, its hash matches, the marker
          // becomes 0 and a background event fires. Returning starts B, which sees 0 and fires
          // foreground, and the following resume sees B's hash and fires nothing. Moving from A to
          // B fires nothing, because B starts while A is still marked and A's later stop no longer
          // matches the marker.
          if (oldHash == 0) {
            dispatchForeground();
          }
        }

        @Override
        public void onActivityStopped(Activity activity) {
          trace("onActivityStopped", activity);

          ClickReturnTracker.onLandingStart();

          // Clears the current activity only if the one stopping is the one last resumed. A stop
          // that arrives after the next activity has resumed leaves it in place.
          if (currentActivity == activity) {
            currentActivity = null;
          }

          if (activity != null && activity.hashCode() == currentActivityHash) {
            currentActivityHash = 0;

            dispatchBackground();
          }
        }
      };

  /**
   * Asks DeviceUtils only while the state is still UNKNOWN. After that it returns the value set
   * here or by a dispatch.
   */
  public boolean isForeground() {
    if (state == ActivityMonitor.State.UNKNOWN) {
      if (DeviceUtils.isAppForeground(appContext)) {
        state = ActivityMonitor.State.FOREGROUND;
      } else {
        state = ActivityMonitor.State.BACKGROUND;
      }
    }
    return state == ActivityMonitor.State.FOREGROUND;
  }

  /**
   * The state changes at once on the calling thread, while listeners are called later on the
   * executor.
   */
  public final void dispatchBackground() {
    state = ActivityMonitor.State.BACKGROUND;
    BackgroundExecutor.post(new Runnable() {
      @Override
      public void run() {
        for (Iterator iterator = listeners.iterator();
            iterator.hasNext(); ) {
          Listener listener = (Listener) iterator.next();
          dispatching = true;

          if (listener.onBackground()) {
            iterator.remove();
          }
          dispatching = false;
        }
      }
    });
  }

  public final void dispatchForeground() {
    state = ActivityMonitor.State.FOREGROUND;
    BackgroundExecutor.post(new Runnable() {
      @Override
      public void run() {
        for (Iterator iterator = listeners.iterator();
            iterator.hasNext(); ) {
          Listener listener = (Listener) iterator.next();
          dispatching = true;

          if (listener.onForeground()) {
            iterator.remove();
          }
          dispatching = false;
        }
      }
    });
  }

  public final void trace(String event, Activity activity) {
  }

  /**
   * Registers the lifecycle callbacks only when the application context is an Application.
   * SdkInitializer is initialized in every case with whatever context results, including null.
   */
  public void init(Context context) {
    if (context != null) {
      context = context.getApplicationContext();
    }
    this.appContext = context;

    if (context instanceof Application) {
      Application application = (Application) context;
      application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
      application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
      ClickReturnTracker.registerLifecycle();
    }
    SdkInitializer.getInstance().init(context);
  }

  public void removeListener(final Listener listener) {
    if (listener == null) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        listeners.remove(listener);
      }
    };
    if (dispatching) {
      BackgroundExecutor.postDeferred(runnable);
    } else {
      BackgroundExecutor.post(runnable);
    }
  }

  public void addListener(final Listener listener) {
    if (listener == null) {
      return;
    }
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        if (!listeners.contains(listener)) {
          listeners.add(listener);
        }
      }
    };
    if (dispatching) {
      BackgroundExecutor.postDeferred(runnable);
    } else {
      BackgroundExecutor.post(runnable);
    }
  }

  public static ActivityMonitor getInstance() {
    return Holder.INSTANCE;
  }

  public static abstract class Holder {
    public static final ActivityMonitor INSTANCE = new ActivityMonitor();
  }


  public static abstract class State {
    public static int UNKNOWN = -1;
    public static int BACKGROUND = 0;
    public static int FOREGROUND = 1;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
