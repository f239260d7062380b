package com.lormetix.adn.ads;

/**
 * The error an app's listener receives: a code from the SDK's error model and a message.
 */
public class LormeTixAdError {
    public final int code;
    public final String message;

    public LormeTixAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A null message prints as 'null', since Java string concatenation renders null that way.
        return "LormeTixAdError{code=" + code + ", message='" + message + "'}";
    }
}
