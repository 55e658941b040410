/*
 * Adapts the Google Mobile Ads rewarded-video instance to the provider contract. init creates an
 * AdmobDelegate as the ad listener and takes the key from admobKey, or from fyberAppId when
 * admobKey is null. It also ties the ad's pause, resume and destroy to the app lifecycle and loads
 * the first ad. requestRV builds each request on the UI thread, adding child-directed,
 * content-rating, non-personalised and under-age tags from global data and consent state.
 * Readiness comes from the delegate's loaded flag. The delegate calls requestRV again after
 * closes, failed loads and resumes.
 */
package com.privotec.rewardedads.providers.admob;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.rewardedads.AdsProviderBridgeImpl;
import com.privotec.publishingsdk.rewardedads.AdsProviderDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;

public class AdmobBridge extends AdsProviderBridgeImpl
{
    private static final String TAG = AdmobBridge.class.getName();
    private AdmobDelegate mDelegate;
    private String mKey;
    private Activity mActivity;
    private RewardedVideoAd mAd;
    /**
     * Mediation network name stored when an ad loads. It is null until the first load and is
     * passed along with adWillShow.
     */
    private String mAdNetwork;

    /**
     * The fallback to fyberAppId applies only when admobKey is null. An empty admobKey does not
     * fall back, so it fails the emptiness check.
     */
    public  boolean validateCredentials(ConfigurationFetcherHelper configFetcher)
    {
        String key = configFetcher.getString("admobKey");
        if(key == null)
            key = configFetcher.getString("fyberAppId");

        return (key != null && !key.isEmpty());
    }

    @Override
    public boolean internalIsAdReady() {
        // Asks the SDK instance directly, whereas isAdReady relies on the delegate's own loaded
        // flag.
        return this.mAd.isLoaded();
    }

    public void init(AdsProviderDelegate delegate, ConfigurationFetcherHelper configFetcher, Activity activity)
    {
        this.mDelegate = new AdmobDelegate(delegate, this);
        this.mProviderDelegate = this.mDelegate;
        this.mActivity = activity;
        this.mName = "admob-rv";
        this.mKey = configFetcher.getString("admobKey");
        if(this.mKey == null)
            this.mKey = configFetcher.getString("fyberAppId");

        // The instance is bound to this activity, and pause, resume and destroy below all pass the
        // same activity.
        this.mAd = MobileAds.getRewardedVideoAdInstance(this.mActivity);
        this.mAd.setRewardedVideoAdListener(this.mDelegate);
        // Forwards app lifecycle events to the ad instance. This is why the bridge's own onResume
        // and onPaused can stay empty.
        ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
            public void onPaused() {
                AdmobBridge.this.mAd.pause(AdmobBridge.this.mActivity);
            }

            public void onResume(AppLifeCycleResumeState resumeType, Object data) {
                AdmobBridge.this.mAd.resume(AdmobBridge.this.mActivity);
            }

            public void onDestroy() {
                AdmobBridge.this.mAd.destroy(AdmobBridge.this.mActivity);
            }
        });
        this.mEnabled = true;
        this.requestRV();
    }

    protected void requestRV() {
        // The audience mode is read on the calling thread and captured for the UI-thread task.
        // CHILDREN or MIXED_CHILDREN yields true, and any other mode yields false.
        GlobalData.AudienceMode audienceMode = ((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();

        boolean tagForChildDirectedTreatment = audienceMode == GlobalData.AudienceMode.CHILDREN || audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN;

        Log.v(TAG, "AdmobRV addExtrasToRequest tagForChildDirectedTreatment - " + (tagForChildDirectedTreatment?"YES":"NO"));

        // The request is built and loadAd is called on the UI thread, whichever thread called
        // requestRV.
        this.mActivity.runOnUiThread(new Runnable()
        {
            public void run() {
                AdRequest.Builder builder = new AdRequest.Builder();

                ConsentInstructor consentInstructor = (ConsentInstructor) ServiceManager.instance().getConsentInstructor();
                consentInstructor.setConsentToAllProviders(false);
                GlobalData globalData = ((GlobalData) ServiceManager.instance().getGlobalData());
                // The bundle is created only when an extra applies. For example, with no rating
                // tag, consent granted and UA mode off, it stays null and no network extras are
                // attached.
                Bundle bundle = null;

                String maxAdContentRating = globalData.getAdmobFilteringTag();

                if (maxAdContentRating != null) {
                    bundle = new Bundle();
                    bundle.putString("max_ad_content_rating", maxAdContentRating);
                }

                if (!consentInstructor.shouldConsent("admob-rv")) {
                    if (bundle == null) {
                        bundle = new Bundle();
                    }
                    Log.v(TAG, "createAdRequest npa - 1");
                    // Setting npa to "1" asks the AdMob adapter for non-personalised ads when this
                    // provider lacks consent.
                    bundle.putString("npa", "1");
                }

                if(consentInstructor.isUAMode()) {
                    if(bundle == null) {
                        bundle = new Bundle();
                    }
                    Log.v(TAG, "createAdRequest tag_for_under_age_of_consent - true");
                    bundle.putBoolean("tag_for_under_age_of_consent", true);
                }

                if (bundle != null) {
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                }

                // The request uses the key chosen in init and the child-directed flag captured
                // before the task was posted.
                AdmobBridge.this.mAd.loadAd(AdmobBridge.this.mKey, builder.tagForChildDirectedTreatment(tagForChildDirectedTreatment).build());
            }
        });
    }

    public boolean isAdReady() {
        // Readiness relies on the delegate's flag, which is set on load and cleared on close or
        // failure, rather than on the SDK's isLoaded.
        return this.mEnabled && this.mAd != null && this.mDelegate.isLoaded();
    }

    public boolean showAd() {
        if(this.isAdReady()) {
            // show is posted to the UI thread. The true result means it was scheduled, not that
            // the ad was displayed.
            this.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    AdmobBridge.this.mAd.show();
                }
            });
            return true;
        } else {
            return false;
        }
    }

    public void onResume(AppLifeCycleResumeState resumeType) {
    }

    public void onPaused() {
    }

    public String getAdNetwork()
    {
        return this.mAdNetwork;
    }

    /**
     * Stores the converted mediation adapter class name in mAdNetwork for getAdNetwork. The
     * delegate calls it on each load.
     */
    public void getAdNetworkMediationName()
    {
        this.mAdNetwork = Utils.convertAdmobMedName(this.mAd.getMediationAdapterClassName());
    }

    public String getName() {
        return "Admob";
    }
}
