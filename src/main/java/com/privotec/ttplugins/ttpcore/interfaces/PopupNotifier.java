/*
 * Declares a request to pause or resume popups tagged by a string, with a listener type that
 * receives the same action and tag.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface PopupNotifier {

    void requestPopupAction(Action action, String tag);

    interface NotifyPopupListener {
        void onPopupStatusChanged(Action action, String tag);
    }

    enum Action {
        PAUSE,
        RESUME
    }
}
