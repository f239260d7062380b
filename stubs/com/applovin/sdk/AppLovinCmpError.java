// Stand-in for the AppLovin MAX SDK's CMP error: written for this project from the calls its code makes, not the
// vendor's code.
package com.applovin.sdk;

public final class AppLovinCmpError {
    private final String message;

    AppLovinCmpError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
