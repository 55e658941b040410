// Stand-in for Play Core's split install listener (needs the Play Store app): told about each install's progress on the main thread.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
