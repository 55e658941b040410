/*
 * Receives AdColony reward callbacks and forwards each one to the shared ads delegate as a reward
 * or no-reward decision under the "adcolony" key.
 */
package com.privotec.rewardedads.providers.adcolony;

import android.util.Log;

import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.rewardedads.ProvidersDelegate;

public class AdColonyDelegate extends ProvidersDelegate implements AdColonyRewardListener {
    private static final String TAG = AdColonyDelegate.class.getSimpleName();

    /**
     * Registers the provider with the shared delegate once per instance, and AdColonyBridge.init
     * creates one instance for each init that passes its key check.
     */
    public AdColonyDelegate(AdsProviderDelegate delegate) {
        this.mDelegate = delegate;
        this.mEnabled = true;
        this.mDelegate.registerProvider("adcolony");
    }

    public void onReward(AdColonyReward reward) {
        // reward.success() alone decides the outcome; the zone id is only logged.
        if(reward.success()) {
            this.mDelegate.adShouldReward("adcolony");
            Log.d(TAG, "ad should reward for zone=" + reward.getZoneID());
        } else {
            this.mDelegate.adShouldNotReward("adcolony");
            Log.d(TAG, "ad should not reward for zone=" + reward.getZoneID());
        }

    }
}
