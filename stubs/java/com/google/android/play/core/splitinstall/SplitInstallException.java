// Stand-in for Play Core's split install failure (needs the Play Store app): carries a Play Core error code.
package com.google.android.play.core.splitinstall;

public class SplitInstallException extends Exception {
    private final int mErrorCode;

    SplitInstallException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
