// Stand-in for Google Play services' AppSetIdClient (play-services-appset), see AppSet.
package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;

public interface AppSetIdClient {
    Task<AppSetIdInfo> getAppSetIdInfo();
}
