/*
 * Declares a rewarded ad service without placements: readiness, show and playing-state checks.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface RewardedAdsService {
    boolean isAdReady();

    boolean showAd();

    boolean isAdPlaying();
}
