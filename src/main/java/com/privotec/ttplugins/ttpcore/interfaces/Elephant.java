/*
 * Declares a check of whether a package name is a local app, plus listeners told when the
 * installed apps update.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface Elephant {
    void addListener(Listener listener);

    boolean isLocalApp(String packageName);

    interface Listener {
        void onInstalledAppsUpdated();
    }
}
