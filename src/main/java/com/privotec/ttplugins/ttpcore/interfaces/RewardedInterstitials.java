/*
 * Declares rewarded interstitials with Boolean options for a session limit and a promotion
 * fallback, plus popup shown and cancelled reports.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface RewardedInterstitials {

    boolean isReady(Boolean sessionLimit);

    boolean show(String placement, Boolean fromPromotionIfFail);

    void popupShown();

    void popupCancelled();

}
