/*
 * Wired when the ad loads, so the events of a shown ad go to the callback given with its load. The
 * unique id lets the listener tell one ad's show, dismiss and failure from another's.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.google.android.gms.ads.AdError;

/**
 * Full-screen events of the rewarded video TTPRewardedVideoAdsManager shows, on the main thread,
 * with the ad network's name and the ad's unique id (its response id).
 */
public interface TTPRewardedAdShowCallback {
    void onAdFailedToShowFullScreenContent(String adNetwork, String uniqueAdId, AdError adError);
    void onAdShowedFullScreenContent(String adNetwork, String uniqueAdId);
    void onAdDismissedFullScreenContent(String adNetwork, String uniqueAdId);
}
