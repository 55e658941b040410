/*
 * Adapts the AdColony SDK to the rewarded-ads provider contract. init reads the application and
 * zone ids from configuration, applies consent options, configures the SDK and starts the first
 * interstitial request. Each request runs on a new thread, and its listener keeps the one cached
 * ad in mAd and reports readiness, showing, closing and expiry to the delegate under the key
 * "adcolony". An unfilled request is retried on a timer, and a closed or expiring ad leads to a
 * new request, so after a successful init the bridge keeps trying to hold one ready ad. Rewards
 * arrive separately through AdColonyDelegate, which init registers as the SDK reward listener.
 */
package com.privotec.rewardedads.providers.adcolony;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

import java.util.Timer;
import java.util.TimerTask;

public class AdColonyBridge extends AdsProviderBridgeImpl {
    private static final String TAG = AdColonyBridge.class.getSimpleName();
    /**
     * The one ad currently held. It is written from SDK listener callbacks, is null until a
     * request fills, and is null again after the ad closes.
     */
    private AdColonyInterstitial mAd;
    /**
     * The same object also becomes mProviderDelegate and the SDK reward listener. It stays null
     * when init finds a missing key.
     */
    private AdColonyDelegate mAdColonyDelegate = null;
    /**
     * The single zone passed to configure and reused by every interstitial request.
     */
    private String mZoneId = "";

    public AdColonyBridge() {
    }

    /**
     * mEnabled and mName are set before the keys are checked, so they are set even when keys are
     * missing. The SDK is configured only when the application id, zone id, store and app version
     * are all non-empty. TextUtils.isEmpty treats null and "" alike, so either value fails the
     * check.
     */
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configFetcher, Activity activity) {
        this.mAd = null;
        this.mEnabled = true;
        this.mName = "adcolony";
        final GlobalData globalData = (GlobalData)ServiceManager.instance().getGlobalData();
        final String store = globalData.getStore();
        final String appVersion = globalData.getAppInfo().getAppVer();
        String applicationId = configFetcher.getString("adColonyApplicationId");
        this.mZoneId = configFetcher.getString("adColonyZoneId");
        if(!TextUtils.isEmpty(applicationId) && !TextUtils.isEmpty(this.mZoneId) && !TextUtils.isEmpty(store) && !TextUtils.isEmpty(appVersion)) {
            this.mAdColonyDelegate = new AdColonyDelegate(delegate);
            this.mProviderDelegate = this.mAdColonyDelegate;
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            // Consent is sent as the string "1" when the consent instructor allows adcolony and
            // "0" otherwise. GDPR is marked as required only when the user is in the EU.
            AdColonyAppOptions appOptions = new AdColonyAppOptions()
                    .setGDPRConsentString((consentInstructor.shouldConsent("adcolony")?"1":"0"))
                    .setGDPRRequired(consentInstructor.isInEU());
            AdColony.setAppOptions(appOptions);
            // Only the one configured zone is registered, and requestInterstitial asks for ads
            // from that same zone.
            AdColony.configure(activity, appOptions, applicationId, new String[]{this.mZoneId});
            AdColony.setRewardListener(this.mAdColonyDelegate);
            Log.d(TAG, "Initialized with applicationId=" + applicationId + " zoneID=" + this.mZoneId);
            // The first request starts right away, so an ad may be ready before any caller asks.
            this.requestInterstitial();
        } else {
            Log.d(TAG, "Initialization failed for missing keys: adColonyApplicationId | adColonyZoneId | store | appVersion");
        }

    }

    /**
     * Each call starts a new thread whose only job is to issue the SDK request. Results come back
     * through the listener, which calls this method again after a not-filled result (following a
     * delay), a close or an expiry. This forms the refresh loop.
     */
    private void requestInterstitial() {
        (new Thread(new Runnable() {
            public void run() {
                AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {
                    public void onRequestFilled(AdColonyInterstitial ad) {
                        AdColonyBridge.this.mAd = ad;
                        // mAd is stored before the delegate hears adIsReady, so a caller reacting
                        // to that event sees isAdReady return true.
                        AdColonyBridge.this.mAdColonyDelegate.mDelegate.adIsReady("adcolony");
                    }

                    public void onRequestNotFilled(AdColonyZone zone) {
                        super.onRequestNotFilled(zone);
                        AdColonyBridge.this.mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        Log.d(AdColonyBridge.TAG, "ad request failed for zone=" + AdColonyBridge.this.mZoneId);
                        // retry the request after 20 seconds
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            public void run() {
                                // One retry per timer, so its thread ends here.
                                timer.cancel();
                                AdColonyBridge.this.requestInterstitial();
                            }
                        }, 20000L);
                    }

                    public void onOpened(AdColonyInterstitial ad) {
                        super.onOpened(ad);
                        AdColonyBridge.this.mAdColonyDelegate.mDelegate.adWillShow("adcolony");
                        Log.d(AdColonyBridge.TAG, "ad will show for zone=" + AdColonyBridge.this.mZoneId);
                    }

                    public void onClosed(AdColonyInterstitial ad) {
                        super.onClosed(ad);
                        // The shown ad is spent, so it is dropped and reported not ready before the
                        // close event, and a replacement is requested afterwards.
                        AdColonyBridge.this.mAd = null;
                        AdColonyBridge.this.mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        AdColonyBridge.this.mAdColonyDelegate.mDelegate.adDidClose("adcolony");
                        Log.d(AdColonyBridge.TAG, "ad did close");
                        AdColonyBridge.this.requestInterstitial();
                    }

                    // The delegate is told the ad is not ready, but mAd is kept. isAdReady still
                    // rejects the ad once isExpired turns true, and the new request replaces mAd
                    // when it fills.
                    public void onExpiring(AdColonyInterstitial ad) {
                        super.onExpiring(ad);
                        AdColonyBridge.this.mAdColonyDelegate.mDelegate.adIsNotReady("adcolony");
                        AdColonyBridge.this.requestInterstitial();
                    }
                };
                AdColony.requestInterstitial(AdColonyBridge.this.mZoneId, listener);
            }
        })).start();
    }

    public boolean isAdReady() {
        // An ad that is still held but has expired counts as not ready. Disabling the bridge also
        // forces false.
        boolean ready = this.mEnabled && this.mAd != null && !this.mAd.isExpired();
        Log.d(TAG, "isAdReady for zone=" + this.mZoneId + " returned " + (ready ? "YES" : "NO"));
        return ready;
    }

    /**
     * Returning true only means show was called. The actual outcome arrives later through
     * onOpened, onClosed and the reward listener.
     */
    public boolean showAd() {
        if(this.isAdReady()) {
            this.mAd.show();
            Log.d(TAG, "showAd for zone=" + this.mZoneId);
            return true;
        } else {
            return false;
        }
    }

    public void onResume(AppLifeCycleResumeState resumeType) {
        Log.d(TAG, "onResume");
        // Only covers the case where no ad is held: none was filled yet, or the last one was
        // closed. An expiring ad relies on the expiry callback instead.
        if(this.mAd == null) {
            this.requestInterstitial();
        }
    }

    public void onPaused() {
        Log.d(TAG, "onPaused");
    }

    /**
     * Checks only the application and zone ids, not the store and app version that init also
     * requires. Null or empty ids fail.
     */
    public boolean validateCredentials(ConfigurationFetcherHelper configFetcher) {
        String applicationId = configFetcher.getString("adColonyApplicationId");
        String zoneId = configFetcher.getString("adColonyZoneId");
        return applicationId != null && !applicationId.isEmpty() && zoneId != null && !zoneId.isEmpty();
    }

    /**
     * Same test as isAdReady without the mEnabled check and without logging.
     */
    public boolean internalIsAdReady() {
        return this.mAd != null && !this.mAd.isExpired();
    }

    /**
     * Rebuilds the same consent options that init applies and pushes them to the SDK. This lets
     * the consent state be refreshed after configure has already run.
     */
    public static void setConsent(Activity activity) {
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setGDPRConsentString((consentInstructor.shouldConsent("adcolony")?"1":"0"))
                .setGDPRRequired(consentInstructor.isInEU());
        AdColony.setAppOptions(appOptions);
    }

    public String getName() {
        return "AdColony";
    }
}
