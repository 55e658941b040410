/*
 * Moves one rewarded video through load, cache and show. cacheAdIfNeeded starts at most one load;
 * on success it stores the ad with its network and response id and wires the paid and full-screen
 * callbacks. show hands the ad to the main looper and passes the earned reward to that call's
 * reward listener. Unlike the interstitial manager, cached() also requires that nothing is
 * showing. So an ad that loads while another is on screen cannot be shown until the caller calls
 * setNotShowing. State is kept in plain fields shared by the callers and the load callbacks.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdRewardListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;

import java.util.List;

/**
 * Keeps at most one AdMob rewarded video for one ad unit: loads it, shows it once, and reports each
 * event with the name of the network that filled it and the ad's unique id.
 */
public class TTPRewardedVideoAdsManager {
    private static final String TAG = TTPRewardedVideoAdsManager.class.getSimpleName();

    private final Activity mActivity;
    private String mKey;
    private boolean mEnabled = true;
    /**
     * True from the request until onAdLoaded or onAdFailedToLoad clears it.
     */
    private boolean mLoading;
    private boolean mShowing;
    private RewardedAd mRewardedAd;
    private String mAdNetwork;
    private ResponseInfo mShowingResponseInfo;

    public TTPRewardedVideoAdsManager(String key, Activity activity) {
        mActivity = activity;
        setKey(key);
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
    public boolean loaded() {
        // Stays true even while another ad is on screen, which is how it differs from cached().
        return mRewardedAd != null;
    }

    /** A loaded ad that can be shown now: none is on screen. */
    public boolean cached() {
        // Example: ad A is shown and ad B loads during it. loaded() is true, but cached() stays
        // false until setNotShowing, so show would report a failure.
        return loaded() && !mShowing;
    }

    /** No ad loaded and none loading. */
    public boolean notCached() {
        // Ignores mShowing, so a new load may start while an ad is on screen.
        return mRewardedAd == null && !mLoading;
    }

    public boolean showing() {
        return mShowing;
    }

    public void setNotShowing() {
        mShowing = false;
    }

    public ResponseInfo getResponseFromShowingRV() {
        return mShowingResponseInfo;
    }

    public void cacheAdIfNeeded(final TTPRewardedAdLoadCallback loadCallback, final TTPRewardedAdShowCallback showCallback) {
        // The early return calls neither callback, so onRequest fires only for loads that actually
        // start.
        if (!mEnabled || keyIsEmpty() || !notCached()) {
            return;
        }
        Log.d(TAG, "cacheAdIfNeeded: loading " + mKey);
        // Set before onRequest, so a call back into cacheAdIfNeeded from inside onRequest returns
        // without a second load.
        mLoading = true;
        loadCallback.onRequest();
        RewardedAd.load(mActivity, mKey, TTPAdProviders.INSTANCE.createAdRequestWithExtras(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                ResponseInfo responseInfo = ad.getResponseInfo();
                // Built from the mediation adapter class and, when present, the loaded adapter's
                // ad source name. Every callback below captures this value, so a later load cannot
                // change the network that this ad's events report.
                final String adNetwork = TTPUtils.convertAdMobMedName(responseInfo.getMediationAdapterClassName(),
                        responseInfo.getLoadedAdapterResponseInfo() != null ? responseInfo.getLoadedAdapterResponseInfo().getAdSourceName() : null);
                // Fixed per load and passed with every full-screen event, so the receiver can
                // match a dismiss or failure to the ad that showed.
                final String uniqueAdId = responseInfo.getResponseId();
                // Updated before loadCallback.onAdLoaded, so a callback that checks loaded() or
                // calls show sees this ad.
                mLoading = false;
                mRewardedAd = ad;
                mAdNetwork = adNetwork;
                ad.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue adValue) {
                        loadCallback.onPaidEvent(adValue, adNetwork);
                    }
                });
                // Only these three full-screen events reach showCallback; clicks and impressions
                // are not forwarded.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        showCallback.onAdDismissedFullScreenContent(adNetwork, uniqueAdId);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        showCallback.onAdFailedToShowFullScreenContent(adNetwork, uniqueAdId, adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        showCallback.onAdShowedFullScreenContent(adNetwork, uniqueAdId);
                    }
                });
                loadCallback.onAdLoaded(ad, adNetwork);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mLoading = false;
                ResponseInfo responseInfo = loadAdError.getResponseInfo();
                // A failed load may carry no response info; null is then passed as the adapter
                // class name.
                loadCallback.onAdFailedToLoad(loadAdError, TTPUtils.convertAdMobMedName(responseInfo != null ? responseInfo.getMediationAdapterClassName() : null));
            }
        });
    }

    /**
     * Shows the cached ad and returns its network, or returns null after telling each listener
     * the show failed. The reward listener hears when the user has earned the reward.
     */
    public String show(String location, List<TTPRVDelegate> listeners, final TTPRewardedAdRewardListener rewardListener) {
        // Fails both when nothing is loaded and when an ad is already showing; each listener gets
        // onShowFailed and no field changes.
        if (!cached()) {
            Log.d(TAG, "show: nothing cached for " + location);
            for (TTPRVDelegate listener : listeners) {
                listener.onShowFailed();
            }
            return null;
        }
        final RewardedAd ad = mRewardedAd;
        // Copied to a local, so the reward callback and the return value report this ad's network
        // even if a load during the show overwrites mAdNetwork.
        final String adNetwork = mAdNetwork;
        // Cleared before the post, so a second show in the same tick fails, and notCached() turns
        // true so the next load may begin.
        mRewardedAd = null;
        mShowing = true;
        mShowingResponseInfo = ad.getResponseInfo();
        // Posted, so the caller has marked the show before any event of the ad arrives.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ad.show(mActivity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        // rewardListener comes from this show call, so the reward goes to whoever
                        // called show, not to the load's callbacks.
                        rewardListener.onUserEarnedReward(rewardItem, adNetwork);
                    }
                });
            }
        });
        return adNetwork;
    }
}
