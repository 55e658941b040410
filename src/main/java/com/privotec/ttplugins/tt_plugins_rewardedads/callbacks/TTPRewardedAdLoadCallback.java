/*
 * Lets the caller of cacheAdIfNeeded follow one rewarded load. onRequest fires as the request goes
 * out, then onAdLoaded or onAdFailedToLoad, then onPaidEvent each time the loaded ad reports
 * revenue.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * Load events of TTPRewardedVideoAdsManager, on the main thread, with the ad network's name.
 */
public interface TTPRewardedAdLoadCallback {
    void onRequest();
    void onAdLoaded(RewardedAd rewardedAd, String adNetwork);
    void onAdFailedToLoad(LoadAdError adError, String adNetwork);
    void onPaidEvent(AdValue adValue, String adNetwork);
}
