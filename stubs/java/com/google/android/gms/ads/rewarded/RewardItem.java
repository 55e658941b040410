// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}
