/*
 * Runs AdMob banners: it sets consent, starts the AdMob SDK, builds one banner view, and turns its
 * load, click and paid callbacks into listener calls and analytics events. The constructor reads
 * the debug flag and test devices, ties the view's pause and resume to the app lifecycle, and
 * calls initAdmob. initAdmob waits while consent is UNKNOWN; onConsentUpdate calls it again later.
 * The view is built only once both hold: updateConfiguration has stored an ad key, and either that
 * call or the SDK-ready callback reaches initAdmobBanners. request() loads an ad. The load
 * callbacks set mLoaded and mAdNetwork, which the rest of the class reads. If an ad loads while
 * the banner is hidden, its impression is logged later by notifyShow.
 */
package com.privotec.ttplugins.tt_plugins_banners.providers;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.privotec.ttplugins.adproviders.TTPAdProviders;
import com.privotec.ttplugins.adproviders.TTPConsentData;
import com.privotec.ttplugins.adproviders.TTPForwardConsentListener;
import com.privotec.ttplugins.adproviders.TTPInitAdmobListener;
import com.privotec.ttplugins.tt_plugins_banners.AdViewWrapper;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPAdmobBannersProvider extends TTPBannersProvider {
    private static final String TAG = TTPAdmobBannersProvider.class.getSimpleName();
    /**
     * Key read from updateConfiguration parameters and, as a fallback, from the constructor
     * config. The value "disable" in the parameters clears the key.
     */
    public static final String CONFIG_ADKEY = "bannersAdMobKey";
    private AdSize mAdSize;
    private final AppsFlyer mAppsFlyer;

    /**
     * Key in the plugin config for a JSON array of test device ids. These ids are passed along
     * with every consent setup.
     */
    private final static String GLOBAL_CONFIG_TEST_DEVICES = "testDevices";
    /**
     * Key in the global "additionalConfig". When it is true, extra Firebase debug events are sent:
     * adapter latencies, adRequest and adIsReady.
     */
    private final static String DEBUG_EVENTS = "debugEvents";

    /**
     * Makes sure at most one click is counted per loaded ad. It is cleared on each load and on
     * each failure.
     */
    private boolean mClickReported;
    private boolean mDebugEvents;
    private final List<String> mTestDevices = new ArrayList<>();

    private PrivacySettings mPrivacySettings;
    private AdViewWrapper mAdViewWrapper;
    private JSONObject mConfig;
    private String mAdKey;
    /**
     * Set on each load. It is cleared once the impression is logged, either in onAdLoaded while
     * showing or later in notifyShow.
     */
    private boolean mShouldLogImpression = false;
    /**
     * Rebuilt on each load with the current adProvider, then used as the parameters of the
     * impression and click events. It is null until the first load.
     */
    private JSONObject mAdditionalInfo;

    private void initAdmobBanners() {
        Log.v(TAG, "initBannersService:key=" + mAdKey);

        // The view is built at most once: the wrapper is never cleared afterwards, so later calls
        // only log. An empty or null key also skips creation. The check is made again on the UI
        // thread, since the configuration thread and the SDK start can both queue a build.
        if (!TextUtils.isEmpty(mAdKey) && mAdViewWrapper == null) {
            // AdView is an Android view, so it is created and configured on the activity's UI
            // thread.
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdViewWrapper != null) return;
                    mAdViewWrapper = new AdViewWrapper(mAppInfo.getActivity());
                    mAdViewWrapper.setAdSize(mAdSize);
                    mAdViewWrapper.setAdUnitId(mAdKey);
                    mAdViewWrapper.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Log.v(TAG, "AdListener:: onAdClosed");
                            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdClosed" + ":adNetwork=" + mAdNetwork);
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            // In debug mode, each mediation adapter's class name and latency is
                            // reported. A failed load may carry no response info, and then an
                            // empty report is sent instead.
                            if (mDebugEvents) {
                                ResponseInfo loadedResponseInfo = adError.getResponseInfo();
                                if (loadedResponseInfo != null) {
                                    List<Pair<String, Long>> adLoadedList = new ArrayList<>();
                                    for (AdapterResponseInfo adapterResp : loadedResponseInfo.getAdapterResponses()) {
                                        adLoadedList.add(new Pair<>(adapterResp.getAdapterClassName(), adapterResp.getLatencyMillis()));
                                    }
                                    TTPUtils.sendAdLoadedInfo("BANNERS", adLoadedList, mAnalytics);
                                }else{
                                    Log.d(TAG, "onAdFailedToLoad: empty response info");
                                    TTPUtils.sendEmptyAdLoadedInfo("BANNERS",mAnalytics);
                                }
                            }
                            Log.v(TAG, "AdListener:: onAdFailedToLoad - " + adError);
                            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdFailedToLoad" + ":adNetwork=" + mAdNetwork);
                            // The view exists here, so false is passed. Only true adds the
                            // debugViewNull event.
                            adFailedToLoad(false);
                        }

                        @Override
                        public void onAdOpened() {
                            Log.v(TAG, "AdListener:: onAdOpened");
                            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdOpened" + ":adNetwork=" + mAdNetwork);
                            // Opening the ad counts as the click. The flag stops a second open of
                            // the same ad from logging again, until the next load or failure
                            // resets it.
                            if (!mClickReported) {
                                logClick();
                                mClickReported = true;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            if (mDebugEvents) {
                                List<Pair<String, Long>> adLoadedList = new ArrayList<>();
                                for (AdapterResponseInfo adapterResp : mAdViewWrapper.getResponseInfo().getAdapterResponses()) {
                                    adLoadedList.add(new Pair<>(adapterResp.getAdapterClassName(), adapterResp.getLatencyMillis()));
                                }
                                TTPUtils.sendAdLoadedInfo("BANNERS", adLoadedList, mAnalytics);
                            }
                            // The mediation adapter class name becomes the network name. It is
                            // stored in the shared mAdNetwork, which every later event, ILRD and
                            // ready parameter reads.
                            mAdNetwork = TTPUtils.convertAdMobMedName(mAdViewWrapper.getMediationAdapterClassName());
                            Log.v(TAG, "AdListener:: onAdLoaded:adNetwork=" + mAdNetwork);
                            // Example: if an ad loads while hidden, the flag stays true, and the
                            // next notifyShow logs "Banner Ad Impression" once and clears it. If
                            // the ad loads while showing, it is logged and cleared right here.
                            mShouldLogImpression = true;
                            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdLoaded" + ":adNetwork=" + mAdNetwork);
                            // A fresh object is made per load, so click and impression events
                            // carry the network of the ad now in the view.
                            mAdditionalInfo = new JSONObject();
                            try {
                                mAdditionalInfo.put("adProvider", (mAdNetwork != null ? mAdNetwork : "admob-unknown"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (mShowing) {
                                Log.v(TAG, "local log - adShow , params - " + getAdShowEventParameters(null, true));
                                Log.v(TAG, "local log - custom_ad_impression , params - " + createFirebaseAdImpressionEvent(null));
                                logAnalytics("Banner Ad Impression", mAdditionalInfo);
                                mShouldLogImpression = false;
                            } else {
                                Log.v(TAG, "AdListener:: onAdLoaded. did not log impression to analytics since state is not showing");
                            }
                            // Sent before mLoaded and the listener are updated. Its parameters
                            // already hold this response's mediation fields.
                            sendAdReadyEvent(true);
                            // The click flag is cleared so the new ad can report its own click.
                            // mLoaded is what isLoaded returns once the provider is enabled and
                            // built.
                            mClickReported = false;
                            mLoaded = true;
                            mListener.onLoad();
                        }

                        @Override
                        public void onAdClicked() {
                            Log.v(TAG, "AdListener:: onAdClicked");
                            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdClicked" + ":adNetwork=" + mAdNetwork);
                        }

                        @Override
                        public void onAdImpression() {
                            Log.v(TAG, "AdListener:: onAdImpression");
                            TTPBreadCrumbs.writeBreadCrumb(TAG + ":onAdImpression" + ":adNetwork=" + mAdNetwork);
                        }
                    });
                    // Called only after the wrapper and its listener exist, in the same UI-thread
                    // step, so the listener may use getView at once.
                    mListener.onInit();
                }
            });
        }else{
            Log.v(TAG, "initBannersService: already initialized or empty key");
        }
    }

    @Override
    public void adFailedToLoad(boolean isViewNull) {
        sendAdReadyEvent(false);
        mClickReported = false;
        mLoaded = false;
        mListener.onFailed();
        if (isViewNull) {
            sendDebugViewNullEvent();
        }
    }

    private void setGlobalConsentFlags() {
        // With no PrivacySettings service an empty map is used, so consent is still set, with no
        // privacy values.
        HashMap<String, Object> privacyMap = new HashMap<String, Object>();
        if (mPrivacySettings != null) {
            privacyMap = mPrivacySettings.getPrivacyMap();
        }

        TTPConsentData data = new TTPConsentData(privacyMap);
        // Consent is set for the Banners source. Per-network results come back through
        // forwardConsentListener.
        TTPAdProviders.INSTANCE.setConsent(TTPAdProviders.Source.Banners,mAppInfo.getActivity(),data,mTestDevices,forwardConsentListener);
    }

    /**
     * Passes each network's consent result to analytics as a "forwardConsentMode" event.
     */
    TTPForwardConsentListener forwardConsentListener = new TTPForwardConsentListener() {
        @Override
        public void forwardConsentMode(String adNetwork, boolean requestPersonalizedAds, boolean isUnderAge, boolean isConsentRequired) {
            sendConsentEvent(adNetwork, requestPersonalizedAds, isUnderAge, isConsentRequired);
        }
    };

    /**
     * Called from the constructor and from onConsentUpdate. Each call that gets past the consent
     * check sets consent again and restarts SDK init. A repeated callback does not build a second
     * view, because initAdmobBanners checks the wrapper.
     */
    private void initAdmob() {
        if (mPrivacySettings != null) { //Set consent only if privacy was set.
            if (mPrivacySettings.getConsent() == ConsentType.UNKNOWN) { //Wait for consent ready
                return;
            }
        }
        Log.d(TAG, "initAdmob");
        setGlobalConsentFlags();
        TTPAdProviders.INSTANCE.initAdmob(mAppInfo.getActivity(),TTPAdProviders.Source.Banners, forwardConsentListener, new TTPInitAdmobListener() {
            @Override
            public void admobInitialized() {
                Log.d(TAG, "initAdmob::admobInitialized");
                initAdmobBanners();
            }
        });
    }

    private void logClick() {
        // Uses the parameters of the last load. Before any load they are null.
        logAnalytics("Banner Ad Click", mAdditionalInfo);
    }

    public TTPAdmobBannersProvider(JSONObject config, JSONObject pluginConfig, TTPServiceManager.ServiceMap serviceMap, TTPBannersProvider.Listener listener, AdSize adSize) {
        // mAdSize is kept so the view built later gets the same size.
        super(serviceMap, listener, adSize);

        mLoaded = false;
        mShowing = false;
        mAdSize = adSize;
        mConfig = config;
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);

        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        // The debug flag stays false unless additionalConfig has the key.
        JSONObject globalAdditionalConfig = ((TTPConfiguration) serviceMap.getService(TTPConfiguration.class)).getConfiguration("additionalConfig");
        if (globalAdditionalConfig.has(DEBUG_EVENTS)) {
            mDebugEvents = globalAdditionalConfig.optBoolean(DEBUG_EVENTS);
        }
        JSONArray testDevices = pluginConfig.optJSONArray(GLOBAL_CONFIG_TEST_DEVICES);
        if (testDevices != null) {
            // A JSONException stops the loop. Entries added before it are kept, and no error is
            // logged.
            try {
                for (int i = 0; i < testDevices.length(); i++) {
                    mTestDevices.add(testDevices.getString(i));
                }
            } catch (JSONException e) {
            }
        }
        // Pause and resume are passed to the AdView. Both check for null because lifecycle events
        // can come before the view is built.
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                if (null != mAdViewWrapper && mAdViewWrapper.getAdView() != null) {
                    mAdViewWrapper.getAdView().resume();
                }
            }

            @Override
            public void onPaused() {
                if (null != mAdViewWrapper && mAdViewWrapper.getAdView() != null) {
                    mAdViewWrapper.getAdView().pause();
                }
            }
        });
        // Runs last, so the privacy settings, test devices and lifecycle listener are in place
        // before consent and SDK init start.
        initAdmob();
    }

    @Override
    public View getView() {
        // The wrapper is null until initAdmobBanners builds it, so callers check isEnabledAndInit
        // first.
        return mAdViewWrapper.getAdView();
    }

    /**
     * Builds the ILRD payload for the listener. The network is included only once the view has a
     * response. Revenue is converted from micros by TTPUtils.
     */
    private JSONObject createILRDParametersForUnity(AdValue adValue){
        JSONObject paramsJson = new JSONObject();
        try {
            ResponseInfo responseInfo = mAdViewWrapper.getResponseInfo();
            if (responseInfo != null) {
                paramsJson.put("network", (mAdNetwork != null ? mAdNetwork : "admob-unknown"));
            }
            paramsJson.put("revenue", TTPUtils.getNormalizedRevenueValueFromMicros(adValue.getValueMicros()));
            paramsJson.put("currency", adValue.getCurrencyCode());
            paramsJson.put("precision", TTPUtils.convertPrecisionType(adValue.getPrecisionType()));
        } catch (JSONException e) {
            Log.e(TAG,"failed to create ILRD params. exception - " + e.toString());
            e.printStackTrace();
        }
        return paramsJson;
    }

    @Override
    public void request() {
        // Nothing happens until a key is set and the view is built. Each call sets a new
        // paid-event listener on the AdView, replacing the previous one.
        Log.v(TAG, "request:: enabled = "+isEnabledAndInit());
        if (isEnabledAndInit()) {
            TTPBreadCrumbs.writeBreadCrumb(TAG + ":request" + "()");
            mAdViewWrapper.getAdView().setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {
                    Log.d(TAG, "request: paidEventHandler block called");
                    if (mAppsFlyer != null) {
                        // AppsFlyer is optional. Without it, only the listener and analytics get
                        // the revenue.
                        mAppsFlyer.reportAdView(TTPUtils.getNormalizedRevenueValueFromMicros(adValue.getValueMicros()), adValue.getCurrencyCode(), "banners");
                    }
                    mListener.onILRD(createILRDParametersForUnity(adValue));

                    JSONObject paidEventInfo = new JSONObject();
                    try {
                        // The revenue is computed once. It is added to the analytics running total
                        // and also put in the event.
                        float normalizedRevenueValue = TTPUtils.getNormalizedRevenueValueFromMicros(adValue.getValueMicros());
                        if (mAnalytics != null) {
                            mAnalytics.accumulateRevenue(normalizedRevenueValue);
                        }
                        paidEventInfo.put("ilrd_publisher_revenue", normalizedRevenueValue);
                        paidEventInfo.put("ilrd_precision", TTPUtils.convertPrecisionType(adValue.getPrecisionType()));
                    } catch (JSONException e) {
                        Log.e(TAG, "request: paidEventHandler: can't create paidEventInfo");
                        e.printStackTrace();
                    }

                    // The same object is sent twice: first with type 2, holding revenue and
                    // precision only, then with type 4 after the mediation fields are added.
                    sendAdShowEventAdmob(2, paidEventInfo);
                    try {
                        addParamsFromResponse(paidEventInfo);
                    } catch (JSONException e) {
                        Log.e(TAG, "request: paidEventHandler: can't create paidEventInfo - network");
                        e.printStackTrace();
                    }

                    sendAdShowEventAdmob(4, paidEventInfo);
                    sendFirebaseAdImpressionEvent(adValue);
                }
            });
            // The request is built on the calling thread. loadAd runs on the UI thread.
            final AdRequest request = TTPAdProviders.INSTANCE.createAdRequestWithExtras();

            // The analytics request is logged at once. The debug adRequest event fires on the UI
            // thread just before the load.
            logAnalytics("Banner Ad Request", null);
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendAdRequestEvent();
                    mAdViewWrapper.loadAd(request);
                }
            });
        }
    }

    /**
     * With a null adValue, value and currency become "NA". The local logs in onAdLoaded and
     * notifyShow use this form.
     */
    private JSONObject createFirebaseAdImpressionEvent(AdValue adValue){
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("value", adValue != null ? TTPUtils.getNormalizedRevenueValueFromMicros(adValue.getValueMicros()) : "NA");
            paramsJson.put("currency", adValue != null ? adValue.getCurrencyCode() : "NA");
            paramsJson.put("ad_format", "Banner");
            paramsJson.put("ad_platform", "admob");
            paramsJson.put("ad_source", mAdNetwork != null ? mAdNetwork : "admob-unknown");
            paramsJson.put("ad_unit_name", "NA");
        } catch (JSONException e) {
            Log.e(TAG,"createFirebaseAdImpressionEvent: can't create event params");
            e.printStackTrace();
        }
        return paramsJson;
    }

    private void sendFirebaseAdImpressionEvent(AdValue adValue){
        // Skipped entirely when there is no analytics service.
        if(mAnalytics == null) {
            return;
        }
        JSONObject params = createFirebaseAdImpressionEvent(adValue);
        mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "custom_ad_impression",params,false, true);
    }

    private void sendConsentEvent(String adNetwork, boolean requestPersonalizedAds, boolean isUnderAge, boolean isConsentRequired) {
        // The event is sent only when an analytics service exists. A JSON error drops the event.
        if (mAnalytics != null) {
            try {
                JSONObject paramsJson = new JSONObject();
                paramsJson.put("adNetwork", adNetwork);
                paramsJson.put("isConsentRequired", isConsentRequired);
                paramsJson.put("isUnderAge", isUnderAge);
                paramsJson.put("requestPersonalizedAds", requestPersonalizedAds);
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, "forwardConsentMode", paramsJson, false,true);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    public void updateConfiguration(JSONObject parameters) {
        // Example: {"bannersAdMobKey":"disable"} sets mAdKey to null and skips the config
        // fallback, so nothing is built. Parameters with no key keep the stored key, or fall back
        // to the constructor config if none is stored. If the key is disabled after the view was
        // built, the wrapper stays, but isEnabledAndInit turns false, so request and isLoaded
        // stop.
        Log.d(TAG, "updateConfiguration:: parameters=" + parameters);
        boolean keyDisabled = false;
        if (null != parameters) {
            String key = parameters.optString(CONFIG_ADKEY, "");
            if (!key.isEmpty()) {
                if (key.equals("disable")) {
                    keyDisabled = true;
                    mAdKey = null;
                } else {
                    mAdKey = key;
                }
            }
        }
        if (!keyDisabled && null == mAdKey) {
            // A null default means a config without the key leaves mAdKey null, and
            // initAdmobBanners is not called.
            mAdKey = mConfig.optString(CONFIG_ADKEY, null);
        }
        Log.v(TAG, "updateConfiguration:: key = " + mAdKey);

        if (null != mAdKey) {
            initAdmobBanners();
        }
    }


    public boolean isEnabledAndInit(){
        // True only while a key is stored and the view has been built. request and isLoaded depend
        // on this.
        return (mAdKey != null) && (mAdViewWrapper != null);
    }

    @Override
    public boolean isLoaded() {
        if(isEnabledAndInit() == false) {
            return false;
        }
        // Reports the last load result: true after onAdLoaded, false after a failure.
        return mLoaded;
    }


    @Override
    public void notifyShow() {
        Log.v(TAG, "notifyShow:: mShouldLogImpression = " + mShouldLogImpression);
        // If a load happened while hidden, its pending impression is logged here, at most once per
        // load.
        super.notifyShow();
        if (mShouldLogImpression) {
            Log.v(TAG, "local log - adShow , params - " + getAdShowEventParameters(null, true));
            Log.v(TAG, "local log - custom_ad_impression , params - " + createFirebaseAdImpressionEvent(null));
            logAnalytics("Banner Ad Impression", mAdditionalInfo);
            mShouldLogImpression = false;
        }
    }

    public void onConsentUpdate(){
        Log.d(TAG,"onConsentUpdate");
        // Retries the whole init. This is how the early return for UNKNOWN consent is resumed.
        initAdmob();
    }

    private void sendAdRequestEvent() {
        try {
            // Sent only in debug mode, and only when analytics exists.
            if(mDebugEvents == false){
                return;
            }
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("adType", "BANNERS");
            if(mAnalytics != null) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adRequest", paramsJson, false,true);
            }
        } catch (JSONException e) {
            Log.e(TAG,"failed to sendAdRequestEvent to log rewarded video. exception -" + e.toString());
            e.printStackTrace();
        }
    }

    private void sendAdReadyEvent(boolean isReady) {
        try {
            JSONObject paramsJson = new JSONObject();
            // The mediation parameters are built before the debug check, so the response is read
            // even when nothing is sent.
            paramsJson.put("adProvider", mAdNetwork != null ? mAdNetwork : "admob-unknown");
            paramsJson.put("adType", "BANNERS");
            paramsJson.put("isReady", isReady);
            addParamsFromResponse(paramsJson);
            if(mAnalytics == null || mDebugEvents == false) {
                return;
            }
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adIsReady", paramsJson, false,true);
        } catch (JSONException e) {
            Log.e(TAG,"failed to sendAdReadyEvent to log. exception -" + e.toString());
            e.printStackTrace();
        }
    }

    private void addParamsFromResponse(JSONObject jsonObject)throws JSONException{
        // Each value missing from the wrapper, the response, the loaded adapter or the response
        // extras becomes "NA". A plain check is not possible for the instance id, because the
        // loaded adapter can be absent even when a response exists.
        String defaultReplacementString = "NA";
        // The instance id is "NA" when there is no wrapper, no response yet or no loaded adapter response.
        String mediationInstanceId = (mAdViewWrapper != null && mAdViewWrapper.getResponseInfo() != null && mAdViewWrapper.getResponseInfo().getLoadedAdapterResponseInfo() != null)?mAdViewWrapper.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId():defaultReplacementString;
        String mediationGroupName = mAdViewWrapper != null && mAdViewWrapper.getResponseInfo() != null?mAdViewWrapper.getResponseInfo().getResponseExtras().getString("mediation_group_name"):null;
        mediationGroupName = mediationGroupName != null?mediationGroupName:defaultReplacementString;
        String mediationAbTestName = mAdViewWrapper != null && mAdViewWrapper.getResponseInfo() != null?mAdViewWrapper.getResponseInfo().getResponseExtras().getString("mediation_ab_test_name"):null;
        mediationAbTestName = mediationAbTestName != null?mediationAbTestName:defaultReplacementString;
        String mediationAbTestVariant = mAdViewWrapper != null && mAdViewWrapper.getResponseInfo() != null?mAdViewWrapper.getResponseInfo().getResponseExtras().getString("mediation_ab_test_variant"):null;
        mediationAbTestVariant = mediationAbTestVariant != null?mediationAbTestVariant:defaultReplacementString;
        jsonObject.put("mediation_instance_id",mediationInstanceId);
        jsonObject.put("mediation_group_name",mediationGroupName);
        jsonObject.put("mediation_ab_test",mediationAbTestName);
        jsonObject.put("mediation_ab_variant",mediationAbTestVariant);

    }

    private void sendDebugViewNullEvent(){
        // Reports a failure whose view was missing, tagged with the last known network.
        try {
            JSONObject paramsJson = new JSONObject();
            paramsJson.put("adProvider", mAdNetwork != null ? mAdNetwork : "admob-unknown");
            paramsJson.put("adType", "BANNERS");
            if(mAnalytics != null) {
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "debugViewNull", paramsJson, false,true);
            }
        } catch (JSONException e) {
            Log.e(TAG,"failed to sendDebugViewNullEvent to log. exception -" + e.toString());
            e.printStackTrace();
        }
    }

}
