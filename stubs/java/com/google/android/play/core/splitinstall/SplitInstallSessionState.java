// Stand-in for Play Core's split install session state (needs the Play Store app): one progress report of one install.
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {
    private final int mSessionId;
    private final int mStatus;

    SplitInstallSessionState(int sessionId, int status) {
        mSessionId = sessionId;
        mStatus = status;
    }

    public int sessionId() {
        return mSessionId;
    }

    /** One of the SplitInstallSessionStatus constants. */
    public int status() {
        return mStatus;
    }

    /** Play Core's NO_ERROR: the stand-in reports only sessions that succeed. */
    public int errorCode() {
        return 0;
    }
}
