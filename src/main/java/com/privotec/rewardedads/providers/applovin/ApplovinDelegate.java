/*
 * Turns AppLovin SDK callbacks for one rewarded placement into calls on the host's
 * AdsProviderDelegate, every call using the provider name "applovin-rv". A load result becomes
 * ready or not ready, and the start of display becomes will-show. The reward callbacks only record
 * a verdict in mShouldReward, which is delivered when the ad is hidden, so the host gets the
 * reward outcome together with the close. Playback and click events are only logged.
 */
package com.privotec.rewardedads.providers.applovin;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Map;

public class ApplovinDelegate extends ProvidersDelegate implements AppLovinAdLoadListener, AppLovinAdRewardListener, AppLovinAdDisplayListener,
        AppLovinAdVideoPlaybackListener, AppLovinAdClickListener {

    private static final String TAG = ApplovinDelegate.class.getSimpleName();
    /**
     * Set only by userRewardVerified; every other reward outcome clears it. It is read and cleared
     * when the ad is hidden.
     */
    private boolean mShouldReward;

    /**
     * Registers the provider name with the host as soon as it is built, which ApplovinBridge.init
     * does only after a key is found.
     */
    public ApplovinDelegate(AdsProviderDelegate delegate){
        mDelegate = delegate;

        mEnabled = true;
        mShouldReward = false;

        mDelegate.registerProvider("applovin-rv");
    }
    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        mDelegate.adIsReady("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad is ready");

    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        mDelegate.adIsNotReady("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad is not ready");

    }

    @Override
    public void userRewardVerified(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userRewardVerified");
        mShouldReward = true;
    }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userOverQuota");
        mShouldReward = false;
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
        Log.d(TAG, "Rewarded Ads :: Applovin userRewardRejected");
        mShouldReward = false;
    }

    @Override
    public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
        Log.d(TAG, "Rewarded Ads :: Applovin validationRequestFailed with error " + errorCode);
        mShouldReward = false;
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin userDeclinedToViewAd");
        mShouldReward = false;
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        mDelegate.adWillShow("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad will show");
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        // The host sees not-ready, then reward or no reward, then close. The flag is reset once
        // read, so a later ad closed before any reward callback gets no reward.
        mDelegate.adIsNotReady("applovin-rv");
        // Example: userRewardVerified followed by adHidden sends adShouldReward, while
        // userOverQuota followed by adHidden sends adShouldNotReward.
        if(mShouldReward) {
            mDelegate.adShouldReward("applovin-rv");
            Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad should reward");
        }
        else {
            mDelegate.adShouldNotReward("applovin-rv");
            Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad should not reward");
        }
        mShouldReward = false;
        mDelegate.adDidClose("applovin-rv");
        Log.d(TAG, "Rewarded Ads :: Applovin Notification :: Ad did close");

    }

    /**
     * Playback start and end change no state and send nothing to the host.
     */
    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin videoPlaybackBegan");

    }

    /**
     * percentViewed and fullyWatched do not affect the reward; only userRewardVerified sets it.
     */
    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        Log.d(TAG, "Rewarded Ads :: Applovin videoPlaybackBegan");

    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        Log.d(TAG, "Rewarded Ads :: Applovin adClicked");
    }
}
