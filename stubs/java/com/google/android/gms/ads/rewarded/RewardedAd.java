// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): a rewarded video filled by AdFill and shown as
// the full-screen placeholder. The placeholder's video plays for VIDEO_MILLIS on the main looper; watched to the end,
// it grants the reward; closed before that, it grants none.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdFill;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.FullScreenPlaceholder;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    /** How long the placeholder's video plays before it counts as watched to the end. */
    public static final long VIDEO_MILLIS = 5000;

    /**
     * Always one unit of type coins here, whatever the ad unit, while the SDK grants the reward
     * set for the ad unit.
     */
    private static final RewardItem REWARD = new RewardItem() {
        @Override
        public String getType() {
            return "coins";
        }

        @Override
        public int getAmount() {
            return 1;
        }
    };

    private final ResponseInfo mResponseInfo;
    private final AdValue mValue;
    private FullScreenContentCallback mFullScreenContentCallback;
    private OnPaidEventListener mOnPaidEventListener;

    private RewardedAd(ResponseInfo responseInfo, AdValue value) {
        mResponseInfo = responseInfo;
        mValue = value;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        AdFill.request(context, adUnitId, adRequest, new AdFill.Callback() {
            @Override
            public void onFilled(ResponseInfo responseInfo, AdValue impressionValue) {
                loadCallback.onAdLoaded(new RewardedAd(responseInfo, impressionValue));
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
     * Each call shows again and starts a new timer, unlike the SDK, which refuses a second show
     * through onAdFailedToShowFullScreenContent.
     */
    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        final Handler main = new Handler(Looper.getMainLooper());
        final FullScreenContentCallback callback = mFullScreenContentCallback;
        final Runnable videoEnded = new Runnable() {
            @Override
            public void run() {
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(REWARD);
                }
            }
        };
        FullScreenPlaceholder.show(activity, "Rewarded ad", new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                main.postDelayed(videoEnded, VIDEO_MILLIS);
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                }
            }

            @Override
            public void onAdImpression() {
                if (callback != null) {
                    callback.onAdImpression();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(adError);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Closed before the video ended: no reward.
                main.removeCallbacks(videoEnded);
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            }
        }, mOnPaidEventListener, mValue);
    }
}
