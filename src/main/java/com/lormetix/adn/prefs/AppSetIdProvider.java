/*
 * Holds the App Set ID and its scope in static fields that a background lookup through the Play
 * services AppSet client fills in. fetch only schedules the lookup, so getAppSetId returns the
 * initial value until a success callback has run.
 */
package com.lormetix.adn.prefs;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

/**
 * Caches the App Set ID and its scope, fetched asynchronously on a worker thread.
 */
public abstract class AppSetIdProvider {
  public static int appSetScope;
  public static String appSetId;
  static {
    appSetId = "";
  }

  public static void fetch(final Context context) {
    ThreadPools.worker.submit(new Runnable() {
      @Override
      public void run() {
        try {
          AppSetIdClient client = AppSet.getClient(context);
          Task<AppSetIdInfo> task = client.getAppSetIdInfo();
          // Only success is listened for. A failed task, or an exception while building the
          // client, leaves the stored ID and scope as they were.
          task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
            @Override
            public void onSuccess(AppSetIdInfo appSetIdInfo) {
              appSetScope = appSetIdInfo.getScope();
              appSetId = appSetIdInfo.getId();
            }
          });
        } catch (Throwable ignore) {

        }
      }
    });
  }

  public static String getAppSetId() {
      return appSetId;
  }
}
