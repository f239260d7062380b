package com.lormetix.adn.prefs;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lormetix.adn.core.AppContextHolder;

public abstract class NetworkTypeProvider {
    /**
     * The mobile data network's type, as TelephonyManager names it (13 LTE, 20 NR...); 0 when
     * unknown or not permitted.
     */
    public static int getNetworkType() {
        Context context = AppContextHolder.get().getContext();
        try {
            // No context, no READ_PHONE_STATE permission or no telephony service all throw here
            // and give 0.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType();
        } catch (Throwable e) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }
}
