// Stand-in for Play Core's SplitCompat (needs the Play Store app): stand-in modules are plain assets, so there is no code to load.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {

    private SplitCompat() {
    }

    /** Returns true: the installed stand-in modules are already reachable through the app's assets. */
    public static boolean install(Context context) {
        // Loads nothing, unlike Play Core, which adds installed splits' code and resources to the
        // context.
        return context != null;
    }
}
