/*
 * Runs the interstitial ad service: it waits until consent is known, remote config has arrived,
 * the network is up, the app is in the foreground and the ad providers have initialized, and only
 * then asks TTPInterstitialAdsManager to load an ad. On request it shows that ad and reports each
 * load, show, revenue and close step to analytics. Load and show results come back into this same
 * object through its load-callback and show-callback methods. Those methods fan the results out to
 * mListeners, which holds a platform delegate followed by this object. handleCaching is the single
 * gate for loading. It is re-run from lifecycle, connectivity, remote-config, consent, purchase,
 * retry and close events, so a missed chance to load is retried on the next event.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.adproviders.TTPAdProvidersInitializer;
import com.privotec.ttplugins.adproviders.TTPConsentData;
import com.privotec.ttplugins.adproviders.TTPForwardConsentListener;
import com.privotec.ttplugins.adproviders.TTPInitAdmobListener;
import com.privotec.ttplugins.tt_plugins_interstitials.android.TTPNativeInterstitialDelegate;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.unity.TTPUnityInterstitialDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPInterstitialImpl implements Interstitials, TTIDProvider.Listener, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener, TTPInterstitialDelegate, TTPInterstitialAdLoadCallback, TTPInterstitialAdShowCallback {
    private static final String TAG = TTPInterstitialImpl.class.getSimpleName();

    /**
     * Section of TTPConfiguration that holds this service's settings; the ad unit key is read from
     * it under ADMOB_KEY.
     */
    private static final String INTERSTITIALS = "interstitials";
    /**
     * Read from the constructor's iConfiguration argument, not from the TTPConfiguration section.
     */
    private static final String TEST_INTER_DEVICES = "testDevices";
    private static final String ADMOB_KEY = "interstitialsAdMobKey";
    /**
     * Remote-config key for the retry delay after a failed load, in seconds.
     */
    private static final String INTERSTITIAL_CACHING_DELAY_KEY = "interstitialsCachingDelay";

    private static final long INTERSTITIAL_CACHING_DELAY = 30000L; // 30 sec

    @SuppressWarnings("SpellCheckingInspection")
    private static final String[] mRemoteParameters = {ADMOB_KEY, "disableAds"};
    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));
    private final TTPAppInfo mAppInfo;
    private final PopupNotifier mPopupNotifier;
    private final PopupMgr mPopupMgr;
    private final ECPMService mEcpm;
    private final AppsFlyer mAppsFlyer;
    /**
     * Fan-out targets for load, show and close results, in order: the platform delegate first,
     * then this object.
     */
    private final List<TTPInterstitialDelegate> mListeners;
    private final Analytics mAnalytics;
    private final TTPSessionMgr mSessionMgr;
    /**
     * Filled once in the constructor and passed to setConsent each time consent flags are set.
     */
    private final List<String> mTestDevices = new ArrayList<>();
    private final PrivacySettings mPrivacySettings;
    private final TTPInterstitialAdsManager mInterstitialAdsManager;

    /**
     * Starts false and is written only by the connectivity receiver, so handleCaching loads
     * nothing until a connectivity broadcast has reported a network.
     */
    private boolean mConnected;
    /**
     * Location from the last show call; analytics events read it and fall back to "NA" while it is
     * null.
     */
    private String mLocation;
    /**
     * True only when remote config is enabled at construction. It blocks caching until
     * onRemoteConfigReady clears it.
     */
    private boolean mWaitForRemote;
    /**
     * Set by the lifecycle listener; while true, caching is skipped unless forced and failed loads
     * schedule no retry.
     */
    private boolean mApplicationInBG;
    /**
     * Seeded from Billing at construction and updated by noAdsPurchased. While true, nothing is
     * loaded or shown and onLoaded is not broadcast.
     */
    private boolean mNoAdsPurchased;
    /**
     * At most one pending retry after a failed load; it is replaced on each failure and cancelled
     * on pause.
     */
    private Timer mTimer;
    /**
     * Retry delay in seconds, multiplied by 1000 when the Timer is scheduled, so the default 30
     * waits 30000 ms. onRemoteConfigReady resets it to 30 when the key is absent.
     */
    private long mInterstitialsCachingDelay = 30; // seconds
    /**
     * Set when caching was already started as the ad appeared, so the close handler skips its
     * delayed re-cache; actualShow clears it for each new show.
     */
    private boolean mCachingOnShow;

    /**
     * Revenue details of the last paid event, rebuilt by createILRDParametersFor and handed to
     * every listener's onClosed. It stays null until the first paid event.
     */
    private JSONObject mIlrdData;

    /**
     * Passed to both setConsent and initAdmob so that each consent mode forwarded to an ad network
     * is logged as a forwardConsentMode event.
     */
    TTPForwardConsentListener forwardConsentListener = new TTPForwardConsentListener() {
        @Override
        public void forwardConsentMode(String adNetwork, boolean requestPersonalizedAds, boolean isUnderAge, boolean isConsentRequired) {
            sendConsentEvent(adNetwork, requestPersonalizedAds, isUnderAge, isConsentRequired);
        }
    };

    /**
     * Wires this service to the others in the map. It reads the ad key and test devices, registers
     * for lifecycle, remote-config, privacy, billing and connectivity events, and then starts
     * AdMob setup.
     */
    public TTPInterstitialImpl(TTPServiceManager.ServiceMap map, JSONObject iConfiguration) {
        Log.d(TAG, "Interstitials start.");

        mIlrdData = null;
        mPopupNotifier = map.getService(PopupNotifier.class);
        final TTPAppLifeCycleMgr appLifeCycleMgr = map.getService(TTPAppLifeCycleMgr.class);
        // onResume clears the background flag and re-checks caching. onPaused cancels any pending
        // retry timer, so that no timed retry fires while the app is in the background.
        AppLifeCycleOptionalListener listener = new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState iState) {
                Log.d(TAG, "onResume");
                mApplicationInBG = false;
                handleCaching(false);
            }

            @Override
            public void onPaused() {
                Log.d(TAG, "onPaused");
                mApplicationInBG = true;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        };
        appLifeCycleMgr.register(listener);

        mAnalytics = map.getService(Analytics.class);

        RemoteConfig remoteConfig = map.getService(RemoteConfig.class);
        // When remote config is enabled, caching waits for its first answer, because that answer
        // may replace the key or disable ads.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true;
            remoteConfig.addListener(this, mRemoteParametersSet);
        }

        mPrivacySettings = map.getService(PrivacySettings.class);
        mAppInfo = map.getService(TTPAppInfo.class);
        // Registering for identity events is what delivers onConsentUpdate, which retries
        // initAdmob once consent is known.
        if (mPrivacySettings != null) {
            ((TTIDProvider) mPrivacySettings).registerToTTID(this);
        }

        Billing billing = map.getService(Billing.class);
        // Without a Billing service, ads are treated as not removed.
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            mNoAdsPurchased = billing.isNoAdsItemPurchased();
        } else {
            mNoAdsPurchased = false;
        }

        mPopupMgr = map.getService(PopupMgr.class);
        mEcpm = map.getService(ECPMService.class);

        mAppsFlyer = map.getService(AppsFlyer.class);

        mSessionMgr = map.getService(TTPSessionMgr.class);
        mListeners = new ArrayList<>();
        TTPUnityMessenger messenger = map.getService(TTPUnityMessenger.class);
        // With a Unity messenger present, results go to the messenger-backed delegate; otherwise a
        // native delegate bound to the activity receives them.
        mListeners.add((messenger != null) ?
                new TTPUnityInterstitialDelegate(messenger) : //if unity  - dont show native ui calls
                new TTPNativeInterstitialDelegate(mAppInfo.getActivity()));
        // This object is registered as a listener after the platform delegate. Its own onClosed
        // and onShowFailed then run for every broadcast (its onShown runs once, from actualShow),
        // and they pause and resume popups through PopupMgr and PopupNotifier.
        mListeners.add(this);

        TTPConfiguration configuration = map.getService(TTPConfiguration.class);
        JSONObject config = configuration.getConfiguration(INTERSTITIALS);
        // The key defaults to an empty string. With an empty key, cacheAd returns early and show
        // sends a fakeImpression event instead of showing an ad.
        String key = config.optString(ADMOB_KEY, "");
        Log.v(TAG, "initInterstitialService:key=" + key);

        mInterstitialAdsManager = new TTPInterstitialAdsManager(key, mAppInfo.getActivity());

        JSONArray testDevices = null;
        // Entries for which optString yields null are skipped; a missing or non-array value leaves
        // the list empty.
        if (iConfiguration != null) {
            testDevices = iConfiguration.optJSONArray(TEST_INTER_DEVICES);

        }
        if (testDevices != null) {
            for (int i = 0; i < testDevices.length(); i++) {
                String stringValue = testDevices.optString(i, null);
                if (stringValue != null) {
                    mTestDevices.add(stringValue);
                }
            }
        }
        mApplicationInBG = false;
        IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each connectivity broadcast recomputes mConnected and re-checks caching, so a load
        // blocked by a lost connection starts once the network returns.
        BroadcastReceiver networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mConnected = TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
                Log.d(TAG, "onConnectivityChanged:: connected - " + mConnected);
                handleCaching(false);
            }
        };
        mAppInfo.getActivity().registerReceiver(networkReceiver, connectionFilter);

        // Called last, because its completion callback runs handleCaching, which reads the manager
        // and the flags set above.
        initAdmob();
    }

    private void initAdmob() {
        // While consent is still UNKNOWN, setup is deferred; onConsentUpdate calls this method
        // again later.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            return;
        }
        Log.d(TAG, "initAdmob");
        setGlobalConsentFlags();
        // Consent flags are pushed before initialization; the listener re-checks caching once
        // AdMob reports it is ready.
        TTPAdProviders.INSTANCE.initAdmob(mAppInfo.getActivity(), TTPAdProviders.Source.Interstitial, forwardConsentListener, new TTPInitAdmobListener() {
            @Override
            public void admobInitialized() {
                Log.d(TAG, "initAdmob::admobInitialized");
                handleCaching(false);
            }
        });
    }

    /**
     * Final step before a load. It passes this object as both the load and the show callback, so
     * all results come back to the methods below.
     */
    private void cacheAd() {
        Log.d(TAG, "cacheAd");
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitialImpl::cacheAd");

        if (mInterstitialAdsManager.keyIsEmpty()) {
            Log.d(TAG, "Missing interstitial key - ad will not load");
            return;
        }
        mInterstitialAdsManager.cacheAdIfNeeded(this, this);
    }

    /**
     * Create params for firebase - "custom_ad_impression" event
     * @param iAdValue The adValue object for firebase
     * @param iAdNetwork The adNetwork string
     * @return The params in JSONObject format
     */
    private JSONObject createFirebaseAdImpressionEvent(AdValue iAdValue, String iAdNetwork){
        // A null AdValue produces "NA" for value and currency; the local log in
        // onAdShowedFullScreenContent relies on this.
        JSONObject customAdImpressionParam = new JSONObject();
        try {
            customAdImpressionParam.put("value", (iAdValue != null) ? TTPUtils.getNormalizedRevenueValueFromMicros(iAdValue.getValueMicros()) : "NA");
            customAdImpressionParam.put("ad_format", "Interstitial");
            customAdImpressionParam.put("ad_platform", "admob");
            customAdImpressionParam.put("currency", (iAdValue != null) ? iAdValue.getCurrencyCode() : "NA");
            customAdImpressionParam.put("ad_source", iAdNetwork);
            customAdImpressionParam.put("ad_unit_name", "NA");

        }catch (JSONException e){
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params");
            e.printStackTrace();
        }
        return customAdImpressionParam;
    }

    /**
     * Send event to send - "custom_ad_impression"
     *
     * @param iAdValue The adValue object for firebase
     * @param iAdNetwork The adNetwork string
     */
    private void sendFirebaseAdImpressionEvent(AdValue iAdValue, String iAdNetwork){

        if (mAnalytics == null) {
            return;
        }

        mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "custom_ad_impression", createFirebaseAdImpressionEvent(iAdValue, iAdNetwork), false, true);
    }

    /**
     * Builds the ILRD parameters for the adShow event and, as a side effect, replaces mIlrdData,
     * which is later handed to listeners on close. Any JSONException leaves whatever fields were
     * already added.
     */
    private JSONObject createILRDParametersFor(AdValue iAdValue, String iAdNetwork) {
        JSONObject jsonParams = new JSONObject();
        try {
            mIlrdData = new JSONObject();

            mIlrdData.put("network", iAdNetwork);
            // Revenue from the "admob-localcrosspromo" network is reported as 0 in the event,
            // while mIlrdData below still records the converted value.
            jsonParams.put("ilrd_publisher_revenue", (iAdNetwork.equals("admob-localcrosspromo")) ? 0f : TTPUtils.getNormalizedRevenueValueFromMicros(iAdValue.getValueMicros()));
            jsonParams.put("ilrd_precision", TTPUtils.convertPrecisionType(iAdValue.getPrecisionType()));

            mIlrdData.put("revenue", TTPUtils.getNormalizedRevenueValueFromMicros(iAdValue.getValueMicros()));
            mIlrdData.put("currency", iAdValue.getCurrencyCode());
            mIlrdData.put("precision", TTPUtils.convertPrecisionType(iAdValue.getPrecisionType()));

        } catch ( JSONException e) {
            Log.e(TAG, "failed to create ILRD params. exception - " + e);
            e.printStackTrace();
        }

        return jsonParams;
    }

    /**
     * Without a PrivacySettings service, an empty privacy map is used to build the consent data.
     */
    private void setGlobalConsentFlags() {
        HashMap<String, Object> privacyMap = new HashMap<>();
        if (mPrivacySettings != null) {
            privacyMap = mPrivacySettings.getPrivacyMap();
        }
        TTPConsentData consentData = new TTPConsentData(privacyMap);
        TTPAdProviders.INSTANCE.setConsent(TTPAdProviders.Source.Interstitial, mAppInfo.getActivity(),  consentData, mTestDevices, forwardConsentListener);
    }

    //region show
    void sendFakeImpression(String iLocation) {
        // Logs a fakeImpression event with the location to the Firebase target and to the second
        // event sink, each only if present. show calls it when no ad key is set.
        JSONObject params = new JSONObject();
        try {
            params.put("location", iLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mAnalytics != null) {

            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "fakeImpression", params, false, true);
        }
        if (mAppsFlyer != null) {
            mAppsFlyer.logEvent("fakeImpression", params);
        }


    }

    //endregion

    //region implementation of Interstitials
    @Override
    public boolean show(String iLocation) {
        // Returns true only when an ad was actually shown. The show path is: PopupMgr decision,
        // readiness check, network-capability check, actualShow, and a gameAdLocation event that
        // is sent in every case.
        Log.d(TAG, "show: " + iLocation);
        // Read before any show attempt, so gameAdLocation reports the cache state at request time.
        boolean isCached = mInterstitialAdsManager.cached();

        if (mInterstitialAdsManager.keyIsEmpty()) {
            sendFakeImpression(iLocation);
        }

        // Without a PopupMgr, the decision stays SHOULD_SHOW and the value logged is that status's
        // string.
        PopupMgr.ShouldShowStatus shouldShow = PopupMgr.ShouldShowStatus.SHOULD_SHOW;
        if (mPopupMgr != null) {
            shouldShow = mPopupMgr.shouldShowStatus(TTPsourceType.TTP_INTERSTITIAL, iLocation);
        }
        String popupMgrStatus = shouldShow.toString();

        // Stored before showing, because the show and close callbacks read it for their events.
        mLocation = iLocation;
        boolean showInterstitials = isReadyActualShow(shouldShow);
        boolean isSuccess = false;
        if (showInterstitials) {
            // When the loaded ad's provider needs a connection that is not there, every listener
            // gets onFailedLoading and the logged decision becomes "NA".
            if (mInterstitialAdsManager.canShowWithoutInternetConnection()) {
                isSuccess = actualShow(iLocation); //will call onShown
            } else {
                for (TTPInterstitialDelegate listener : mListeners) {
                    listener.onFailedLoading("adcolony or ironsource and internet is not connected");
                }
                popupMgrStatus = "NA";
            }
        }
        sendGameAdLocation(iLocation, popupMgrStatus, isCached);

        return isSuccess;
    }

    /**
     * Notifies PopupMgr, clears mCachingOnShow for this show and asks the manager to show. A
     * non-null provider name means success.
     */
    private boolean actualShow(String iLocation) {
        if (mPopupMgr != null)  mPopupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);
        mCachingOnShow = false;
        String successfulProvider = mInterstitialAdsManager.show(iLocation, mListeners);

        if(successfulProvider != null) {
            // Run directly on this object, which pauses other popups; the later show callback
            // skips this object so the pause is not requested twice.
            onShown(successfulProvider);
            // After a successful show, every listener is told the loaded ad has been used, so none
            // still treats an ad as ready.
            for (TTPInterstitialDelegate delegate : mListeners) {
                delegate.onFailedLoading("ad spent");
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isReady() {
        // Public readiness check. It asks PopupMgr's boolean shouldShow, whereas show uses the
        // status it already fetched through isReadyActualShow.
        if ((mPopupMgr != null && ! mPopupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL)) || mNoAdsPurchased) {
            return false;
        }

        return mInterstitialAdsManager.cached();
    }

    private boolean isReadyActualShow(PopupMgr.ShouldShowStatus shouldShow) {
        // Same rule as isReady, but it reuses the status fetched in show, so PopupMgr is asked
        // only once per show call.
        if ((mPopupMgr != null && shouldShow != PopupMgr.ShouldShowStatus.SHOULD_SHOW) || mNoAdsPurchased) {
            return false;
        }
        return mInterstitialAdsManager.cached();
    }

    @Override
    public boolean isViewVisible() {
        return mInterstitialAdsManager.showing();
    }
    //endregion

    private void handleCaching(boolean iForce) {
        // Loads an ad only when consent is known, ads are not removed, the app is in the
        // foreground (or iForce is set), the network is up, remote config has arrived, the manager
        // is enabled and provider initialization has finished once. If an ad is already cached,
        // every listener is told again through onLoaded instead. If the manager reports neither
        // cached nor not cached, nothing happens.
        Log.d(TAG, "handleCaching");

        // check GDPR
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }
        // iForce bypasses only the background check; every other condition still applies.
        if (!mNoAdsPurchased && (!mApplicationInBG || iForce) && mConnected && !mWaitForRemote && mInterstitialAdsManager.enabled()
                && TTPAdProvidersInitializer.INSTANCE.didFinishPerformOnce()) {
            if (mInterstitialAdsManager.notCached()) {
                cacheAd();
            } else if (mListeners != null && mInterstitialAdsManager.cached()) {
                for (TTPInterstitialDelegate delegate : mListeners) {
                    delegate.onLoaded();
                }
            }
        }
    }

    private boolean cacheAdsOnShow() {
        // False without a PopupMgr, so caching is then never started from the show callback.
        return (mPopupMgr != null) && mPopupMgr.cacheAdsOnShow();
    }

    /**
     * Logs a uiInteraction event to a second analytics target, with the interstitial treated as a
     * popup at the current location.
     */
    private void sendUiInteractionEvent(String iAction) {
        JSONObject params = new JSONObject();
        try {
            params.put("UIAction", iAction);
            params.put("UILocation", mLocation != null ? mLocation : "NA");
            params.put("UIName", "interstitial");
            params.put("UIType", "Popup");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mAnalytics != null) {
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "uiInteraction", params, false, true);
        }
    }

    private JSONObject getAdShowEventParams(String adNetwork) {
        // Create event params from shown ad response info.
        ResponseInfo responseInfo = mInterstitialAdsManager.getResponseFromShowingInterstitial();
        // Starts from the mediation fields of the ad being shown, then adds the location,
        // provider, type flags and session number.
        JSONObject adShowParams = createParamsForEventFromResponse(responseInfo);
        try {
            adShowParams.put("location", mLocation != null ? mLocation : "NA");
            adShowParams.put("adProvider", adNetwork);
            adShowParams.put("adType", INTERSTITIAL_AD_TYPE);

            // ad type shown
            adShowParams.put("rvShown", 0);
            adShowParams.put("interShown", 1);
            adShowParams.put("bannerShown", 0);
            adShowParams.put("openAdShown", 0);
            adShowParams.put("rewardedInterShown", 0);

            // A JSONException here leaves the params that were already set and is only logged.
            adShowParams.put("sessionIndex", mSessionMgr.getSessionNumber());
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params for adShow event. exception - " + e);
            e.printStackTrace();
        }
        return adShowParams;
    }

    private static final String INTERSTITIAL_AD_TYPE = "INTERSTITIAL";
    /**
     * Logs an adRequest event to the Firebase target with only the ad type.
     */
    private void sendAdRequestEvent() {
        try {
            // create params for this event:
            JSONObject adRequestParams = new JSONObject();
            adRequestParams.put("adType", INTERSTITIAL_AD_TYPE);

            // send log "adRequest"
            if (mAnalytics != null) mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adRequest", adRequestParams, false, true);

        } catch (JSONException e) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded video. exception -" + e);
            e.printStackTrace();
        }
    }

    /**
     * Logs adIsReady with the mediation fields of the given response; onAdLoaded passes true and
     * onAdFailedToLoad passes false.
     */
    private void sendAdReadyEvent(boolean iIsReady, String iAdProvider, ResponseInfo iResponseInfo) {
        try {
            // create params for this event:
            JSONObject readyParams = createParamsForEventFromResponse(iResponseInfo);
            readyParams.put("adProvider", iAdProvider);
            readyParams.put("adType", INTERSTITIAL_AD_TYPE);
            readyParams.put("isReady", iIsReady);

            // send log "adIsReady"
            if (mAnalytics != null) mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adIsReady", readyParams, false, true);

        } catch (JSONException e) {
            Log.e(TAG, "failed to sendAdReadyEvent to log rewarded video. exception -" + e);
            e.printStackTrace();
        }
    }

    private JSONObject createParamsForEventFromResponse(ResponseInfo iResponseInfo) {
        JSONObject params = new JSONObject();
        // A null ResponseInfo, a missing loaded adapter or missing extras each turn into "NA" for
        // the affected field.
        AdapterResponseInfo loadedAdapterResponseInfo = (iResponseInfo != null) ? iResponseInfo.getLoadedAdapterResponseInfo() : null;
        Bundle responseExtras = (iResponseInfo != null) ? iResponseInfo.getResponseExtras() : null;

        try {
            params.put("mediation_instance_id", (loadedAdapterResponseInfo != null) ? loadedAdapterResponseInfo.getAdSourceInstanceId() : "NA" );
            // Bundle.getString returns null for an absent key, which is also replaced by "NA".
            String res = (responseExtras != null) ? responseExtras.getString("mediation_group_name") : "NA";
            params.put("mediation_group_name", (res == null) ? "NA" : res);
            res = (responseExtras != null) ? responseExtras.getString("mediation_ab_test_name") : "NA";
            params.put("mediation_ab_test", (res == null) ? "NA" : res);
            res = (responseExtras != null) ? responseExtras.getString("mediation_ab_test_variant") : "NA";
            params.put("mediation_ab_variant", (res == null) ? "NA" : res);

        } catch (JSONException e) {
            Log.e(TAG, "failed to createParamsForEventFromResponse. exception -" + e);
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Does nothing without an analytics service. Otherwise it logs adShow to the given target,
     * with the ILRD values merged over the base params.
     */
    private void sendAdShowEvent(long type, JSONObject iILRDParameters, String iAdNetwork) {
        if (mAnalytics == null) {
            return;
        }
        JSONObject primaryParams = getAdShowEventParams(iAdNetwork);

        // add ILRD data.
        if (iILRDParameters != null) {
            // JSONObject.put replaces values, so an ILRD key equal to a base key would overwrite
            // the base value.
            Iterator<String> keys = iILRDParameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    primaryParams.put(key, iILRDParameters.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        mAnalytics.logEvent(type, "adShow", primaryParams, false, true);
    }

    /**
     * Reports the consent mode forwarded to one ad network; it is called through
     * forwardConsentListener.
     */
    private void sendConsentEvent(String iAdNetwork, boolean iIsRequestPersonalizedAds, boolean iIsUnderAge, boolean iIsConsentRequired) {
        try {
            if (mAnalytics != null) {
                JSONObject params = new JSONObject();
                params.put("adNetwork", iAdNetwork);
                params.put("isConsentRequired", iIsConsentRequired);
                params.put("isUnderAge", iIsUnderAge);
                params.put("requestPersonalizedAds", iIsRequestPersonalizedAds);
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "forwardConsentMode", params, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent on every show call, successful or not, with the PopupMgr decision or "NA" and the cache
     * state at request time.
     */
    private void sendGameAdLocation(String iLocation, String iPopupMgrStatus, boolean isCached) {
        try {
            if (mAnalytics != null) {
                JSONObject params = new JSONObject();
                params.put("adType", INTERSTITIAL_AD_TYPE);
                params.put("location", iLocation);
                params.put("popupMgrDecision", iPopupMgrStatus);
                params.put("cached", isCached);
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "gameAdLocation", params, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //region ttid listener
    @Override
    public void onReceivedTTID(String ignored) {
    }

    /**
     * Consent may have moved from UNKNOWN to a decision, so AdMob setup is retried; initAdmob
     * returns early again if consent is still unknown.
     */
    @Override
    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate");
        initAdmob();
    }
    //endregion

    /**
     * PRIVATE - error code.
     */

    private String getInterstitialLoadErrorFromCodeError(int iValue) {
        // Maps the four AdRequest error codes to readable text. Any other code falls through to
        // the format below, so code 9 gives "Unknown Error (code 9)".
        switch(iValue) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR: return "Internal Error. Something happened internally; for instance, an invalid response was received from the ad server.";
            case AdRequest.ERROR_CODE_INVALID_REQUEST: return "Invalid Request. The ad request was invalid; for instance, the ad unit ID was incorrect.";
            case AdRequest.ERROR_CODE_NETWORK_ERROR: return "Network Error. The ad request was unsuccessful due to network connectivity.";
            case AdRequest.ERROR_CODE_NO_FILL: return "No Fill. The ad request was successful, but no ad was returned due to lack of ad inventory.";
        }

        return String.format("Unknown Error (code %s)", iValue);
    }

    //region get version
    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("4.1.0.70.5");
    }
    //endregion

    //region TTPNoAdsItemPurchased
    @Override
    public void noAdsPurchased(boolean iNoAdsPurchased) {
        // Turning the flag off re-checks caching. Turning it on leaves any loaded ad with the
        // manager, but tells every listener loading failed, and isReady and show then refuse.
        mNoAdsPurchased = iNoAdsPurchased;
        if (!iNoAdsPurchased) {
            handleCaching(false);
        } else {
            Log.v(TAG, "disabling due to noAds purchase");
            for (TTPInterstitialDelegate delegate : mListeners) {
                delegate.onFailedLoading("No Ads purchased - disabling Interstitial service");
            }
        }
    }
    //endregion

    private void logAnalytics(String iEvent, String iAdProvider) {
        // Logs to the TT analytics target only for the three event names below; any other name, or
        // a null name, logs nothing.
        if (mAnalytics == null) {
            return;
        }
        if ((iEvent == null)) {
            return;
        }

        try {
            // The request event carries no params, while the other two carry the provider.
            if (iEvent.equals("Interstitial Ad Request")) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, iEvent, null, false, true);
            }

            JSONObject subValues = new JSONObject();
            subValues.put("adProvider", iAdProvider);

            if (iEvent.equals("Interstitial Ad Is Ready")) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, iEvent, subValues, false, true);
            }
            if (iEvent.equals("Interstitial Ad Impression")) {
                subValues.put("location", mLocation != null ? mLocation : "NA");
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, iEvent, subValues, false, true);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //region RemoteConfig.Listener
    @Override
    public void onRemoteConfigReady(JSONObject iParameters) {
        // Applies the remote ad key, the disable switch and the retry delay, then clears
        // mWaitForRemote and re-checks caching. This runs even when iParameters is null.
        Log.d(TAG, "onRemoteConfigReady::parameters=" + iParameters);
        if (iParameters != null) {
            if (iParameters.has(ADMOB_KEY)) {
                // Only replaces the key when the parameter is present; a present but non-string
                // value becomes an empty key and then disables the service below.
                String newKey = iParameters.optString(ADMOB_KEY, "");
                mInterstitialAdsManager.setKey(newKey);
            }

            // The default is the current disabled state, so a missing "disableAds" changes
            // nothing. Because only disable is called, a false value never re-enables the manager.
            boolean disableAds = iParameters.optBoolean("disableAds", !mInterstitialAdsManager.enabled());

            if (disableAds) {
                mInterstitialAdsManager.disable();
            }

            // An empty key or the literal "disable" turns the service off as well.
            if (mInterstitialAdsManager.getKey().isEmpty() || mInterstitialAdsManager.getKey().equals("disable")) {
                mInterstitialAdsManager.disable();
            }

            if (!mInterstitialAdsManager.enabled()) Log.v(TAG, "disabling due to remote configuration");
            mInterstitialsCachingDelay = iParameters.optLong(INTERSTITIAL_CACHING_DELAY_KEY, 30);
            Log.v(TAG, String.format("onRemoteConfigReady: interstitials caching delay is %d sec", mInterstitialsCachingDelay));
        }
        Log.v(TAG, "onRemoteConfigUpdate: key = " + mInterstitialAdsManager.getKey());

        // Cleared after the updates above, so the first caching attempt already uses the remote
        // key.
        mWaitForRemote = false;
        handleCaching(false);
    }
    //endregion

    // region TTPInterstitialDelegate

    @Override
    public void onLoaded() {
        // This object's own load results are only logged; the platform delegate in mListeners
        // handles them for the app.
        Log.d(TAG, "onLoaded:");
    }

    @Override
    public void onFailedLoading(String iErrorMessage) {
        Log.d(TAG, "onFailedLoading:error=" + iErrorMessage);
    }

    @Override
    public void onShown(String adNetwork) {
       // Records the show with PopupMgr and pauses other popups until onClosed resumes them.
       if (mPopupMgr != null) mPopupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL, mLocation, adNetwork);
       if (mPopupNotifier != null)
           mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
    }

    @Override
    public void onShowFailed(String message) {
        // Lets PopupMgr release the show slot it reserved in onRequestShow.
        if (mPopupMgr != null) mPopupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL);
    }

    @Override
    public void onClosed(JSONObject ilrdParameters) {
        // Closes the PopupMgr show and resumes the popups paused in onShown.
        if (mPopupMgr != null) mPopupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL);

        if (mPopupNotifier != null)
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());
    }

    // endregion

    // region TTPInterstitialAdLoadCallback

    /**
     * Log events to our loggers
     */
    @Override
    public void onRequest() {
        // Logs the load request to both analytics paths before the manager's load completes.
        logAnalytics("Interstitial Ad Request", null);
        sendAdRequestEvent();
    }

    @Override
    public void onAdLoaded(InterstitialAd ad, String adNetwork) {
        // Collects each adapter's class name and latency from the response for the load-info
        // report.
        List<Pair<String, Long>> adLoadedInfo = new ArrayList<>();
        for (AdapterResponseInfo adapterStatus : ad.getResponseInfo().getAdapterResponses()) {
            Pair<String, Long> pair = new Pair<>(adapterStatus.getAdapterClassName(), adapterStatus.getLatencyMillis());
            adLoadedInfo.add(pair);
        }
        TTPUtils.sendAdLoadedInfo("INTERSTITIAL", adLoadedInfo, mAnalytics);

        Log.d(TAG,  ": interstitialDidReceiveAd:adNetwork=" + adNetwork);
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdLoaded:adNetwork=" + adNetwork);
        sendAdReadyEvent(true, adNetwork, ad.getResponseInfo());

        // When ads were removed while loading, the ready event is still logged, but listeners are
        // not told the ad is loaded.
        if (!mNoAdsPurchased) {
            logAnalytics("Interstitial Ad Is Ready", adNetwork);
            for (TTPInterstitialDelegate listener : mListeners) {
                listener.onLoaded();
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError, String adNetwork) {
        Log.d(TAG, "onAdFailedToLoad: " + getInterstitialLoadErrorFromCodeError(adError.getCode()));
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdFailedToLoad:adNetwork=" + adNetwork + " error=" + getInterstitialLoadErrorFromCodeError(adError.getCode()));
        // A failure without response info sends the empty load-info report instead of per-adapter
        // latencies.
        if (adError.getResponseInfo() != null) {
            List<Pair<String, Long>> adLoadedInfo = new ArrayList<>();
            for (AdapterResponseInfo adapterStatus : adError.getResponseInfo().getAdapterResponses()) {
                Pair<String, Long> pair = new Pair<>(adapterStatus.getAdapterClassName(), adapterStatus.getLatencyMillis());
                adLoadedInfo.add(pair);
            }
            TTPUtils.sendAdLoadedInfo("INTERSTITIAL", adLoadedInfo, mAnalytics);

        } else {
            Log.d(TAG, "onAdFailedToLoad: empty response info");
            TTPUtils.sendEmptyAdLoadedInfo("INTERSTITIAL", mAnalytics);
        }

        // Listeners hear of the failure only if no ad is cached, so a failure that leaves an
        // earlier cached ad in place does not mark the service as unloaded.
        if (mInterstitialAdsManager.notCached()) {
            for (TTPInterstitialDelegate listener : mListeners) {
                listener.onFailedLoading(getInterstitialLoadErrorFromCodeError(adError.getCode()));
            }
        }
        sendAdReadyEvent(false, adNetwork, adError.getResponseInfo());

        // In the foreground, any earlier timer is cancelled and one retry is scheduled after
        // mInterstitialsCachingDelay seconds; with the default 30, handleCaching runs again after
        // 30000 ms.
        if (!mApplicationInBG) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handleCaching(false);
                }
            }, mInterstitialsCachingDelay * 1000);
        }
    }

    /**
     * Re-checks caching 1000 ms after a close, posted through a Handler created on the calling
     * thread's looper.
     */
    private void handleCachingWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleCaching(false);
            }
        }, 1000);
    }


    /**
     * Revenue from "admob-localcrosspromo" is counted as 0 both for the view report and for
     * accumulated revenue.
     */
    private void reportRevenue(AdValue iValue, String iAdProvider) {
        float revenue = iAdProvider.equals("admob-localcrosspromo") ?  0f : TTPUtils.getNormalizedRevenueValueFromMicros(iValue.getValueMicros());
        if (mAppsFlyer != null) {
            mAppsFlyer.reportAdView(revenue,iValue.getCurrencyCode(), "interstitial");
        }
        if (mAnalytics != null)
            mAnalytics.accumulateRevenue(revenue);
    }

    @Override
    public void onPaidEvent(AdValue adValue, String adNetwork) {
        Log.d(TAG, "cacheAd: paidEventHandler block called");
        // Revenue is reported first; each adShow event then rebuilds the ILRD params, so mIlrdData
        // ends holding this paid event's values.
        reportRevenue(adValue, adNetwork);

        // adShow is sent to the Firebase target here and to a second target on the next call.
        sendAdShowEvent(Analytics.ANALYTICS_TARGET_FIREBASE, createILRDParametersFor(adValue, adNetwork), adNetwork);
        // send log adShow
        sendAdShowEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, createILRDParametersFor(adValue, adNetwork), adNetwork);
        // send log custom_ad_impression
        sendFirebaseAdImpressionEvent(adValue, adNetwork);
    }

    // endregion

    // region TTPInterstitialAdShowCallback
    @Override
    public void onClicked() {
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        // The failed ad is no longer showing; every listener hears of the failure, which also
        // releases the PopupMgr slot through this object's onShowFailed, and caching is
        // re-checked.
        mInterstitialAdsManager.setNotShowing();
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onShowFailed("onAdFailedToShowFullScreenContent:: " + adError.getMessage());
        }
        handleCaching(false);
    }

    @Override
    public void onAdShowedFullScreenContent(String adNetwork) {
        Log.d(TAG, "interstitialWillPresentScreen");
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdOpened:adNetwork=" + adNetwork);

        sendUiInteractionEvent("Location Manager Pop Ups - Impression");
        logAnalytics("Interstitial Ad Impression", adNetwork);
        // These two lines only log locally the params that the paid event will later send.
        Log.v(TAG, "local log - adShow , params - " + getAdShowEventParams(adNetwork));
        Log.v(TAG, "local log - custom_ad_impression , params - " + createFirebaseAdImpressionEvent(null, adNetwork));

        // This object's own onShown already ran from actualShow.
        for (TTPInterstitialDelegate listener : mListeners) {
            if (listener != this) listener.onShown(adNetwork);
        }
        // onDidShow follows the listener calls, after onRequestShow in actualShow and onShow in
        // this object's onShown.
        if (mPopupMgr != null) {
            mPopupMgr.onDidShow(TTPsourceType.TTP_INTERSTITIAL);
        }

        // Only for the "admob" network, and only if PopupMgr asks for it, is the next ad cached
        // while this one is on screen; the forced check ignores the background flag.
        if (adNetwork.equals("admob")) {
            if (cacheAdsOnShow()) {
                mCachingOnShow = true;
                handleCaching(true);
            }
        }
    }

    @Override
    public void onAdDismissedFullScreenContent(String adNetwork) {
        Log.d(TAG, "interstitialDidDismissScreen");
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClosed:adNetwork=" + adNetwork);

        // Cleared before listeners run, so isViewVisible is already false when they handle the
        // close.
        mInterstitialAdsManager.setNotShowing();
        sendUiInteractionEvent("Location Manager Pop Ups - Close");


        // Every listener gets the ILRD data of the last paid event, or null if no paid event has
        // arrived yet.
        for (TTPInterstitialDelegate listener : mListeners) {
            listener.onClosed(mIlrdData);
        }
        // When caching already started as the ad appeared, the delayed re-cache is skipped.
        if (!mCachingOnShow) {
            handleCachingWithDelay();
        }
    }

    /**
     * Only logged; impression analytics are sent from the show and paid-event callbacks.
     */
    @Override
    public void onAdImpression(String adNetwork) {
        Log.d(TAG, "onAdImpression");
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdImpression:adNetwork=" + adNetwork);
    }

    /**
     * Only logged, as is onClicked, which is empty.
     */
    @Override
    public void onAdClicked(String adNetwork) {
        Log.d(TAG, "onAdClicked");
        TTPBreadCrumbs.writeBreadCrumb("TTPInterstitials:onAdClicked:adNetwork=" + adNetwork);
    }

    // endregion

}
