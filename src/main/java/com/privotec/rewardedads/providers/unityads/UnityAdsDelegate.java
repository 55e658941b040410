/*
 * Forwards Unity Ads listener events to the host's AdsProviderDelegate under the name "unity-ads".
 * It reports not ready at construction and reports ready only when the SDK names the configured
 * zone. A finished ad sends not ready, then close, then reward or no reward based on the finish
 * state. An error sends not ready and, for three error kinds, also a close.
 */
package com.privotec.rewardedads.providers.unityads;

import android.util.Log;

import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsDelegate extends ProvidersDelegate implements IUnityAdsListener {
    private static final String TAG = UnityAdsDelegate.class.getSimpleName();

    private String mZoneId;

    public UnityAdsDelegate(AdsProviderDelegate delegate, String zoneId){
        mDelegate = delegate;
        mZoneId = zoneId;

        mEnabled = true;

        mDelegate.registerProvider("unity-ads");
        // The host starts in the not-ready state until onUnityAdsReady reports the configured
        // zone.
        mDelegate.adIsNotReady("unity-ads");
    }

    @Override
    public void onUnityAdsReady(String placementId) {
        if (mEnabled) {
            // Readiness of other placements is ignored; start and finish events are not filtered
            // by placement.
            if (mZoneId != null && mZoneId.equals(placementId)) {
                mDelegate.adIsReady("unity-ads");
                Log.d(TAG, "Ad is ready");
            }
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        mDelegate.adWillShow("unity-ads");
        Log.d(TAG, "Ad will show");
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Unlike ApplovinDelegate, the close goes out before the reward verdict; for example,
        // COMPLETED gives adDidClose then adShouldReward, and SKIPPED gives adDidClose then
        // adShouldNotReward.
        mDelegate.adIsNotReady("unity-ads");

        mDelegate.adDidClose("unity-ads");

        if (finishState == UnityAds.FinishState.COMPLETED) {
            mDelegate.adShouldReward("unity-ads");
        } else {
            mDelegate.adShouldNotReward("unity-ads");
        }

        Log.d(TAG, "Ad should " + (finishState == UnityAds.FinishState.COMPLETED ? "" : "not") + " reward");
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
        if (mEnabled) {
            mDelegate.adIsNotReady("unity-ads");
            Log.d(TAG, "Ad is not ready");

            // For these three kinds the host also gets adDidClose, with no reward call; any other
            // kind only marks the ad not ready.
            switch (unityAdsError){
                case NOT_INITIALIZED:
                case SHOW_ERROR:
                case VIDEO_PLAYER_ERROR:
                    Log.e(TAG, "onUnityAdsError: " + unityAdsError.name() + " - calling adDidClose");
                    mDelegate.adDidClose("unity-ads");
                    break;
                default:
                    Log.e(TAG, "onUnityAdsError: " + unityAdsError.name() + " - unhandled!");
                    break;
            }
        }
    }
}
