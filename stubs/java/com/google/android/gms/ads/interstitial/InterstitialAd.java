// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): an interstitial filled by AdFill and shown as the full-screen placeholder.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd {
    private final ResponseInfo mResponseInfo;
    private final AdValue mValue;
    private FullScreenContentCallback mFullScreenContentCallback;
    private OnPaidEventListener mOnPaidEventListener;

    private InterstitialAd(ResponseInfo responseInfo, AdValue value) {
        mResponseInfo = responseInfo;
        mValue = value;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        AdFill.request(context, adUnitId, adRequest, new AdFill.Callback() {
            @Override
            public void onFilled(ResponseInfo responseInfo, AdValue impressionValue) {
                loadCallback.onAdLoaded(new InterstitialAd(responseInfo, impressionValue));
            }

            @Override
            public void onFailed(LoadAdError error) {
                loadCallback.onAdFailedToLoad(error);
            }
        });
    }

    public ResponseInfo getResponseInfo() {
        return mResponseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mFullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        mOnPaidEventListener = listener;
    }

    /**
     * Every call shows the screen again and repeats showed, impression and paid, unlike the SDK,
     * which reports a second show to onAdFailedToShowFullScreenContent.
     */
    public void show(Activity activity) {
        FullScreenPlaceholder.show(activity, "Interstitial ad", mFullScreenContentCallback, mOnPaidEventListener, mValue);
    }
}
