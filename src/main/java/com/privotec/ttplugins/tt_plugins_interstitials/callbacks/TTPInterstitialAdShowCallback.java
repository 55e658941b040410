/*
 * Wired when the ad loads, so it serves the ad from that load. Every event carries the network
 * name except the failure, which carries the ad error instead.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.callbacks;

import com.google.android.gms.ads.AdError;

/**
 * Full-screen events of the interstitial TTPInterstitialAdsManager shows, on the main thread.
 */
public interface TTPInterstitialAdShowCallback {
    void onAdFailedToShowFullScreenContent(AdError adError);
    void onAdShowedFullScreenContent(String adNetwork);
    void onAdDismissedFullScreenContent(String adNetwork);
    void onAdImpression(String adNetwork);
    void onAdClicked(String adNetwork);
}
