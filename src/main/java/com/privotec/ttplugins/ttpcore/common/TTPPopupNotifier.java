/*
 * Forwards popup action requests to a set of listeners, seeded with the Unity core delegate at
 * construction; requestPopupAction logs the action and source, then calls onPopupStatusChanged on
 * each listener.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.unity.TTPUnityCoreDelegate;

import java.util.HashSet;
import java.util.Set;

public class TTPPopupNotifier implements PopupNotifier {

    private static final String TAG = TTPPopupNotifier.class.getSimpleName();

    /**
     * Because this is a HashSet, a listener added twice is notified once, and the call order is
     * unspecified.
     */
    private final Set<NotifyPopupListener> mPopupListeners = new HashSet<>();

    public TTPPopupNotifier(TTPUnityCoreDelegate ttpUnityCoreDelegate) {
        mPopupListeners.add(ttpUnityCoreDelegate);
    }

    // -------------------------------------------------
    // PopupNotifier implementation
    // -------------------------------------------------
    @Override
    public void requestPopupAction(Action action, String source) {
        // A null action throws here before any listener is called.
        Log.d(TAG, "requestPopupAction::" + "action = " + action.name() + ", " + "source = " + source);
        notifyPopupListeners(action, source);
    }

    public void addPopupListener(NotifyPopupListener notifyPopupListener) {
        mPopupListeners.add(notifyPopupListener);
    }

    // -------------------------------------------------
    // Notify popup listeners
    // -------------------------------------------------
    private void notifyPopupListeners(Action action, String source){
        // Listeners must not call addPopupListener from their callback, because the HashSet
        // iterator is fail-fast.
        for (NotifyPopupListener popupListener : mPopupListeners) {
            popupListener.onPopupStatusChanged(action, source);
        }
    }
}
