/*
 * Listens to rewarded-video events for AdmobBridge and relays them to the shared ads delegate
 * under "admob-rv". It keeps the loaded flag that the bridge's isAdReady reads and a rewarded flag
 * that decides whether a close also reports no reward. It also keeps a background flag, set from
 * its own lifecycle registration, that controls timed retries after failed loads. Reloads go back
 * through requestRV after a close, after a failed load while in the foreground, and on resume when
 * the bridge is enabled and nothing is loaded.
 */
package com.privotec.rewardedads.providers.admob;

import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class AdmobDelegate extends ProvidersDelegate implements RewardedVideoAdListener {
    private static final String TAG = AdmobDelegate.class.getName();
    /**
     * Set by onRewarded and reset on every close, so each shown ad starts unrewarded.
     */
    private boolean mRewarded;
    /**
     * Holds the pending retry after a failed load. Pausing cancels it and sets it to null.
     */
    private Timer mTimer;
    private boolean mInBackground;
    private final AdmobBridge mBridge;
    private boolean mIsLoaded = false;

    public AdmobDelegate(AdsProviderDelegate delegate, AdmobBridge bridge)
    {
        mDelegate = delegate;
        mBridge = bridge;
        mRewarded = false;
        mTimer = new Timer();
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            public void onPaused() {
                mInBackground = true;

                if(mTimer != null) {
                    mTimer.cancel();
                }

                mTimer = null;
            }

            public void onResume(AppLifeCycleResumeState resumeType, Object data) {
                mInBackground = false;

                // On resume a reload happens only when the bridge is enabled and no ad is loaded,
                // which replaces any retry dropped during the pause.
                if(mBridge.mEnabled && !mIsLoaded) {
                    mBridge.requestRV();
                }
            }
        });
    }

    public  boolean isLoaded() {
        return mIsLoaded;
    }

    public void onRewardedVideoAdLoaded() {
        mIsLoaded = true;
        Log.v(TAG, "onRewardedVideoAdLoaded");
        // The network name is stored before adIsReady, so a later onRewardedVideoStarted can pass
        // it with adWillShow.
        mBridge.getAdNetworkMediationName();
        mDelegate.adIsReady("admob-rv");
    }

    public void onRewardedVideoStarted() {
        Log.v(TAG, "onRewardedVideoStarted");
        mDelegate.adWillShow("admob-rv", mBridge.getAdNetwork());
    }

    /**
     * Order on close: report not ready, report no reward if onRewarded never fired, reset the
     * flag, report the close, then reload. For example, a skipped video produces adIsNotReady,
     * adShouldNotReward, adDidClose and then a new request.
     */
    public void onRewardedVideoAdClosed() {
        mDelegate.adIsNotReady("admob-rv");
        mIsLoaded = false;
        Log.v(TAG, "onRewardedVideoAdClosed");
        if(!mRewarded) {
            mDelegate.adShouldNotReward("admob-rv");
        }

        mRewarded = false;
        mDelegate.adDidClose("admob-rv");
        mBridge.requestRV();
    }

    public void onRewarded(RewardItem rewardItem) {
        Log.v(TAG, "onRewarded");
        this.mRewarded = true;
        mDelegate.adShouldReward("admob-rv");
    }

    public void onRewardedVideoAdLeftApplication() {
    }

    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        mIsLoaded = false;
        Log.v(TAG, "onRewardedVideoAdFailedToLoad - code - " + errorCode);
        mDelegate.adIsNotReady("admob-rv");
        // retry after 30 seconds, only while in foreground
        if(!mInBackground) {
            // Each failure replaces mTimer with a new timer, and the delay is 30000 ms.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                public void run() {
                    Log.v(TAG, "requesting new rewarded ad.");
                    mBridge.requestRV();
                }
            }, 30000L);
        }

    }

    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
