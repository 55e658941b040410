/*
 * Passed with each show call, so the reward goes to that caller, along with the network captured
 * when show started.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Told, on the main thread, when the user has earned the reward of the rewarded video shown.
 */
public interface TTPRewardedAdRewardListener {
    void onUserEarnedReward(RewardItem rewardItem, String adNetwork);
}
