// Stand-in for the LevelPlay SDK: written for this project from the calls its code makes, not the vendor's code.
package com.unity3d.mediation;

public final class LevelPlayAdError {
    private final int errorCode;
    private final String errorMessage;

    public LevelPlayAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "LevelPlayAdError{" + errorCode + ", " + errorMessage + "}";
    }
}
