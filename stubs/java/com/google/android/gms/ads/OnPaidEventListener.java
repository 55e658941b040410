// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): told what an impression earned.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
