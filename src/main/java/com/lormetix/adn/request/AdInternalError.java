package com.lormetix.adn.request;

import com.lormetix.adn.ads.LormeTixAdError;
import com.lormetix.adn.prefs.DebugLog;
import com.lormetix.adn.reporting.ErrorReporter;

/**
 * Carries an internal error code and message until it is handed to the public API through
 * toLormeTixAdError.
 */
public class AdInternalError {
    public final int errorCode;
    public final String errorMsg;

    public AdInternalError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Logs this error and converts it to the public LormeTixAdError.
     */
    public LormeTixAdError toLormeTixAdError() {
        // The log and the report flush run on every conversion, so converting the same error twice
        // logs and flushes twice.
        DebugLog.log("[LormeTixAdError] ErrorCode: " + errorCode + ", ErrorMsg: " + errorMsg);
        ErrorReporter.flush();
        return new LormeTixAdError(errorCode, errorMsg);
    }

    @Override
    public String toString() {
        return "AdInternalError{"
                + "errorCode=" + errorCode
                + ", errorMsg='" + errorMsg + '\'' + "}";
    }
}
