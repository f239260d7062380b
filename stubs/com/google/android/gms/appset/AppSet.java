// Stand-in for Google Play services' App Set API (play-services-appset), a device service these machines
// lack. Only the members the lormetix SDK calls. The device's app set id is made once, a random UUID kept
// in this app's own prefs file, in the app scope, as a device without other apps of the developer has it.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(final Context context) {
        return () -> new Task<>(() -> {
            SharedPreferences prefs = context.getSharedPreferences("gms_appset", Context.MODE_PRIVATE);
            synchronized (AppSet.class) {
                String id = prefs.getString("app_set_id", null);
                if (id == null) {
                    id = UUID.randomUUID().toString();
                    prefs.edit().putString("app_set_id", id).commit();
                }
                return new AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP);
            }
        });
    }
}
