/*
 * Connects the host's rewarded-ads framework to the AppLovin SDK for one rewarded placement. init
 * reads the key and the optional placement id, wraps the host delegate in an ApplovinDelegate and
 * calls requestInterstitial. requestInterstitial applies the consent flags, obtains the SDK and
 * creates the interstitial once, then preloads on a background thread with the ApplovinDelegate as
 * load listener. showAd displays only when isAdReady passes and passes that same delegate in every
 * listener slot. onResume requests again whenever no ad is ready.
 */
package com.privotec.rewardedads.providers.applovin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class ApplovinBridge extends AdsProviderBridgeImpl {

    private static final String TAG = ApplovinBridge.class.getSimpleName();

    /**
     * Stays null when init stops for a missing key, because it is assigned only after that check.
     */
    private Activity mActivity = null;
    private String mZoneId;
    private String mKey;

    /**
     * Created at most once per bridge by requestInterstitial and reused for every later preload
     * and show; it stays null while no usable key has been given.
     */
    private AppLovinIncentivizedInterstitial mIncentivizedInterstitial;

    /**
     * Receives load, reward, display, playback and click events, and is also installed as
     * mProviderDelegate.
     */
    private ApplovinDelegate mApplovinDelegate;


    public ApplovinBridge() {
    }

    @Override
    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper config, Activity activity) {
        // Set before the key check, so a bridge without a key still counts as enabled; isAdReady
        // stays false because mIncentivizedInterstitial is never created.
        mEnabled = true;

        mKey = config.getString("applovinKey");
        // A null placement id makes requestInterstitial create the interstitial without a zone; an
        // empty string is not null, so it is passed on as a zone id.
        mZoneId = config.getString("placementid");
        mName = "applovin-rv";


        if (TextUtils.isEmpty(mKey)) {
            Log.d(TAG, "Initialization failed for missing keys: applovinKey");
            return;
        }

        mApplovinDelegate = new ApplovinDelegate(delegate);

        mActivity =  activity;
        mProviderDelegate = mApplovinDelegate;

        requestInterstitial();
    }

    /**
     * Can be called repeatedly: the consent, SDK and interstitial setup runs only while
     * mIncentivizedInterstitial is null, but a new preload thread starts on every call.
     */
    public void requestInterstitial(){
        if (mIncentivizedInterstitial == null) {
            if (mKey != null && !mKey.isEmpty()) {
                // These flags are written only during the first successful setup; later calls skip
                // this block, so after that only setConsent updates them.
                ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();

                AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin-rv"), mActivity);
                AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(), mActivity);
                AppLovinSdkSettings applovinSettings = new AppLovinSdkSettings();
                applovinSettings.setVerboseLogging(true);
                AppLovinSdk sdk = AppLovinSdk.getInstance(mKey, applovinSettings, mActivity);

                Log.d(TAG, "Initialized with key = " + mKey);

                if (mZoneId != null) {
                    mIncentivizedInterstitial = AppLovinIncentivizedInterstitial.create(mZoneId, sdk);
                } else {
                    mIncentivizedInterstitial = AppLovinIncentivizedInterstitial.create(sdk);
                }
            }
        }

        // The preload runs off the calling thread, and its outcome comes back through
        // ApplovinDelegate.adReceived or failedToReceiveAd.
        new Thread(new Runnable()
        {
            @Override
            public void run(){
                // Nothing to preload when initialization was skipped for a missing key
                if (mIncentivizedInterstitial != null) {
                    mIncentivizedInterstitial.preload(mApplovinDelegate);
                }
            }
        }).start();
    }

    @Override
    public boolean isAdReady() {
        boolean res = false;

        // internalIsAdReady is asked only while the bridge is enabled; otherwise the answer is NO.
        if (mEnabled) {
            res = internalIsAdReady();
        }

        Log.d(TAG, "isAdReady returned " + (res ? "YES" : "NO"));
        return res;
    }

    @Override
    public boolean showAd() {
        boolean res = false;

        // A true result here also guarantees mIncentivizedInterstitial is non-null.
        if (isAdReady()) {
            mIncentivizedInterstitial.show(mActivity, mApplovinDelegate, mApplovinDelegate, mApplovinDelegate, mApplovinDelegate);

            res = true;
            Log.d(TAG, "showAd");
        }

        return res;
    }

    @Override
    public void onResume(AppLifeCycleResumeState appLifeCycleResumeState) {
        Log.d(TAG, "onResume");
        // After an ad has been shown or failed to load this starts another preload; when an ad is
        // already waiting, nothing is requested.
        if(!isAdReady()){
            requestInterstitial();
        }
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onPaused");
    }


    @Override
    public boolean validateCredentials(ConfigurationFetcherHelper helper) {
        boolean res = false;

        // Only the key is checked, because requestInterstitial falls back to an interstitial
        // without a zone when no placement id is set.
        String appId = helper.getString("applovinKey");
        if (appId != null && !appId.isEmpty()) {
            res = true;
        }

        return res;
    }


    @Override
    public boolean internalIsAdReady() {
        return mIncentivizedInterstitial != null && mIncentivizedInterstitial.isAdReadyToDisplay();
    }




    /**
     * Static, so it can run without a bridge; it writes the same two privacy flags as
     * requestInterstitial, looking up consent under the name "applovin".
     */
    public static void setConsent(Activity activity){
        ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();

        AppLovinPrivacySettings.setHasUserConsent(consentInstructor.shouldConsent("applovin"), activity);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(consentInstructor.isUAMode(), activity);
    }

    @Override
    public String getName(){
        // Returns a display label, which differs from the mName value "applovin-rv" set in init.
        return "Applovin";
    }
}
