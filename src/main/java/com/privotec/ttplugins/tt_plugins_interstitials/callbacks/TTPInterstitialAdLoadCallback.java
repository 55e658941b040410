/*
 * Lets the caller of cacheAdIfNeeded follow one load. onRequest fires when the request goes out,
 * then onAdLoaded or onAdFailedToLoad, then onPaidEvent each time the loaded ad reports revenue.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Load events of TTPInterstitialAdsManager, on the main thread, with the ad network's name.
 */
public interface TTPInterstitialAdLoadCallback {
    void onRequest();
    void onAdLoaded(InterstitialAd ad, String adNetwork);
    void onAdFailedToLoad(LoadAdError adError, String adNetwork);
    void onPaidEvent(AdValue adValue, String adNetwork);
}
