// Stand-in for the Google Mobile Ads SDK (needs Google's ad servers): told once the SDK has started.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
