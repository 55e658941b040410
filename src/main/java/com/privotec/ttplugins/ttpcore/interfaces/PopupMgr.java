/*
 * Declares the popup gatekeeper. Callers report the current level and each popup's request, show,
 * did-show, failed show and close by source type, and ask shouldShow or shouldShowStatus before
 * displaying one. shouldShowStatus also takes a location and explains its answer through
 * ShouldShowStatus. Listeners are told when all popups have closed.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;

public interface PopupMgr {
    void setLevel(int level);

    void onShow(TTPsourceType type);

    void onShow(TTPsourceType type, String scenePosition, String placementId);

    void onRequestShow(TTPsourceType type);

    void onClose(TTPsourceType type);

    void onShowFailed(TTPsourceType type);

    void addListener(Listener listener);

    void onDidShow(TTPsourceType type);

    boolean shouldShow(TTPsourceType type);

    boolean shouldSendRevenue();

    boolean cacheAdsOnShow();

    ShouldShowStatus shouldShowStatus(TTPsourceType type, String location);

    /**
     * Every constant except SHOULD_SHOW names one reason a show request is declined, and its text
     * describes the threshold check that failed.
     */
    enum ShouldShowStatus {
        SHOULD_SHOW("should show"),
        DECLINED_DISABLED_LOCATION("location is disabled"),
        DECLINED_ALREADY_SHOWING("already showing something else"),
        DECLINED_SESSION_TIME_TO_FIRST_POPUP("session accumulate time is less than sessionTimeToFirstPopup"),
        DECLINED_TIME_BETWEEN_RV_AND_INTER("timePassSinceLastRVDisplay is less than timeBetweenRvAndInter"),
        DECLINED_SESSION_COUNT_TO_FIRST_POPUP("session count is less than firstPopupAtSession"),
        DECLINED_GAME_TIME_TO_FIRST_POPUP("game accumulate time is less than gameTimeToFirstPopup"),
        DECLINED_LEVEL_TO_FIRST_POPUP("current level is less than levelToFirstPopup"),
        DECLINED_TIME_BETWEEN_POPUPS("timePassSinceLastPopupDisplay is less than timeBetweenPopup");

        private final String mText;

        ShouldShowStatus(String text) {
            mText = text;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    interface Listener {
        void onAllPopupsClosed();
    }

}
