// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): the result of a full-screen ad load, on the main thread.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
