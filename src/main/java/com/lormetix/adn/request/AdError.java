/*
 * Turns server result codes and thrown network exceptions into AdInternalError values that carry a
 * numeric group and a readable message. Fixed errors are shared static instances that are returned
 * as they are, while cases that append caller text build a new instance on each call. fromCode is
 * a shortcut for fromCodeAndMessage with no extra text, and fromException handles failures that
 * never produced a server code.
 */
package com.lormetix.adn.request;

import android.text.TextUtils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public abstract class AdError {
    public static final AdInternalError UNKNOWN_ERROR = new AdInternalError(4, "Unknown Error");
    public static final AdInternalError INVALID_CONFIG = new AdInternalError(4, "Need a Valid Configuration");
    public static final AdInternalError NOT_INITIALIZED = new AdInternalError(4, "Not Initialized");
    public static final AdInternalError INITIALIZING = new AdInternalError(4, "Initializing or Already Initialized");
    public static final AdInternalError NO_APP_ID = new AdInternalError(4, "No APPID");
    public static final AdInternalError NO_AD_UNIT_ID = new AdInternalError(4, "No Ad Unit ID");
    public static final AdInternalError AD_NO_FILL = new AdInternalError(1, "Ad No Fill");
    public static final AdInternalError LOAD_AD_FIRST = new AdInternalError(5, "Load Ad First");
    public static final AdInternalError AD_ALREADY_SHOWN = new AdInternalError(5, "Ad Has Been Shown");
    public static final AdInternalError AD_EXPIRED = new AdInternalError(5, "Ad Has Expired");
    public static final AdInternalError AGE_RESTRICTED = new AdInternalError(6, "Age Restricted");
    public static final AdInternalError USER_NOT_CONSENT_DEVICE_INFO = new AdInternalError(6, "User Not Consent Device Info");
    public static final AdInternalError USER_REJECTED_SDK = new AdInternalError(6, "User Rejected LormeTix SDK");
    public static final AdInternalError TOKEN_FAILED = new AdInternalError(4, "Failed to obtain token");

    /**
     * Passes null as the extra text, so codes that append it end in the word null: 3000 gives
     * "Server Error - Http Code null". Code 1 falls back to the shared no-fill error.
     */
    public static AdInternalError fromCode(int code) {
        return fromCodeAndMessage(code, null);
    }

    /**
     * Any code without a case, such as 0, 2 or 4006, yields UNKNOWN_ERROR. The group given to the
     * constructor is chosen per case and does not follow the code's thousands digit: 5003 builds a
     * group 4 error, while 5000 to 5002 return group 5 errors.
     */
    public static AdInternalError fromCodeAndMessage(int code, String extraMessage) {
        switch (code) {
            case 1:
                // An empty or null message keeps the shared AD_NO_FILL instance, while "timeout"
                // gives a new error reading "Ad No Fill - timeout".
                if (!TextUtils.isEmpty(extraMessage)) {
                    return new AdInternalError(1, "Ad No Fill - " + extraMessage);
                } else {
                    return AD_NO_FILL;
                }

            case 3000:
                return new AdInternalError(3, "Server Error - Http Code " + extraMessage);

            case 3001:
                return new AdInternalError(3, "Server Error - Invalid Data " + extraMessage);

            case 4000:
                return NOT_INITIALIZED;

            case 4001:
                return INITIALIZING;

            case 4002:
                return new AdInternalError(4, "Not Support Region - code " + extraMessage);

            case 4003:
                return NO_APP_ID;

            case 4004:
                return NO_AD_UNIT_ID;

            case 4005:
                return INVALID_CONFIG;

            case 5000:
                return LOAD_AD_FIRST;

            case 5001:
                return AD_ALREADY_SHOWN;

            case 5002:
                return AD_EXPIRED;

            case 5003:
                return new AdInternalError(4, "Error Parameters - " + extraMessage);

            case 6000:
                return AGE_RESTRICTED;

            case 6001:
                return USER_NOT_CONSENT_DEVICE_INFO;

            case 6002:
                return USER_REJECTED_SDK;

            default:
                return UNKNOWN_ERROR;
        }
    }

    /**
     * Every outcome uses group 2, whatever the exception type. The checks run in order and the
     * first matching type picks the message.
     */
    public static AdInternalError fromException(Exception e) {
        String message;

        if (e instanceof SocketTimeoutException) {
            message = "Network Error - Timeout";
        } else if (e instanceof UnknownHostException) {
            message = "Network Error - Unknown Host";
        } else if (e instanceof ConnectException) {
            message = "Network Error - No Connect";
        } else if (e instanceof SSLHandshakeException) {
            message = "Network Error - SSL Connect";
        } else {
            // Any other exception, network-related or not, gets the generic text plus its own
            // message, which prints as null when it has none. A null exception fails here on
            // getMessage.
            message = "Network Error - Unknown : " + e.getMessage();
        }

        return new AdInternalError(2, message);
    }
}
