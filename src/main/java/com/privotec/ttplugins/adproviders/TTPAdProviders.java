/*
 * Shared ad set-up that the ad modules go through. setConsent stores the consent data and pushes
 * it into the SDK's global request configuration, and initAdmob hands off to the once-per-process
 * initializer. createAdRequestWithExtras then builds each load request from the last stored
 * consent. The consent lives in one volatile field of the single enum instance, so the latest
 * setConsent from any module applies to all of them.
 */
package com.privotec.ttplugins.adproviders;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.List;

/**
 * The ad SDK set-up the interstitial, rewarded video and banner modules share: consent flags pushed
 * before each init, one SDK start per process, and the ad request every module loads with.
 */
public enum TTPAdProviders {
    INSTANCE;

    /**
     * Only logged, and changes no behavior here.
     */
    public enum Source {
        Interstitial,
        RewardedVideo,
        Banners
    }

    private static final String TAG = TTPAdProviders.class.getSimpleName();
    private static final String ADMOB = "admob";

    /**
     * Volatile so that a request built on another thread sees the last consent set. It stays null
     * until setConsent runs.
     */
    private volatile TTPConsentData mConsentData;

    /**
     * Hands the consent flags to the SDK for every later request, and tells the listener what each
     * configured network (here only AdMob) was given.
     */
    public void setConsent(Source source, Activity activity, TTPConsentData consentData, List<String> testDevices, TTPForwardConsentListener listener) {
        Log.d(TAG, "setConsent:source=" + source);
        mConsentData = consentData;
        // The request configuration is global to the SDK, so each call replaces what an earlier
        // call set, test device ids included.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                .setTestDeviceIds(testDevices)
                .setTagForChildDirectedTreatment(consentData.isChildDirected() ?
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE : RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
                .setTagForUnderAgeOfConsent(consentData.isUnderAge() ?
                        RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE : RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
                .build());
        // The listener is optional, and the SDK is configured either way.
        if (listener != null) {
            listener.forwardConsentMode(ADMOB, consentData.requestPersonalizedAds(), consentData.isUnderAge(), consentData.isConsentRequired());
        }
    }

    /**
     * Consent reaches the networks through setConsent, which the modules call before this.
     */
    public void initAdmob(Activity activity, Source source, TTPForwardConsentListener forwardConsentListener, TTPInitAdmobListener listener) {
        Log.d(TAG, "initAdmob:source=" + source);
        // Only the first call in the process starts the SDK, with the activity as its context.
        // Later callers are queued or told at once.
        TTPAdProvidersInitializer.INSTANCE.performOnce(activity, listener);
    }

    /**
     * Without consent for personalized ads, the AdMob adapter gets "npa" = "1".
     */
    public AdRequest createAdRequestWithExtras() {
        Bundle extras = new Bundle();
        // Read once, so the null check and the flag come from the same object.
        TTPConsentData consentData = mConsentData;
        // With no setConsent yet, or gotConsent not true, the extras are {npa: "1"}. With consent,
        // an empty bundle is still attached to the request.
        if (consentData == null || !consentData.requestPersonalizedAds()) {
            extras.putString("npa", "1");
        }
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }
}
