/*
 * Thin wrapper over one AdMob AdView, created with the activity. Callers set the size and unit id,
 * attach a listener, load with a request and add getAdView() to their layout. The SDK accepts the
 * size and the unit id only once, before the first loadAd.
 */
package com.privotec.ttplugins.tt_plugins_banners;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;

/**
 * Holds the one AdMob banner view of the banner provider. Made and used on the UI thread.
 */
public class AdViewWrapper {
    private final AdView mAdView;

    public AdViewWrapper(Activity activity) {
        mAdView = new AdView(activity);
    }

    public void setAdSize(AdSize adSize) {
        mAdView.setAdSize(adSize);
    }

    public void setAdUnitId(String adUnitId) {
        mAdView.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        mAdView.setAdListener(adListener);
    }

    public AdView getAdView() {
        return mAdView;
    }

    /**
     * Null until a load has returned a response.
     */
    public ResponseInfo getResponseInfo() {
        return mAdView.getResponseInfo();
    }

    /**
     * Null until an ad has loaded.
     */
    public String getMediationAdapterClassName() {
        ResponseInfo responseInfo = mAdView.getResponseInfo();
        return responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
    }

    public void loadAd(AdRequest adRequest) {
        mAdView.loadAd(adRequest);
    }
}
