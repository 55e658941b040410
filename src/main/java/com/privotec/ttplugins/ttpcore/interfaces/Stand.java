/*
 * Declares a stand that is checked with isStandReady and shown either by scene ID or from another
 * Activity. Listeners get load, will-show, close and load-failure callbacks, and a failed show
 * carries a FailReason.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import android.app.Activity;

public interface Stand {

    boolean isStandReady();

    boolean showStand(String inSceneID);
    void showStandFromAnotherActivity(Activity activity, String inPromotionLocation);

    void addListener(Listener listener);

    interface Listener {
        void onDidClose();

        void onLoaded();

        void onWillShow();

        void onFailLoading(String error);

        void onDidFailShow(FailReason number);

        enum FailReason {
            NETWORK_UNAVAILABLE,
            NOT_READY,
            ALREADY_SHOWN,
            PROMOTION_PATH_UNKNOWN,
            POPUPS_MGR_DECLINED;
        }
    }

}
