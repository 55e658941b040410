/*
 * Runs the rewarded-video ad service: it decides when an ad may be loaded, shows a loaded ad on
 * request, and turns the ad manager's load, show, paid and close callbacks into analytics events
 * and listener notifications. Every load goes through handleCaching, which calls cacheAd only once
 * consent is known, the app is in the foreground or the call is forced, the network is up, remote
 * config has arrived, the manager is enabled, the ad providers initializer has finished and no ad
 * is cached. Lifecycle, connectivity, remote-config, AdMob-init, dismiss and failed-load retry
 * paths all lead into it. Showing runs show, then actualShow, then the manager, which calls back
 * into this object because it passes itself as both load and show callback. State such as
 * mRewarded, mLocation, mIlrdData and mCachingOnShow carries over between one show's callbacks and
 * is read when the ad closes.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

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
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.adproviders.TTPAdProvidersInitializer;
import com.privotec.ttplugins.adproviders.TTPConsentData;
import com.privotec.ttplugins.adproviders.TTPForwardConsentListener;
import com.privotec.ttplugins.adproviders.TTPInitAdmobListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.android.TTPNativeRVDelegate;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdRewardListener;
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback;
import com.privotec.ttplugins.tt_plugins_rewardedads.unity.TTPUnityRVDelegate;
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
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.RewardedAds;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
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

/**
 * Acts as its own load callback, show callback and listener, so the manager's events and the
 * listener fan-out both come back into this single object.
 */
public class TTPRewardedAdsServiceImpl implements RewardedAds, TTIDProvider.Listener, TTPService, RemoteConfig.Listener,
                                        TTPRVDelegate, TTPRewardedAdLoadCallback, TTPRewardedAdShowCallback
{
    private static final String TAG = TTPRewardedAdsServiceImpl.class.getSimpleName();
    private static final String REWARDED_CONFIG_NAME = "rewardedAds";
    private static final String ADMOB_RV_KEY = "rewardedAdsAdMobKey";
    /**
     * Remote-config key whose value is read as seconds, not milliseconds.
     */
    private static final String REWARDED_CACHING_DELAY_KEY = "rewardedAdsCachingDelay";
    /**
     * Default delay in milliseconds; it is divided by 1000 wherever it becomes the seconds value
     * kept in mRewardedAdsCachingDelay.
     */
    private static final long REWARDED_CACHING_DELAY = 30000;  // ms
    private static final String TEST_RV_DEVICES = "testDevices";

    /**
     * Remote keys this service subscribes to; onRemoteConfigReady reads these plus the caching
     * delay key.
     */
    private static final String[] mRemoteParameters = { ADMOB_RV_KEY, "disableAds" };
    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));

    private final PopupNotifier mPopupNotifier;
    private final AppsFlyer mAppsFlyer;
    private final TTPSessionMgr mSessionMgr;
    private final Analytics  mAnalytics;
    private final PrivacySettings mPrivacySettings;
    private final TTPAppInfo mAppInfo;
    private final PopupMgr mPopupMgr;
    private final ECPMService mEcpm;
    private final TTPRewardedVideoAdsManager mRewardedVideoAdsManager;

    // localData
    private final List<String> mTestDevices = new ArrayList<>();
    /**
     * Running counts for the "Times Per Session" analytics value; nothing in this class resets
     * them, so they keep rising for the life of the instance.
     */
    private int viewCounter = 0;
    private int rewardCounter = 0;
    /**
     * Every entry receives the same readiness, will-show and close notifications; order is
     * delegate first, then this object.
     */
    private final List<TTPRVDelegate> mListeners;
    /**
     * Multiplied by 1000 only when the retry timer is scheduled, e.g. the default 30000 / 1000 =
     * 30 s becomes a 30000 ms delay.
     */
    private long mRewardedAdsCachingDelay = REWARDED_CACHING_DELAY/1000; // in seconds, converted to milliseconds when scheduling
    /**
     * Set only by the connectivity receiver, so isReady and handleCaching treat the device as
     * offline until that receiver has run once.
     */
    private boolean mConnected;
    /**
     * Set by the reward listener during a show and read at close to fill "shouldReward"; cleared
     * when an ad opens and after each close.
     */
    private boolean mRewarded;
    /**
     * While true, handleCaching loads nothing unless forced and failed loads schedule no retry.
     */
    private boolean mApplicationInBG;
    /**
     * Holds the single pending retry after a failed load; replaced on each failure and cancelled
     * when the app pauses.
     */
    private Timer mTimer;
    /**
     * True from construction until the first onRemoteConfigReady when remote config is enabled;
     * handleCaching refuses to load while it is set.
     */
    private boolean mWaitForRemote;
    /**
     * Set when an admob ad opens and a forced preload starts; it tells dismissAds not to schedule
     * its own delayed load. actualShow clears it.
     */
    private boolean mCachingOnShow;
    /**
     * Last location passed to show; it is stored before the readiness check and used by later
     * events, with "NA" when it is null.
     */
    private String mLocation;
    // used for ILRD event:
    private JSONObject mIlrdData = null;

    /**
     * Passed to both setConsent and initAdmob so each mediator's forwarded consent decision
     * becomes a "forwardConsentMode" analytics event.
     */
    TTPForwardConsentListener forwardConsentListener = new TTPForwardConsentListener() {
        @Override
        public void forwardConsentMode(String mediatorName, boolean requestPersonalizedAds, boolean isUnderAge, boolean isConsentRequired) {
            sendConsentEvent(mediatorName, requestPersonalizedAds, isUnderAge, isConsentRequired);
        }
    };
    
    /**
     * Wires up all dependencies, then registers the lifecycle and connectivity listeners and
     * finally starts AdMob. Configuration and app info are dereferenced without null checks, so
     * they must be present in the service map.
     */
    public TTPRewardedAdsServiceImpl(TTPServiceManager.ServiceMap services, JSONObject settings) 
    {
        Log.d(TAG, "Rewarded Ads start.");
        mPopupNotifier = services.getService(PopupNotifier.class);
        mAppsFlyer = services.getService(AppsFlyer.class);
        mSessionMgr = services.getService(TTPSessionMgr.class);
        TTPAppLifeCycleMgr lifeCycleMgr = services.getService(TTPAppLifeCycleMgr.class);
        // Coming back to the foreground retries loading; going to the background cancels a pending
        // retry so no load starts while paused.
        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                mApplicationInBG = false;
                Log.d(TAG, "onResume");
                handleCaching(false);
            }

            @Override
            public void onPaused() {
                mApplicationInBG = true;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        });
        mAnalytics = services.getService(Analytics.class);
        RemoteConfig remoteConfig = services.getService(RemoteConfig.class);
        // Only an enabled remote config makes caching wait for onRemoteConfigReady; without it
        // mWaitForRemote stays false and loading can start right away.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true;
            remoteConfig.addListener(this, mRemoteParametersSet);
        }
        mPrivacySettings = services.getService(PrivacySettings.class);
        if (mPrivacySettings != null)
            ((TTIDProvider) mPrivacySettings).registerToTTID(this);
        
        mAppInfo = services.getService(TTPAppInfo.class);
        mPopupMgr = services.getService(PopupMgr.class);
        mEcpm = services.getService(ECPMService.class);
        
        // Exactly one platform delegate is added: the Unity one when a Unity messenger exists,
        // otherwise the native one bound to the current activity.
        mListeners = new ArrayList<>();
        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if (unityMessenger != null)
            mListeners.add(new TTPUnityRVDelegate(unityMessenger));
        else
            mListeners.add(new TTPNativeRVDelegate(mAppInfo.getActivity()));
        
        // The service listens to itself so that the popup manager and popup notifier hooks in
        // onClosedWithResult runs alongside the Unity or native delegate (its adWillShow runs once,
        // from actualShow). Its adIsReady and adIsNotReady do nothing.
        mListeners.add(this);
        
        // The locally configured key is the starting point; a remote value can replace or disable
        // it later in onRemoteConfigReady.
        TTPConfiguration config = services.getService(TTPConfiguration.class);
        String keyToUse = config.getConfiguration(REWARDED_CONFIG_NAME).optString(ADMOB_RV_KEY, "");
        Log.v(TAG, "initTTPRewardedAdsService: key= " + keyToUse);
        mRewardedVideoAdsManager = new TTPRewardedVideoAdsManager(keyToUse, mAppInfo.getActivity());

        // Test device IDs come only from the settings passed in; they are forwarded to the ad
        // providers with every consent update.
        JSONArray testDevices = settings != null ? settings.optJSONArray(TEST_RV_DEVICES) : null;

        if (testDevices != null) {
            for (int i = 0; i < testDevices.length(); ++i) {
                // Null entries are skipped, so the list holds only non-null strings.
                String value = testDevices.optString(i, null);

                if (value != null)
                    mTestDevices.add(value);
            }
        }
        mApplicationInBG = false;
        // Connectivity changes both refresh mConnected and re-announce readiness to every
        // listener, so UI and Unity code track network loss.
        mAppInfo.getActivity().registerReceiver(new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the only place mConnected is written.
            mConnected = TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
            Log.d(TAG, "reachabilityChangedRV");
            // Online with nothing loaded starts a load attempt; online with an ad already loaded
            // tells listeners it is ready again.
            if (mConnected) {
                // connected to the internet
                if (!loaded()) {
                    handleCaching(false);
                } else {
                    for (TTPRVDelegate listener : mListeners) {
                        listener.adIsReady();
                    }
                }
            } else {
                for (TTPRVDelegate listener : mListeners) {
                    listener.adIsNotReady();
                }
            }
        }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Runs last so the listeners, key and receiver are all in place before the init callback
        // can trigger caching.
        initAdmob();
    }

    private boolean loaded() {
        return mRewardedVideoAdsManager.loaded();
    }

    /**
     * Starts AdMob for the rewarded-video source after pushing consent flags; the init callback
     * then asks handleCaching to load the first ad.
     */
    private void initAdmob() {
        // Without a consent decision nothing is initialised; onConsentUpdate calls this again once
        // the user answers.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN)
            return;
        Log.d(TAG, "initAdmob");
        // Consent must be handed to the providers before initialisation so the first request uses
        // it.
        setGlobalConsentFlags();
        TTPAdProviders.INSTANCE.initAdmob(mAppInfo.getActivity(), TTPAdProviders.Source.RewardedVideo, forwardConsentListener, new TTPInitAdmobListener() {
            @Override
            public void admobInitialized() {
                Log.d(TAG, "initAdmob::admobInitialized");
                handleCaching(false);
            }
        });
    }
    
    /**
     * Applies remote values, then lifts the wait gate and retries loading; a null json still lifts
     * the gate and keeps the current key.
     */
    @Override
    public void onRemoteConfigReady(JSONObject json)
    {
        if (json != null) {
            if (json.has(ADMOB_RV_KEY)) {
                String keyToUse = json.optString(ADMOB_RV_KEY, "");
                mRewardedVideoAdsManager.setKey(keyToUse);
            }

            // The default is the manager's current disabled state, so a missing "disableAds"
            // leaves things as they are, while an explicit true disables.
            if (json.optBoolean("disableAds", !mRewardedVideoAdsManager.enabled())) {
                mRewardedVideoAdsManager.disable();
            }

            // An empty key or the literal "disable" also turns the manager off, whatever
            // "disableAds" said.
            if (mRewardedVideoAdsManager.getKey().isEmpty() || mRewardedVideoAdsManager.getKey().equals("disable")) {
                mRewardedVideoAdsManager.disable();
            }

            if (!mRewardedVideoAdsManager.enabled()) {
                Log.v(TAG, "disabling due to remote configuration");
            }
            // A missing delay key resets the delay to the 30 s default, even if an earlier config
            // set another value.
            long cachingDelay = json.optLong(REWARDED_CACHING_DELAY_KEY, REWARDED_CACHING_DELAY/1000);
            mRewardedAdsCachingDelay = cachingDelay;
            Log.v(TAG, String.format("onRemoteConfigReady: rewarded ads caching delay is %d sec", cachingDelay));
        }

        Log.v(TAG, "onRemoteConfigReady: key= " + mRewardedVideoAdsManager.getKey());
        // Clearing this before handleCaching is what lets the first load through.
        mWaitForRemote = false;
        handleCaching(false);
    }

    /**
     * Last step before the manager loads; this object is passed as both load and show callback, so
     * all ad events come back here.
     */
    private void cacheAd() 
    {
        Log.d(TAG, "cacheAd");
        TTPBreadCrumbs.writeBreadCrumb("TTPRewardedAdsServiceImpl:cacheAd: ");
        // An empty key stops the load here even when every gate in handleCaching passed.
        if (mRewardedVideoAdsManager.keyIsEmpty()) {
            Log.d(TAG, "Missing rewarded ads key - ad will not load");
            return;
        }

        mRewardedVideoAdsManager.cacheAdIfNeeded(this, this);
    }

    /**
     * Builds the "custom_ad_impression" parameters; with a null value, revenue and currency become
     * "NA", as in the local log on ad open.
     */
    private JSONObject createFirebaseAdImpressionEvent(AdValue value, String mediatorName) {
        JSONObject param = new JSONObject();
        try {
            Object revenue = value != null ? TTPUtils.getNormalizedRevenueValueFromMicros(value.getValueMicros()) : "NA";
            param.put("value", revenue);
            param.put("currency", value != null ? value.getCurrencyCode() : "NA");
            
            param.put("ad_format", "RewardedVideo");
            param.put("ad_platform", "admob");
            param.put("ad_source", mediatorName);
            param.put("ad_unit_name", "NA");
        } catch (JSONException e) {
            Log.e(TAG, "createFirebaseAdImpressionEvent: can't create event params");
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Logs the impression to the Firebase target only; it is skipped when there is no analytics
     * service.
     */
    private void sendFirebaseAdImpressionEvent(AdValue value, String mediatorName) {
        if (mAnalytics == null)
            return;

        JSONObject param = createFirebaseAdImpressionEvent(value, mediatorName);

        mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "custom_ad_impression", param, false, true);
    }
    
    /**
     * Returns the revenue and precision parameters merged into the adShow events and, as a side
     * effect, replaces mIlrdData with network, revenue, currency and precision, which dismissAds
     * later copies into the close callback.
     */
    private JSONObject createILRDParametersFor(AdValue value, String mediatorName) {
        JSONObject ilrdParams = new JSONObject();

        try {
            {
                mIlrdData = new JSONObject();
                mIlrdData.put("network", mediatorName);

                // Revenue is forced to 0 for "admob-localcrosspromo" in the event parameters only.
                double revenue = mediatorName.equals("admob-localcrosspromo") ? 0 : TTPUtils.getNormalizedRevenueValueFromMicros(value.getValueMicros());
                ilrdParams.put("ilrd_publisher_revenue", revenue);
                ilrdParams.put("ilrd_precision", TTPUtils.convertPrecisionType(value.getPrecisionType()));

                // mIlrdData keeps the reported revenue even for "admob-localcrosspromo", so the
                // close callback sees the raw amount.
                mIlrdData.put("revenue", TTPUtils.getNormalizedRevenueValueFromMicros(value.getValueMicros()));
                mIlrdData.put("currency", value.getCurrencyCode());
                mIlrdData.put("precision", TTPUtils.convertPrecisionType(value.getPrecisionType()));                
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to create ILRD params. exception - " + e);
            e.printStackTrace();
        }

        return ilrdParams;
    }

    /**
     * Sends the privacy map (empty when there are no privacy settings) and the test devices to the
     * ad providers for the rewarded-video source.
     */
    private void setGlobalConsentFlags() {
        HashMap privacyMap = new HashMap<>();

        if (mPrivacySettings != null) {
            privacyMap = mPrivacySettings.getPrivacyMap();
        }

        TTPConsentData consentData = new TTPConsentData(privacyMap);

        TTPAdProviders.INSTANCE.setConsent(
                TTPAdProviders.Source.RewardedVideo,
                mAppInfo.getActivity(),
                consentData,
                mTestDevices,
                forwardConsentListener
        );
    }

    /**
     * Returns false when no ad can be shown; on success the popup manager learns about the request
     * before the ad is handed over.
     */
    @Override
    public boolean show(String location) {
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":show:location=" + location);
        Log.d(TAG, "show: " + location);

        // Stored before the readiness check, so a failed call still changes the location used by
        // later events.
        mLocation = location;

        if (!isReady())
            return false;

        if (mPopupMgr != null)
            mPopupMgr.onRequestShow(TTPsourceType.TTP_RV);

        boolean res = actualShow(location);

        // Whatever actualShow returned, every listener is told afterwards that no ad is ready.
        for (TTPRVDelegate listener : mListeners) {
            listener.adIsNotReady();
        }

        return res;
    }

    /**
     * Returns true only when the manager names the network that is showing; only then does this
     * object's adWillShow run, pausing popups.
     */
    private boolean actualShow(final String location) {
        // Cleared for each show; onAdShowedFullScreenContent sets it again for admob ads.
        mCachingOnShow = false;

        // The reward listener only records the reward; it is reported later in dismissAds when the
        // ad closes.
        String whichAdNetwork = mRewardedVideoAdsManager.show(location, mListeners, new TTPRewardedAdRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem, String adNetwork) {
                Log.d(TAG, "onRewarded: rewardItem=" + rewardItem.getType() + " amount=" + rewardItem.getAmount());
                TTPBreadCrumbs.writeBreadCrumb(TAG + ":onRewarded:adNetwork=" + adNetwork + " rewardItem=" + rewardItem.getType() + " amount=" + rewardItem.getAmount());
                mRewarded = true;
            }
        });

        if (whichAdNetwork != null) {
            adWillShow(whichAdNetwork);
            return true;
        } else
            return false;
    }

    /**
     * Ready means online, allowed by the popup manager when there is one, and an ad is cached in
     * the manager.
     */
    @Override
    public boolean isReady() {
        if (!mConnected)
            return false;

        // Without a popup manager only the cache state decides.
        if (mPopupMgr == null || mPopupMgr.shouldShow(TTPsourceType.TTP_RV)) {
            return mRewardedVideoAdsManager.cached();
        }
        return false;
    }

    @Override
    public boolean isViewVisible() {
        return mRewardedVideoAdsManager.showing();
    }

    /**
     * Single gate for all loads; forceCache only lifts the background check, e.g. a preload while
     * an admob ad is on screen.
     */
    private void handleCaching(boolean forceCache) {
        Log.d(TAG, "handleCaching");
        // No load happens before consent is decided; initAdmob's callback brings it back here
        // later.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }

        // Example: foreground, online, remote config received and manager enabled gives true here,
        // but the next two checks can still turn it off.
        boolean shouldCache = (!mApplicationInBG || forceCache) && mConnected && !mWaitForRemote && mRewardedVideoAdsManager.enabled();
        // Loads wait until the shared ad providers initializer has finished.
        shouldCache = shouldCache && TTPAdProvidersInitializer.INSTANCE.didFinishPerformOnce();
        // Prevents a second load while an ad is already cached.
        shouldCache = shouldCache && mRewardedVideoAdsManager.notCached();

        if (shouldCache)
            cacheAd();

    }

    @Override
    public String getServiceVersion()
    {
        return TTPUtils.parseServiceVersion("4.1.0.70.5");
    }
    
    /**
     * Maps AdRequest error codes to readable text for logs and breadcrumbs; any other code, e.g.
     * 9, gives "Unknown Error (code 9)".
     */
    private String getRewardedVideoLoadErrorFromCodeError(int errorCode) {
        String res;
        
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                res = "Internal Error. Something happened internally; for instance, an invalid response was received from the ad server.";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                res = "Invalid Request. The ad request was invalid; for instance, the ad unit ID was incorrect.";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                res = "Network Error. The ad request was unsuccessful due to network connectivity.";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                res = "No Fill. The ad request was successful, but no ad was returned due to lack of ad inventory.";
                break;
            default:
                res = String.format("Unknown Error (code %s)", errorCode);
        }
        return res;
    }

    /**
     * A consent change reruns initAdmob, which now passes its consent check and pushes the new
     * flags before retrying caching.
     */
    @Override
    public void onConsentUpdate() {
        Log.d(TAG, "onConsentUpdate");
        initAdmob();
    }

    @Override
    public void adIsNotReady() {
        // should do nothing
    }
    
    @Override
    public void adIsReady() {
        // should do nothing
    }
    
    @Override
    public void onReceivedTTID(String ttid)
    {
        /* should do nothing */
    }

    /**
     * Shared close path for both dismissal and failed show: it reports the reward, sends the
     * result to every listener, then resets per-show state.
     */
    private void dismissAds(String whichAdNetwork, String uniqueAdId) {
        // Marks the manager as no longer showing, so isViewVisible turns false before listeners
        // hear of the close.
        mRewardedVideoAdsManager.setNotShowing();

        // The reward analytics event is sent only if the reward listener fired during this show.
        if (mRewarded)
            logAnalyticsForProvider(whichAdNetwork, uniqueAdId, true);

        JSONObject eventCallbackData = new JSONObject();

        // The close payload is "shouldReward" plus whatever keys onPaidEvent stored in mIlrdData;
        // with no paid event it holds only "shouldReward".
        try {
            eventCallbackData.put("shouldReward", mRewarded);
            if (mIlrdData != null) {
                Iterator<String> keys = mIlrdData.keys();

                while (keys.hasNext() ) {
                    String key = keys.next();
                    eventCallbackData.put(key, mIlrdData.get(key));
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }

        // This object is in the list too, so popup manager close and popup resume also run here.
        for (TTPRVDelegate listener : mListeners) {
            listener.onClosedWithResult(eventCallbackData);
        }

        // The ILRD data belongs to the show that just closed and is cleared so the next show
        // starts empty.
        mIlrdData = null;
        logAdEvent("Rewarded Ads Complete View", whichAdNetwork, uniqueAdId);
        // Reset after the close event and log so both read the value of this show.
        mRewarded = false;

        // delay the cache on dismiss
        if (!mCachingOnShow) {
            // After one second the next load is attempted, unless a forced preload already started
            // when the ad opened.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleCaching(false);
                }
            }, 1000);
        }
    }    

    /**
     * Builds adShow parameters from the response of the ad currently showing, adding fixed counts
     * marking a rewarded video; returns null if any put fails.
     */
    private JSONObject getAdShowEventParams(String provider) {
        ResponseInfo responseInfo = mRewardedVideoAdsManager.getResponseFromShowingRV();
        JSONObject params = createParamsForEventFromResponse(responseInfo);

        try {
            // static params
            params.put("adProvider", provider);
            params.put("adType", "REWARDED_VIDEO");
            params.put("rvShown", 1);
            params.put("interShown", 0);
            params.put("bannerShown", 0);
            params.put("openAdShown", 0);
            params.put("rewardedInterShown", 0);
            params.put("location", mLocation != null ? mLocation : "NA");
            params.put("sessionIndex", mSessionMgr.getSessionNumber());
        } catch (JSONException e) {
            Log.e(TAG, "failed to create params for adShow event. exception - " + e);
            // A null result makes sendAdShowEvent skip the ILRD merge.
            params = null;
        }

        return params;
    }

    /**
     * Sent from onRequest each time the manager starts a load.
     */
    private void sendAdRequestEvent() {

        try {
            JSONObject params = new JSONObject();

            params.put("adType", "REWARDED_VIDEO");
            if (mAnalytics != null) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adRequest", params, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded video. exception -" + e);
            e.printStackTrace();
        }
    }

    /**
     * Adds the adapter and mediation details from the load response to the Firebase "adIsReady"
     * event; a null response gives "NA" fields.
     */
    private void sendAdReadyEvent(boolean isReady, String provider, ResponseInfo responseInfo) {

        try {
            JSONObject params = createParamsForEventFromResponse(responseInfo);
            params.put("adProvider", provider);
            params.put("adType", "REWARDED_VIDEO");
            params.put("isReady", isReady);

            if (mAnalytics != null) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adIsReady", params, false, true);
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to sendAdReadyEvent to log rewarded video. exception -" + e);
            e.printStackTrace();
        }
    }

    /**
     * Merges the ILRD parameters into the shared show parameters and logs "adShow" to the given
     * target; onPaidEvent calls it once per target.
     */
    private void sendAdShowEvent(long sendType, JSONObject ilrdParams, String provider) {
        if (mAnalytics == null) {
            return;
        }

        JSONObject params = getAdShowEventParams(provider);

        // Keys from ilrdParams overwrite same-named keys in params.
        if (ilrdParams != null && params != null) {
            for (Iterator<String> iterator = ilrdParams.keys(); iterator.hasNext();) {
                String key = iterator.next();
                try {
                    Object value = ilrdParams.get(key);
                    params.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        mAnalytics.logEvent(sendType, "adShow", params, false, true);
    }

     /**
      * Called through forwardConsentListener with one mediator's consent result.
      */
     private void sendConsentEvent(String adNetwork, boolean requestPersonalizedAds, boolean isUnderAge, boolean isConsentRequired) {
        if (mAnalytics != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("adNetwork", adNetwork);
                params.put("isConsentRequired", isConsentRequired);
                params.put("isUnderAge", isUnderAge);
                params.put("requestPersonalizedAds", requestPersonalizedAds);
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "forwardConsentMode", params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends two readiness events, one to the TT analytics target and one to Firebase; the Firebase
     * one is sent even when mAnalytics is null but is logged only when it is set.
     */
    private void logAdIsReady(boolean isReady, String provider, ResponseInfo loadInfo) {
        if (mAnalytics != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("adProvider", provider);
                params.put("Ad Is Ready", isReady);
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "Rewarded Ads Ad Is Ready", params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendAdReadyEvent(isReady, provider, loadInfo);
    }

    /**
     * Collects the loaded adapter's instance ID and the mediation group and A/B test fields from
     * the response extras, using "NA" for each missing value.
     */
    private JSONObject createParamsForEventFromResponse(ResponseInfo loadInfo) {

        JSONObject params = new JSONObject();

        // fetch all extra data from loadInfo
        AdapterResponseInfo adapterResponseInfo = loadInfo != null ? loadInfo.getLoadedAdapterResponseInfo() : null;
        Bundle responseBundle = loadInfo != null ? loadInfo.getResponseExtras() : null;

        try {
            // A null response or a missing loaded adapter gives "NA".
            String adSourceInstanceId = adapterResponseInfo != null ? adapterResponseInfo.getAdSourceInstanceId() : "NA";
            params.put("mediation_instance_id", adSourceInstanceId);

            // The extras bundle can lack the key, so the null check below also falls back to "NA".
            String mediationGroupName = responseBundle != null ? responseBundle.getString("mediation_group_name") : "NA";
            params.put("mediation_group_name", mediationGroupName != null ? mediationGroupName : "NA");

            String mediationAbTest = responseBundle != null ? responseBundle.getString("mediation_ab_test_name") : "NA";
            params.put("mediation_ab_test", mediationAbTest != null ? mediationAbTest : "NA");

            String mediationAbVariant = responseBundle != null ? responseBundle.getString("mediation_ab_test_variant") : "NA";
            params.put("mediation_ab_variant", mediationAbVariant != null ? mediationAbVariant : "NA");
        } catch (JSONException e) {
            Log.e(TAG, "failed to createParamsForEventFromResponse. exception -" + e);
            e.printStackTrace();
        }

        return params;
    }

     /**
      * Counts views and rewards separately and logs one of two event names; counts of 10 or more
      * are grouped, e.g. a third view gives "3" and a twelfth gives "10+".
      */
     private void logAnalyticsForProvider(String adProvider, String uniqueAdId, boolean isRewardAchieved) {
        if (mAnalytics != null) {
            String eventName;

            if (isRewardAchieved) {
                eventName = "Rewarded Ads Reward Achieved";
            } else {
                eventName = "Rewarded Ads View";
            }
            int count;
            if (isRewardAchieved) {
                rewardCounter++;
                count = rewardCounter;
            } else {
                viewCounter++;
                count = viewCounter;
            }

            String countString;

            // Grouping keeps the parameter to eleven values: "1" to "9" and "10+".
            if (count >= 10)
                countString = "10+";
            else
                countString = Integer.toString(count);

            try {
                JSONObject params = new JSONObject();
                params.put("adProvider", adProvider);
                params.put("Times Per Session", countString);
                params.put("Unique Ad ID", uniqueAdId != null ? uniqueAdId : "NA");
                params.put("location", mLocation != null ? mLocation : "NA");
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, eventName, params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Log Analytics Event :: " + eventName + " adProvider=" + adProvider + " Times Per Session=" + countString);
        }
    }    

    /**
     * Logs a named event to the TT analytics target, then a fixed "adClosed" event with constant
     * click, eCPM and version fields.
     */
    private void logAdEvent(String eventName, String whichAdNetwork, String uniqueAdId) {
        if (mAnalytics != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("adProvider", whichAdNetwork);
                params.put("Unique Ad ID", uniqueAdId != null ? uniqueAdId : "NA");
                params.put("location", mLocation != null ? mLocation : "NA");

                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, eventName, params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONObject params = new JSONObject();
                params.put("adClicked", false);
                params.put("adEcpm", 0);
                params.put("adLeftApplication", false);
                params.put("adProvider", whichAdNetwork);
                params.put("adProviderVersion", "NA");
                params.put("adSdkVersion", "NA");
                params.put("adType", "REWARDED_VIDEO");
                params.put("adStatus", "NA");
                params.put("platform", "ANDROID");
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, "adClosed", params, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once per show from actualShow: the popup manager records the show with location and
     * provider, and other popups are asked to pause.
     */
    @Override
    public void adWillShow(String adProvider) {

        if (mPopupMgr != null)
            mPopupMgr.onShow(TTPsourceType.TTP_RV, mLocation, adProvider);

        if (mPopupNotifier != null)
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, getClass().getSimpleName());
    }    

    /**
     * Undoes adWillShow on close: the popup manager records the close and paused popups are asked
     * to resume.
     */
    @Override
    public void onClosedWithResult(JSONObject eventCallbackData) {
        if (mPopupMgr != null)
            mPopupMgr.onClose(TTPsourceType.TTP_RV);

        if (mPopupNotifier != null)
            mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, getClass().getSimpleName());
    }

    /**
     * Only the popup manager is told; this method is not called from within this class.
     */
    @Override
    public void onShowFailed() {
        if (mPopupMgr != null)
            mPopupMgr.onShowFailed(TTPsourceType.TTP_RV);
    }

    // callbacks from rewardedVideoAdsManager:

    @Override
    public void onRequest() {
        sendAdRequestEvent();
    }

    /**
     * Sends each adapter's latency, logs readiness and tells every listener an ad is ready.
     */
    @Override
    public void onAdLoaded(RewardedAd rewardedAd, String adProvider) {

        List<Pair<String, Long>> adNetworksLatencyPairs = new ArrayList<>();
        // Each adapter in the mediation chain gives one pair of class name and load time in
        // milliseconds.
        for (AdapterResponseInfo adapterResponseInfo : rewardedAd.getResponseInfo().getAdapterResponses()) {
            adNetworksLatencyPairs.add(new Pair<>(adapterResponseInfo.getAdapterClassName(), adapterResponseInfo.getLatencyMillis()));
        }
        TTPUtils.sendAdLoadedInfo(
                "REWARDED_VIDEO",
                adNetworksLatencyPairs,
                mAnalytics
        );        
        Log.d(TAG, ": onRewardedVideoAdLoaded:adNetwork=" + adProvider);
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":onRewardedVideoAdLoaded:adNetwork=" + adProvider);

        // log
        logAdIsReady(true, adProvider, rewardedAd.getResponseInfo());

        // This includes the delegate, so the app or Unity side learns an ad can be shown.
        for (TTPRVDelegate listener : mListeners) {
            listener.adIsReady();
        }
    }

    /**
     * Reports the failure, tells listeners nothing is ready when the cache is empty, and schedules
     * a single retry after the configured delay while in the foreground.
     */
    @Override
    public void onAdFailedToLoad(LoadAdError error, String adProvider) {
        Log.d(TAG, "onRewardedVideoAdFailedToLoad code: " + getRewardedVideoLoadErrorFromCodeError(error.getCode()));
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":onRewardedVideoAdFailedToLoad:adNetwork=" +  adProvider+ " error=" + getRewardedVideoLoadErrorFromCodeError(error.getCode()));

        ResponseInfo loadInfo = error.getResponseInfo();

        // With no response info only an empty load report is sent.
        if (loadInfo != null) {
            List<Pair<String, Long>> adNetworksLatencyPairs = new ArrayList<>();
            for (AdapterResponseInfo adapterResponseInfo : loadInfo.getAdapterResponses()) {
                adNetworksLatencyPairs.add(new Pair<>(adapterResponseInfo.getAdapterClassName(), adapterResponseInfo.getLatencyMillis()));
            }
            TTPUtils.sendAdLoadedInfo(
                    "REWARDED_VIDEO",
                    adNetworksLatencyPairs,
                    mAnalytics
            );
        } else {
            Log.d(TAG, "onAdFailedToLoad: empty response info");
            TTPUtils.sendEmptyAdLoadedInfo(
                    "REWARDED_VIDEO",
                    mAnalytics
            );
        }
        // Listeners are told nothing is ready only when no ad is cached at all.
        if (mRewardedVideoAdsManager.notCached()) {
            for (TTPRVDelegate listener : mListeners) {
                listener.adIsNotReady();
            }
        }
        logAdIsReady(false, adProvider, loadInfo);

        // In the background no retry is scheduled; onResume triggers the next load.
        if (!mApplicationInBG) {
            if (mTimer != null) {
                mTimer.cancel();
            }

            mTimer = null;
            // A fresh Timer each time, after cancelling the old one, keeps at most one retry
            // pending.
            mTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handleCaching(false);
                }
            };
            // The task runs on the Timer's own thread, e.g. 30 s of delay gives 30000 ms.
            mTimer.schedule(task, mRewardedAdsCachingDelay * 1000);
        }
    }

    /**
     * Reports revenue to the attribution service with the "rv" tag and adds it to the analytics
     * revenue total; "admob-localcrosspromo" counts as 0.
     */
    private void reportRevenue(AdValue value, String adNetwork) {
        float revenue = adNetwork.equals("admob-localcrosspromo") ? 0.0f : TTPUtils.getNormalizedRevenueValueFromMicros(value.getValueMicros());
        if (mAppsFlyer != null) {
            mAppsFlyer.reportAdView(revenue, value.getCurrencyCode(), "rv");
        }

        if (mAnalytics != null) {
            mAnalytics.accumulateRevenue(revenue);
        }
    }

    /**
     * For each paid event: revenue is reported, ILRD data is built (which also fills mIlrdData for
     * the close callback), adShow goes to two targets, and an impression event is logged.
     */
    @Override
    public void onPaidEvent(AdValue value, String adNetwork) {
        Log.d(TAG, "cacheAd: paidEventHandler block called");

        reportRevenue(value, adNetwork);

        // Must run before the close callback so dismissAds can merge mIlrdData.
        JSONObject params = createILRDParametersFor(value, adNetwork);
        sendAdShowEvent(Analytics.ANALYTICS_TARGET_FIREBASE, params, adNetwork);
        sendAdShowEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA, params, adNetwork);
        sendFirebaseAdImpressionEvent(value, adNetwork);
    }

    // callbacks from rewardedAd:

    @Override
    public void onAdFailedToShowFullScreenContent(String adNetwork, String uniqueAdId, AdError error) {
        // A failed show takes the same close path as a dismissal, so listeners still get
        // onClosedWithResult.
        Log.d(TAG, "onRewardedAdFailedToShow:adNetwork=" + adNetwork + "  code=" + error.getCode());
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":onRewardedAdFailedToShow:adNetwork=" + adNetwork + " error=" + error.getCode());
        dismissAds(adNetwork,uniqueAdId);
    }

    /**
     * Marks the start of a visible ad: the reward flag is cleared, a view is counted and listeners
     * other than this object are told the ad will show.
     */
    @Override
    public void onAdShowedFullScreenContent(String adNetwork, String uniqueAdId) {
        // Cleared here so a reward can only come from this show's reward listener.
        mRewarded = false;
        Log.d(TAG, "onRewardedVideoAdOpened");
        Log.v(TAG, "local log - adShow , params - " + getAdShowEventParams(adNetwork));
        Log.v(TAG, String.format("local log - %s , params - %s", "custom_ad_impression",
            createFirebaseAdImpressionEvent(null, adNetwork)));
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":onRewardedVideoAdOpened:adNetwork=" + adNetwork);
        logAnalyticsForProvider(adNetwork, uniqueAdId, false);
        // This object's own adWillShow already ran from actualShow.
        for (TTPRVDelegate listener : mListeners) {
            // Skipping this object avoids a second popup manager onShow and a second popup pause.
            if (listener != this) listener.adWillShow(adNetwork);
        }
        if (mPopupMgr != null)
            mPopupMgr.onDidShow(TTPsourceType.TTP_RV);

        // For admob ads the next ad is preloaded now, forced past the background check, and
        // dismissAds will then skip its delayed load.
        if (adNetwork.equals("admob")) {
            mCachingOnShow = true;
            handleCaching(true);
        }
    }

    /**
     * Normal close after the user leaves the ad; the reward decision is taken in dismissAds.
     */
    @Override
    public void onAdDismissedFullScreenContent(String adNetwork, String uniqueAdId) {
        Log.d(TAG, "onRewardedVideoAdClosed: mRewarded=" + mRewarded);
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":onRewardedVideoAdClosed:adNetwork=" + adNetwork + " mRewarded=" + mRewarded);
        dismissAds(adNetwork,uniqueAdId);
    }
}
