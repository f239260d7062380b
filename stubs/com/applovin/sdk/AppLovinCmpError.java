// Stand-in for the AppLovin MAX SDK's CMP error: written for this project from the calls its code makes, not the
// vendor's code.
package com.applovin.sdk;

public final class AppLovinCmpError {
    public static final int CODE_INTEGRATION_ERROR = 1;

    private final int code;
    private final String message;

    AppLovinCmpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
