package com.lormetix.adn.connectivity;

import android.telephony.TelephonyManager;

/**
 * The kind of network the device is on; mobile networks by generation.
 */
public enum NetworkType {
    /**
     * Never returned by ofMobile: NONE and WIFI.
     */
    NONE, WIFI, NET_2G, NET_3G, NET_4G, NET_5G, NET_UNKNOWN;

    /**
     * The generation of a TelephonyManager network type.
     */
    public static NetworkType ofMobile(int telephonyType) {
        // These are compile-time constants copied into this class, so the switch runs on devices
        // whose API lacks some of them.
        switch (telephonyType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NET_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // Calls over Wi-Fi through the carrier count as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NET_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NET_5G;
            // Includes NETWORK_TYPE_UNKNOWN and any type added later.
            default:
                return NET_UNKNOWN;
        }
    }
}
