/*
 * Moves a single interstitial through load, cache and show. cacheAdIfNeeded starts one load at a
 * time; on success it stores the ad and its network name, wires the paid and full-screen
 * callbacks, and only then tells the load callback. show takes the stored ad, clears the slot so
 * the next cacheAdIfNeeded may load again, and posts the actual show. mShowing stays true until
 * the caller calls setNotShowing, because nothing in this class resets it. All state is kept in
 * plain fields that both the callers and the load callbacks read and write.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;

import java.util.List;

/**
 * Keeps at most one AdMob interstitial for one ad unit: loads it, shows it once, and reports each
 * event with the name of the network that filled it.
 */
public class TTPInterstitialAdsManager {
    private static final String TAG = TTPInterstitialAdsManager.class.getSimpleName();

    private final Activity mActivity;
    /**
     * Never null: setKey turns null into "", so keyIsEmpty and the load guard need no null check.
     */
    private String mKey;
    /**
     * Starts true, and no method here sets it back once disable has run, so every later
     * cacheAdIfNeeded returns at once.
     */
    private boolean mEnabled = true;
    private boolean mLoading;
    private boolean mShowing;
    private InterstitialAd mInterstitialAd;
    /**
     * Network of the last loaded ad, kept after show clears mInterstitialAd so show can return it
     * and canShowWithoutInternetConnection can still judge it.
     */
    private String mAdNetwork;
    /**
     * Response info of the ad last handed to show, readable while that ad is on screen; the next
     * show replaces it.
     */
    private ResponseInfo mShowingResponseInfo;

    public TTPInterstitialAdsManager(String adUnitKey, Activity activity) {
        mActivity = activity;
        setKey(adUnitKey);
    }

    public boolean keyIsEmpty() {
        return mKey.isEmpty();
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = (key != null) ? key : "";
    }

    public boolean enabled() {
        return mEnabled;
    }

    public void disable() {
        mEnabled = false;
    }

    /** A loaded ad that has not been shown yet. */
    public boolean cached() {
        return mInterstitialAd != null;
    }

    /** No ad loaded and none loading. */
    public boolean notCached() {
        // Serves as the load guard: it is false while a request is pending, so a second
        // cacheAdIfNeeded that arrives before the first is answered does nothing.
        return mInterstitialAd == null && !mLoading;
    }

    public boolean showing() {
        return mShowing;
    }

    public void setNotShowing() {
        mShowing = false;
    }

    public ResponseInfo getResponseFromShowingInterstitial() {
        return mShowingResponseInfo;
    }

    /** Ads from AdColony or ironSource cannot be shown offline. */
    public boolean canShowWithoutInternetConnection() {
        // Example: with mAdNetwork "admob-adcolony" and no network, the result is false. Any other
        // name, or null before any load, gives true without checking the network at all.
        boolean needsConnection = "admob-adcolony".equals(mAdNetwork) || "admob-ironsource".equals(mAdNetwork);
        return !needsConnection || TTPUtils.isNetworkAvailable(mActivity);
    }

    public void cacheAdIfNeeded(final TTPInterstitialAdLoadCallback loadCallback, final TTPInterstitialAdShowCallback showCallback) {
        // The early return calls neither callback, so onRequest fires only for loads that actually
        // start.
        if (!mEnabled || keyIsEmpty() || !notCached()) {
            return;
        }
        Log.d(TAG, "cacheAdIfNeeded: loading " + mKey);
        // Set before onRequest, so a call back into cacheAdIfNeeded from inside onRequest sees a
        // load in flight and returns.
        mLoading = true;
        loadCallback.onRequest();
        InterstitialAd.load(mActivity, mKey, TTPAdProviders.INSTANCE.createAdRequestWithExtras(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                ResponseInfo responseInfo = ad.getResponseInfo();
                // The name is built from the mediation adapter class and, when present, the loaded
                // adapter's ad source name. Every callback below captures this same final value,
                // so the events of this ad keep its network even after a later load overwrites
                // mAdNetwork.
                final String adNetwork = TTPUtils.convertAdMobMedName(responseInfo.getMediationAdapterClassName(),
                        responseInfo.getLoadedAdapterResponseInfo() != null ? responseInfo.getLoadedAdapterResponseInfo().getAdSourceName() : null);
                // State is updated before loadCallback.onAdLoaded runs, so a callback that checks
                // cached() or calls show sees this ad.
                mLoading = false;
                mInterstitialAd = ad;
                mAdNetwork = adNetwork;
                ad.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        loadCallback.onPaidEvent(adValue, adNetwork);
                    }
                });
                // Attached at load time, so every full-screen event of this ad goes to the
                // showCallback passed with the load, not with the show.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        showCallback.onAdClicked(adNetwork);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        showCallback.onAdDismissedFullScreenContent(adNetwork);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // This is the only event passed on without the network name; it carries
                        // the ad error instead.
                        showCallback.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdImpression() {
                        showCallback.onAdImpression(adNetwork);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        showCallback.onAdShowedFullScreenContent(adNetwork);
                    }
                });
                loadCallback.onAdLoaded(ad, adNetwork);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mLoading = false;
                ResponseInfo responseInfo = loadAdError.getResponseInfo();
                // A failed load may carry no response info; null is then passed to
                // convertAdMobMedName in place of an adapter class name.
                loadCallback.onAdFailedToLoad(loadAdError, TTPUtils.convertAdMobMedName(responseInfo != null ? responseInfo.getMediationAdapterClassName() : null));
            }
        });
    }

    /**
     * Shows the cached ad and returns its network, or returns null after telling each listener
     * the show failed.
     */
    public String show(String location, List<TTPInterstitialDelegate> listeners) {
        // This path calls each listener's onShowFailed synchronously and leaves every field
        // unchanged.
        if (!cached()) {
            Log.d(TAG, "show: nothing cached for " + location);
            for (TTPInterstitialDelegate listener : listeners) {
                listener.onShowFailed("no interstitial cached");
            }
            return null;
        }
        final InterstitialAd ad = mInterstitialAd;
        // Cleared before the post, so cached() is false at once and a second show in the same tick
        // fails instead of showing this ad twice. notCached() also turns true, which lets the next
        // load start while this ad is on screen.
        mInterstitialAd = null;
        mShowing = true;
        mShowingResponseInfo = ad.getResponseInfo();
        // Posted, so the caller has marked the show before any event of the ad arrives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ad.show(mActivity);
            }
        });
        // Returns the network of the ad being shown; the load that filled mInterstitialAd set this
        // field together with it.
        return mAdNetwork;
    }
}
