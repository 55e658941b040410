/*
 * Runs interstitial ad mediation: each configuration fetch turns the provider list into an ordered
 * list of ad services, and cacheAd walks that list as a waterfall until one service starts loading
 * an ad. Services report back through the location callbacks. A loaded ad becomes the single
 * cached ad, and loaded or failed status is fanned out to every registered location through the
 * outer delegate. show plays the cached ad on the UI thread, then clears it and resets the
 * waterfall, and onClosed schedules the next caching pass. Life-cycle hooks track whether the app
 * is in the background, so a delayed retry that fires while stopped is deferred until resume.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.os.Handler;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.EcpmProvider;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the listener of its own ad services and a single provider toward the outer location
 * delegate, passing itself as the provider in every upstream callback.
 */
public class InterstitialsImpl
        extends Source
        implements ConfigurationFetcherDelegate, LocationInternalDelegate, EcpmProvider {
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDERS = "interstitialsProviders";
    private static final String CONFIG_KEY_INTERSTITIAL_PROVIDER = "provider";
    private static final String CONFIG_KEY_INTERSTITIAL_AD_KEY = "adKey";
    private static final String CONFIG_KEY_INTERSTITIAL_FIRST_AD_KEY = "firstCall";
    private static final String CONFIG_KEY_INTERSTITIAL_ATTRIBUTES = "attributes";
    protected static final String TAG = "InterstitialsImpl";
    /**
     * Outer listener that receives per-location loaded, failed, shown, clicked and closed events.
     */
    private final LocationInternalDelegate mDelegate;
    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Ordered waterfall of services built by the latest configuration fetch; null until the first
     * fetch with a provider list.
     */
    protected List<InterstitialsAdsService> mAdsServices;
    /**
     * Service holding a loaded ad; non-null means interstitial locations are ready, and show sets
     * it back to null once the ad is played.
     */
    protected InterstitialsAdsService mCachedAd;
    protected final ConfigurationFetcherHelper mConfigurationFetcher;
    private String mShownLocation;
    /**
     * Guards the loops that notify each location and the clear of the set.
     */
    private final Object mLocationsLock = new Object();
    private Set<String> mLocations;
    /**
     * Next waterfall position to try; reset to 0 after a full failed pass, after a show, and when
     * a provider is dropped by a fetch.
     */
    private int mIndex = 0;
    /**
     * Fallback AdMob ad key taken from local configuration; stays null when the audience mode is
     * MIXED_UNKNOWN.
     */
    private String mLocalAdMobKey;
    /**
     * Set when a delayed retry fires while the app is in the background, so onResume can run the
     * skipped cacheAd.
     */
    private boolean mResumeCaching;
    private boolean mInBackground;

    public InterstitialsImpl(PublishingSDKAppInfo appInfo, Map<String, Object> parameters, AppLifeCycleMgr appLifeCycleMgr, final String gameId, LocationInternalDelegate locationDelegate) {
        super(appInfo);
        this.mDelegate = locationDelegate;
        this.mAppInfo = appInfo;
        this.mLocations = new HashSet<>();
        this.mConfigurationFetcher = new ConfigurationFetcherHelper(parameters, "interstitial");
        this.mResumeCaching = false;
        this.mInBackground = false;

        // The local AdMob key is read only outside the MIXED_UNKNOWN audience mode, so in that
        // mode an AdMob entry without its own key gets a null key.
        if(((GlobalData) ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode() != GlobalData.AudienceMode.MIXED_UNKNOWN)
            initLocalAdMobKey(parameters);

        appLifeCycleMgr.register(new AppLifeCycleDelegate(){
            @Override
            public void onResume(AppLifeCycleResumeState state, Object data) {
                super.onResume(state, data);
                InterstitialsImpl.this.mInBackground = false;

                // A plain resume only restarts caching that a background retry deferred. The UI
                // runnable checks mCachedAd again because an ad may load before it runs.
                if(state == AppLifeCycleResumeState.ALCRS_RESUME) {
                    if (InterstitialsImpl.this.mCachedAd == null && InterstitialsImpl.this.mResumeCaching) {
                        InterstitialsImpl.this.mAppInfo.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                InterstitialsImpl.this.mResumeCaching = false;

                                if (InterstitialsImpl.this.mCachedAd == null) {
                                    InterstitialsImpl.this.cacheAd();
                                }

                            }
                        });
                    }
                }
                else if(state == AppLifeCycleResumeState.ALCRS_NEW_SESSION || state == AppLifeCycleResumeState.ALCRS_RESTART_APP){
                    // A new session or app restart discards the cached ad and reports a failure
                    // under the fixed location name "sessionStart".
                    InterstitialsImpl.this.mCachedAd = null;
                    InterstitialsImpl.this.mDelegate.onLocationFailed("sessionStart", PublishingSDKErrors.PSDK_CORE_BASE_ERROR, InterstitialsImpl.this);
                }
            }

            @Override
            public void onStop() {
                InterstitialsImpl.this.mInBackground = true;
                super.onStop();
            }
        });

        // Registration makes onConfigurationFetched run on every fetch, which is what builds
        // mAdsServices.
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    @Override
    public void connectionRestored(){
        // Caching is retried only when nothing is held; the second check on the UI thread covers
        // an ad loading in between.
        if (mCachedAd == null){
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCachedAd == null) {
                            cacheAd();
                        }
                    }
                });
        }
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }

    /**
     * Tries services from mIndex onward. A service whose cacheAd returns false is skipped at once;
     * one that returns true ends the call, and its later onLocationFailed calls back here to
     * continue. With three services all failing, the calls leave mIndex at 1, 2 and then 3. The
     * next call finds no service left, resets mIndex to 0, reports failure to every location and
     * retries in 60 seconds.
     */
    public void cacheAd(){
        if (!isNetworkAvailable())
            return;
        if (mCachedAd != null){
            return;
        }
        while (mAdsServices != null && mIndex < mAdsServices.size()) {
            // mIndex is advanced before the attempt, so the next call resumes after this service
            // rather than retrying it.
            mIndex++;
            InterstitialsAdsService service = mAdsServices.get(mIndex - 1);
            if (service.cacheAd()){
                logAnalytics("Ad Request", service.getName());
                return;
            }
        }

        mIndex = 0;
        notifyOnLocationFailedForAllLocations();
        cacheInterstitial(60000); // retry caching interstitial in a minute
    }

    @Override
    public void onConfigurationFetched(boolean isUpdated) {
        ArrayList<InterstitialsAdsService> newAdsServices = new ArrayList<>();
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);

        // With no provider list the existing services, cached ad and locations are left as they
        // are, and nothing is notified.
        if (providers == null) {
            Log.w(TAG, "no interstitial ads provider is configured");
            return;
        }

        try {
            for (int i = 0; i < providers.length(); ++i) {
                JSONObject provider = providers.getJSONObject(i);

                // Entries without a provider name are skipped; the remaining entries are still
                // processed.
                if (provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER) == false) {
                    Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
                    continue;
                }

                String adKey = (provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY))
                               ? provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY)
                               : "";

                String firstCallAdKey = (provider.has(CONFIG_KEY_INTERSTITIAL_FIRST_AD_KEY))
                                 ? provider.getString(CONFIG_KEY_INTERSTITIAL_FIRST_AD_KEY)
                                 : "";

                // AdMob receives only its nested attributes object plus the first-call key. Every
                // other provider receives the whole entry as attributes and an empty first-call
                // key.
                if (provider.optString(CONFIG_KEY_INTERSTITIAL_PROVIDER, "").equals("admob"))
                    addProvider(newAdsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey, firstCallAdKey, provider.optJSONObject(CONFIG_KEY_INTERSTITIAL_ATTRIBUTES));
                else
                    addProvider(newAdsServices, provider.getString(CONFIG_KEY_INTERSTITIAL_PROVIDER), adKey, "", provider);
            }
        } catch (JSONException e) {
            // A JSONException stops parsing, but services added before the bad entry stay in the
            // new list.
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }

        // The old list must stay in mAdsServices until parsing is done, because reuseObjectIfExist
        // searches it for instances to keep.
        List<InterstitialsAdsService> removedAds = mAdsServices;
        mAdsServices = newAdsServices;

        if ( removedAds != null ){
            for (InterstitialsAdsService ad : removedAds) {
                // Removal is matched on the instance, so one replaced by a new instance with the
                // same ad key counts as dropped. A dropped provider is stopped, releases the
                // cached slot if it held it, and the waterfall restarts from index 0.
                if ( containsProvider(mAdsServices, ad) == false ){
                    ad.stopAds();
                    if (ad == mCachedAd){
                        mCachedAd = null;
                    }
                    mIndex = 0;
                }
            }
        }

        // The first service in list order that already reports an ad becomes the cached ad. If
        // none does, mCachedAd keeps its earlier value unless the removal step above cleared it.
        for(int i = 0; i < mAdsServices.size(); i++)
        {
            InterstitialsAdsService service = mAdsServices.get(i);
            if(service != null && service.getCached())
            {
                mCachedAd = service;
                break;
            }
        }

        // A loaded ad is always reported. A failure is reported only when the inherited flag was
        // false before this run, and the flag is set on every fetch.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A loaded ad is always reported. A failure is reported only when the inherited
                // flag was false before this run, and the flag is set on every fetch.
                Boolean firstFetched = !mFirstConfigurationFetched;
                mFirstConfigurationFetched = true;
                if (mCachedAd != null){
                    notifyOnLocationLoadedForAllLocations();
                } else if (firstFetched){
                    notifyOnLocationFailedForAllLocations();
                }
            }
        });

        // Starts caching right away; cacheAd returns at once if an ad is already held.
        cacheInterstitial(0);
    }

    /**
     * Compares by reference, not equality, so only reused instances count as kept.
     */
    private boolean containsProvider(List<InterstitialsAdsService> list, InterstitialsAdsService provider){
        for(InterstitialsAdsService item : list){
            if ( item == provider ){
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the adKey of the first entry that has both a provider name and an adKey, whatever that
     * provider is. The loop stops there, so later entries are ignored.
     */
    private void initLocalAdMobKey(final Map<String, Object> parameters) {
        JSONArray providers = mConfigurationFetcher.getJSONArray(CONFIG_KEY_INTERSTITIAL_PROVIDERS);
        if (providers == null) {
            return; // no local configuration
        }
        try {
            for (int i = 0; i < providers.length(); ++i) {
                JSONObject provider = providers.getJSONObject(i);
                if (!provider.has(CONFIG_KEY_INTERSTITIAL_PROVIDER)) {
                    Log.e(TAG, "the provider at index: " + i + " is missing the key: " + CONFIG_KEY_INTERSTITIAL_PROVIDER);
                    continue;
                }
                if (provider.has(CONFIG_KEY_INTERSTITIAL_AD_KEY)) {
                    mLocalAdMobKey = provider.getString(CONFIG_KEY_INTERSTITIAL_AD_KEY);
                    return;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse banners providers, exception: " + e.getMessage());
        }
    }

    protected JSONArray createJSONArray(String JSON) throws JSONException{
        return new JSONArray(JSON);
    }

    @Override
    public void onConnectivityChanged() {}

    /**
     * Builds a one-field event keyed by the status, with the lowercased provider name as value.
     * For "Ad Impression" this reads mCachedAd, which show guarantees by logging before it clears
     * the cached ad.
     */
    public void logAnalytics(String adStatus, String provider){
        if ((adStatus == null) || (provider == null))
            return;

        if (ServiceManager.instance() == null)
            return;

        if (ServiceManager.instance().getAnalytics() == null)
            return;

        try {
            JSONObject adEvent = new JSONObject();
            adEvent.put(adStatus, provider.toLowerCase());

            if (adStatus.equals("Ad Impression")){
                adEvent.put("adProvider", mCachedAd.getAdNetwork() != null ? mCachedAd.getAdNetwork() : provider);
            }

            ServiceManager.instance().getAnalytics().logEvent(2, "TT Mediation Interstitial Ads", adEvent, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Providers blocked by the consent instructor are left out of the list entirely. An unknown
     * name, or a native service whose provider field comes back null, is also not added.
     */
    protected void addProvider(List<InterstitialsAdsService> dest, String provider, String adKey, String firstCallAdKey, JSONObject attributes) {

        if (((ConsentInstructor) ServiceManager.instance().getConsentInstructor()).shouldBlock(provider))
            return;

        // Admob is never reused and gets a new instance on each fetch. The local key is used only
        // when adKey is null or empty.
        if (provider.equalsIgnoreCase("admob")){
            if ( adKey == null || adKey.isEmpty() ){
                adKey = mLocalAdMobKey;
            }
        }else{
            // A non-AdMob service is reused only when name, ad key and serialized attributes all
            // match an existing one. Because the reused instance keeps its loaded ad, it can then
            // be picked as mCachedAd.
            if ( reuseObjectIfExist(dest, provider, adKey, attributes == null ? null : attributes.toString()) ){
                return;
            }
        }

        if (provider.equalsIgnoreCase("admob")) {
            dest.add(new AdMobInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, firstCallAdKey, provider, this, attributes));
        } else if (provider.equalsIgnoreCase("applovin")) {
            NativeInterstitialsAdsService service = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.applovin.AppLovinInterstitialsAdsProviders", provider, this, attributes);
            // The native service is added only when its mInterstitialsAdsProviders field was set
            // during construction.
            if (service.mInterstitialsAdsProviders != null)
            {
                dest.add(service);
            }
        }
		else if (provider.equalsIgnoreCase("mopub")) {
            NativeInterstitialsAdsService service = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.mopub.MoPubInterstitialsAdsProviders", provider, this, attributes);
            if (service.mInterstitialsAdsProviders != null)
            {
                dest.add(service);
            }
        }
        else if (provider.equalsIgnoreCase("ironsource"))
        {
            NativeInterstitialsAdsService service = new NativeInterstitialsAdsService(mAppInfo, mConnectivity, mConfigurationFetcher, adKey, "com.privotec.publishingsdk.adsproviders.ironsourceadsproviders.IronSourceAdsProviders", provider, this, attributes);
            if (service.mInterstitialsAdsProviders != null)
            {
                dest.add(service);
            }
        }
        else
        {
            Log.e(TAG, "provider: " + provider + " is unknown");
        }
    }

    /**
     * Adds at most one matching old service to the destination list and reports whether it did.
     * The name match ignores case, while the ad key and attributes must match exactly.
     */
    protected boolean reuseObjectIfExist(List<InterstitialsAdsService> providers, String provider, String adKey, String attributes) {
        if (mAdsServices == null) {
            return false;
        }
        for (InterstitialsAdsService service : mAdsServices) {
            if (provider.equalsIgnoreCase(service.getName()) && adKey.equals(service.getAdKey()) && (compareAttribuets(service.getAttributes(), attributes) == true)) {
                providers.add(service);
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe string equality: two nulls match, and one null never matches a string.
     */
    private boolean compareAttribuets(String a, String b){
        if (( a == null ) && (b == null))
            return true;
        else if ((a == null) || (b == null))
            return false;
        else
            return a.equals(b);
    }

    /**
     * A service finished loading, so it becomes the cached ad; its name is read before notifying,
     * for the analytics event.
     */
    @Override
    public void onLocationLoaded(String location, Object provider) {
        mCachedAd = (InterstitialsAdsService)provider;
        String providerName = mCachedAd.getName();

        notifyOnLocationLoadedForAllLocations();

        logAnalytics("Ad Received", providerName);
    }

    private void notifyOnLocationLoadedForAllLocations() {
        synchronized (mLocationsLock) {
            for (String location : mLocations){
                mDelegate.onLocationLoaded(location, this);
            }
        }
    }

    private void notifyOnLocationFailedForAllLocations() {
        synchronized (mLocationsLock) {
            for (String location : mLocations){
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }
        }
    }

    /**
     * One service failed, so the waterfall continues with the next one on the UI thread.
     */
    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object provider)
    {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cacheAd();
            }
        });
    }

    /**
     * Every event is reported under mShownLocation set by show, not the location the service
     * passed. The immediate failure tells the delegate the location is no longer ready, since show
     * already consumed the cached ad.
     */
    @Override
    public void onShown(String location, Object provider) {
        mDelegate.onShown(mShownLocation, this);
        mDelegate.onLocationFailed(mShownLocation, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
    }

    @Override
    public void onShowFailed(String location, Object provider) {
        mDelegate.onShowFailed(mShownLocation, provider);
    }

    /**
     * The 1 ms delay routes caching through the Handler path, so it is deferred when the app is
     * already in the background.
     */
    @Override
    public void onClosed(String location, Object provider) {
        mDelegate.onClosed(mShownLocation, this);
        cacheInterstitial(1);
    }

    @Override
    public void onClicked(String location, Object provider) {
        if (provider != null){
            logAnalytics("Ad Click", ((InterstitialsAdsProviders)provider).getName());
        }
        mDelegate.onClicked(mShownLocation, this);
    }

    /**
     * A delay of zero or less runs cacheAd immediately on the UI thread. A positive delay posts to
     * a Handler created on the UI thread; when it fires it either caches or sets mResumeCaching so
     * onResume does the work.
     */
    private void cacheInterstitial(final long delay) {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( delay <= 0 ){
                    cacheAd();
                } else{
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mInBackground == false) {
                                cacheAd();
                            } else {
                                mResumeCaching = true;
                            }
                        }
                    }, delay);
                }
            }
        });
    }

    /**
     * The location argument only appears in logs; every location shares one readiness state:
     * enabled, online and holding a cached ad.
     */
    @Override
    public boolean isLocationReady(String location) {
        if (!mEnabled) {
            Log.d(TAG, "location " + location + " is not ready, interstitial is disabled");
            return false;
        }
        if ( !Utils.isNetworkAvailable(mAppInfo.getActivity()) ){
            Log.d(TAG, "location " + location + " is not ready, nework is not available");
            return false;
        }
        return mCachedAd != null;
    }

    @Override
    public float getEcpm()
    {
        // Reads "ecpm" from this fetcher's configuration, giving 0 when it is absent.
        return mConfigurationFetcher.getFloat("ecpm", 0);
    }

    @Override
    public boolean show(final String location) 
    {
        System.out.println("InterstitialsImpl show.");

        if (!mEnabled)
        {
            Log.d(TAG, "do not show location " + location + ", interstitial is disabled");
            return false;
        }
        if (!Utils.isNetworkAvailable(mAppInfo.getActivity()))
        {
            Log.d(TAG, "do not show location " + location + ", nework is not available");
            return false;
        }
        if(mCachedAd != null)
        {
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stored before playing, so callbacks raised during show already see the right
                    // location.
                    mShownLocation = location;
                    if (mCachedAd != null)
                    {
                        mCachedAd.show();

                        try {
                            JSONObject complexEvent = new JSONObject();
                            complexEvent.put("platform", "ANDROID");
                            complexEvent.put("adProvider", mCachedAd.getAdNetwork() != null ? mCachedAd.getAdNetwork() : mCachedAd.getName().toLowerCase());
                            complexEvent.put("adProviderVersion", "NA");
                            complexEvent.put("adStatus", "SHOWN");
                            complexEvent.put("adType", "INTERSTITIAL");
                            complexEvent.put("rvShown", 0);
                            complexEvent.put("interShown", 1);
                            complexEvent.put("bannerShown", 0);
                            complexEvent.put("location", location);
                            complexEvent.put("ecpm", getEcpm());
                            if(ServiceManager.instance().getAnalytics() != null){
                                ServiceManager.instance().getAnalytics().logEvent(4, "adShow", complexEvent, false, true);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
                        }

                        logAnalytics("Ad Impression", mCachedAd.getName() != null ? mCachedAd.getName() : "null");
                        // Once played, the ad is consumed and the next caching pass starts from
                        // the first service; onClosed triggers that pass.
                        mCachedAd = null;
                        mIndex = 0;
                    }else{
                        if (mDelegate == null) {
                            // no delegate to report the failure to
                            return;
                        }else if (location != null){
                            mDelegate.onShowFailed(location, InterstitialsImpl.this);
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Only the "interstitial" entry is used; if it is missing, the current set is kept. Locations
     * no longer listed get an obsolete-service error before the new set replaces the old one, and
     * the new set is used by reference.
     */
    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        Set<String> interstitialsLocations = locations.get("interstitial");
        if (interstitialsLocations == null) {
            return;
        }
        for (String location : mLocations) {
            if (interstitialsLocations.contains(location) == false) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR, this);
            }
        }
        mLocations = interstitialsLocations;
    }

    @Override
    public void clearLocations() {
        synchronized (mLocationsLock) {
            mLocations.clear();
        }
    }

    /**
     * Used by cacheAd as its network check.
     */
    protected boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(mAppInfo.getActivity());
    }
}
