/*
 * Callbacks reporting a rewarded ad's readiness, showing, closing and whether to reward.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface RewardedAdsDelegate {
    void adIsReady();

    void adIsNotReady();

    void adWillShow();

    void adDidClose();

    void adShouldReward();

    void adShouldNotReward();
}
