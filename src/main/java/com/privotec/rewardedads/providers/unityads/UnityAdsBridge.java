/*
 * Connects the host's rewarded-ads framework to Unity Ads for one placement. init requires both a
 * game id and a zone id. It creates a UnityAdsDelegate that filters readiness by that zone,
 * initializes the SDK with the delegate as listener, and then commits GDPR consent metadata.
 * Readiness checks and showing go straight to the static UnityAds API with the stored zone id, so
 * the bridge holds no ad object. The bridge never requests a load itself, and onResume and
 * onPaused only log.
 */
package com.privotec.rewardedads.providers.unityads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

public class UnityAdsBridge extends AdsProviderBridgeImpl {

    private static final String TAG = UnityAdsBridge.class.getSimpleName();

    private Activity mActivity = null;
    private UnityAdsDelegate mUnityAdsDelegate = null;
    /**
     * Assigned before the id check in init, so it holds whatever the configuration returned even
     * when init stops early, and isAdReady then queries UnityAds with that value.
     */
    private String mZoneId = "";

    public UnityAdsBridge() {
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper config, Activity activity) {
        // Set before the id check, so a bridge missing an id still counts as enabled.
        mEnabled = true;

        mName = "unity-ads";

        String gameId = config.getString("unityAdsGameId");
        mZoneId = config.getString("unityAdsZoneId");

        // The game id initializes the SDK, and the zone id picks the placement to show and the
        // readiness events to accept.
        if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(mZoneId)) {
            Log.d(TAG, "Initialization failed for missing keys: unityAdsGameId | unityAdsZoneId");
            return;
        }


        mUnityAdsDelegate = new UnityAdsDelegate(delegate, mZoneId);


        mActivity =  activity;
        mProviderDelegate = mUnityAdsDelegate;

        // An exception from initialize or from the metadata write is logged and not rethrown;
        // mProviderDelegate is already set by then, so the bridge keeps that delegate.
        try{
            UnityAds.initialize(mActivity, gameId, mUnityAdsDelegate);

            Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);


            // Consent metadata is committed only after initialize has been called, and is looked
            // up under the name "unity-ads".
            MetaData gdprMetaData = new MetaData(mActivity);
            ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
            gdprMetaData.set("gdpr.consent", consentInstructor.shouldConsent("unity-ads"));
            gdprMetaData.commit();
        }catch (Exception e){
            Log.e(TAG, "Unity Ads failed with Exception: " + e.getLocalizedMessage());
        }
    }


    @Override
    public boolean isAdReady() {
        boolean res = false;

        if (mEnabled) {
            res = internalIsAdReady();
        }

        Log.d(TAG, "isAdReady returned " + (res ? "YES" : "NO"));
        return res;
    }

    @Override
    public boolean showAd() {
        boolean res = false;

        // A true result means only that show was requested; start, finish and errors arrive
        // through UnityAdsDelegate.
        if (isAdReady()) {
            Log.d(TAG, "showAd for zone=" + mZoneId);
            UnityAds.show(mActivity, mZoneId);
            res = true;
        }

        return res;
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }


    /**
     * Applies the same rule as init: both the game id and the zone id must be non-empty.
     */
    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper helper) {
        boolean res = false;

        String appId = helper.getString("unityAdsGameId");
        String zoneId = helper.getString("unityAdsZoneId");

        if (appId != null && !appId.isEmpty() && zoneId != null && !zoneId.isEmpty()) {
            res = true;
        }

        return res;
    }

    @Override
    public boolean internalIsAdReady() {
        // The SDK answers for the stored zone id alone, with no local state involved.
        return UnityAds.isReady(mZoneId);
    }


    /**
     * Only forwards to the base implementation.
     */
    @Override
    public void update(boolean iVisible, String iHiddenList) {
        super.update(iVisible, iHiddenList);
    }



    /**
     * Static, so the consent write from init can be repeated without a bridge instance.
     */
    public static void setConsent(Activity activity){
        MetaData gdprMetaData = new MetaData(activity);
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
        gdprMetaData.set("gdpr.consent", consentInstructor.shouldConsent("unity-ads"));
        gdprMetaData.commit();
    }

    @Override
    public String getName(){
        return "Unity";
    }

}
