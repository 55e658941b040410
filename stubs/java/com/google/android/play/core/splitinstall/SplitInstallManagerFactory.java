// Stand-in for Play Core's split install (needs the Play Store app): creates the asset-backed stand-in SplitInstallManager.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public final class SplitInstallManagerFactory {

    private SplitInstallManagerFactory() {
    }

    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager(context);
    }
}
