// Stand-in for Play Core's split install session statuses (needs the Play Store app): the two statuses the stand-in reports.
package com.google.android.play.core.splitinstall.model;

public final class SplitInstallSessionStatus {
    public static final int DOWNLOADED = 3;
    public static final int INSTALLED = 5;

    private SplitInstallSessionStatus() {
    }
}
