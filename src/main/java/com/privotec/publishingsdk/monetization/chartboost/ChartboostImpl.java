/*
 * Connects the Chartboost interstitial network to the SDK's location system. It reads an app id, a
 * signature and an interstitial switch from the fetched configuration. Once both credentials are
 * present it starts the network through TTChartboost, and it keeps a set of location names that it
 * caches and reports on. Configuration fetches, connectivity broadcasts and TTChartboost callbacks
 * all drive the same three flags (mInitialized, mEnabled, mEnabledInterstitial) and the location
 * set. Every load, failure, show, click and close result goes to the LocationInternalDelegate.
 * Caching starts only after the network's didInitialize callback sets mInitialized; before that,
 * locations are only remembered.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostImpl extends Source implements ConfigurationFetcherDelegate {
    private static final String TAG = ChartboostImpl.class.getSimpleName();
    private static final String CONFIG_KEY_CHARTBOOST = "chartboost";
    private static final String CONFIG_KEY_CHARTBOOST_ID = "chartboostId";
    private static final String CONFIG_KEY_CHARTBOOST_SIGNATURE = "chartboostSignature";
    private static final String LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL = "chartboostEnableInterstitial";

    /**
     * Reads values from the "chartboost" section of the configuration map given to the
     * constructor.
     */
    private final ConfigurationFetcherHelper mConfigurationFetcher;
    private String mChartboostId;
    private String mChartboostSignature;
    /**
     * Location names taken from the "chartboost" key; setLocations replaces the whole set and
     * clearLocations empties it.
     */
    private Set<String> mChartboostLocations;
    /**
     * Set to true only by the network's didInitialize callback and never cleared; it gates all
     * caching and showing.
     */
    private boolean mInitialized;
    private LocationInternalDelegate mDelegate;
    private boolean mEnabledInterstitial;

    /**
     * Locations with a cacheInterstitial request still outstanding. An entry is added before the
     * request and removed by the cache or load-failure callback, so repeated cacheAd calls don't
     * issue duplicate requests.
     */
    private final Set<String> mLocationsAreCaching;

    /**
     * Built once in InitializeAd and reused for every show, so later initializations don't
     * register a second listener with TTChartboost.
     */
    private TTChartboostDelegate mTTChartboostDelegate;

    /**
     * Recomputes the credentials and the interstitial switch on every fetch; the switch defaults
     * to true when absent. Both id and signature must be non-null and non-empty. For example, an
     * id with an empty signature makes enabledForApp false, which disables an initialized, enabled
     * source. A valid pair posts an initialization message on each fetch until the network reports
     * itself initialized.
     */
    @Override
    public void onConfigurationFetched(boolean success) {
        mChartboostId = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_ID);
        mChartboostSignature = mConfigurationFetcher.getString(CONFIG_KEY_CHARTBOOST_SIGNATURE);
        mEnabledInterstitial = mConfigurationFetcher.getBool(LOCATION_CHARTBOOST_ENABLE_INTERSTITIAL, true);

        boolean enabledForApp = mChartboostId != null && !mChartboostId.isEmpty() && mChartboostSignature != null && !mChartboostSignature.isEmpty();

        if(enabledForApp && !mInitialized) {
            mInitializeAdHandler.obtainMessage(1).sendToTarget();
        } else if(enabledForApp && !mEnabled) {
            mEnabled = true;
        } else if(!enabledForApp && mInitialized && mEnabled){
            mEnabled = false;
        }

        // Read before the flag is set below. On the first fetch only, every current location is
        // reported failed before any re-cache.
        boolean firstConfigurationFetch = !mFirstConfigurationFetched;
        mFirstConfigurationFetched = true;

        // An uninitialized source skips caching here; didInitialize caches every location once the
        // network is up.
        for(String location : mChartboostLocations) {
            if(firstConfigurationFetch) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            }
            if(mInitialized) {
                cacheChartboost(location, 0);
            }
        }    }

    @Override
    public void onConnectivityChanged() {
    }

    /**
     * A map without the "chartboost" key leaves the current set untouched. Otherwise each current
     * location missing from the new set is reported obsolete before the new set replaces the old
     * one. Locations that are new to the set are not cached here.
     */
    @Override
    public void setLocations(Map<String, Set<String>> locations) {
        Set<String> chartboostLocations = locations.get(CONFIG_KEY_CHARTBOOST);
        if (chartboostLocations == null) {
            return;
        }

        // check for obsolete
        for(String location : mChartboostLocations) {
            if(!chartboostLocations.contains(location)) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR, this);
            }
        }

        mChartboostLocations = chartboostLocations;
    }

    /**
     * Reports every known location as failed, then empties the set so that later cache callbacks
     * for those locations are ignored.
     */
    @Override
    public void clearLocations() {
        for(String location : mChartboostLocations) {
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
        }

        mChartboostLocations.clear();
    }

    /**
     * Interstitials stay off and the location set stays empty until the first configuration fetch.
     * The receiver and fetcher registrations here are what let connectivity broadcasts and
     * onConfigurationFetched reach this object.
     */
    private ChartboostImpl(PublishingSDKAppInfo appInfo, Map<String, Object> fetchedConfiguration, LocationInternalDelegate delegate){
        super(appInfo);
        mDelegate = delegate;
        mAppInfo = appInfo;
        mChartboostLocations = new HashSet<>();
        mConfigurationFetcher = new ConfigurationFetcherHelper(fetchedConfiguration, CONFIG_KEY_CHARTBOOST);
        mInitialized = false;
        mEnabledInterstitial = false;
        mLocationsAreCaching = new HashSet<>();

        appInfo.getActivity().registerReceiver(mConnReceiver, new IntentFilter( "android.net.conn.CONNECTIVITY_CHANGE"));
        ServiceManager.instance().getConfigurationFetcher().addConfigurationFetcherDelegate(this);
    }

    /**
     * Always moves to the UI thread first. A positive delay is scheduled with a Handler created
     * there, so the delayed cacheAd also runs on the UI thread. A zero or negative delay caches at
     * once; the load-failure retry passes 60 * 1000 = 60000 ms.
     */
    private void cacheChartboost(final String location, final long timeoutMillis) {
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (timeoutMillis <= 0) {
                    cacheAd(location);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            cacheAd(location);
                        }
                    }, timeoutMillis);
                }
            }
        });
    }

    private final PublishingSDKAppInfo mAppInfo;
    /**
     * Acts only after the network has reported initialization. Losing the connection reports every
     * location failed with the no-internet error. Regaining it reports as loaded only the
     * locations that already hold a cached interstitial, and it starts no new cache requests. It
     * synchronizes on this object, the same monitor the cache callbacks use for
     * mLocationsAreCaching.
     */
    protected final BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            synchronized(ChartboostImpl.this) {
                if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                    if(TTChartboost.isCharboostInitialized()) {
                        for (final String location : mChartboostLocations) {
                            if(mDelegate != null) {
                                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_NO_INTERNET_CONNECTION_ERROR, ChartboostImpl.this);
                            }
                        }
                    }
                } else {
                    if (TTChartboost.isCharboostInitialized()) {
                        for (final String location : mChartboostLocations) {
                            if (mDelegate != null && TTChartboost.hasInterstitial(location)) {
                                mDelegate.onLocationLoaded(location, ChartboostImpl.this);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns true only when a cache check was posted to the UI thread, which requires a known
     * location and a source that is initialized, enabled and interstitial-enabled. When offline it
     * reports the location failed and returns false. Any other unmet condition returns false with
     * no report.
     */
    private boolean cacheAd(final String location) {
        Log.v(TAG, "cacheAd, location:" + location + ", mInitialized: " + mInitialized + ", mEnabled: " + mEnabled + ", mEnabledInterstitial: " + mEnabledInterstitial);
        if(mChartboostLocations.contains(location) && mInitialized && mEnabled && mEnabledInterstitial) {
            if(!Utils.isNetworkAvailable(mAppInfo.getActivity())) {
                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, this);
            } else {
                mAppInfo.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "cacheAd on ui thread, location:" + location);
                        // A location that already holds an ad is reported at once, as loaded or
                        // failed according to the current flags. Otherwise a single cache request
                        // starts, and its result arrives through didCacheInterstitial or
                        // didFailToLoadInterstitial.
                        if (!mInitialized || TTChartboost.hasInterstitial(location)) {
                            if(mEnabled && mEnabledInterstitial) {
                                mDelegate.onLocationLoaded(location, ChartboostImpl.this);
                            } else {
                                mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
                            }
                        } else if(mInitialized) {
                            if(!mLocationsAreCaching.contains(location)) {
                                mLocationsAreCaching.add(location);
                                TTChartboost.cacheInterstitial(location);
                            }
                        }
                    }
                });

                return true;
            }
        }

        return false;
    }

    /**
     * Created with the object and bound to that thread's looper, so InitializeAd runs there. Any
     * message triggers initialization, whatever its what value.
     */
    public final Handler mInitializeAdHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.v(TAG, "InitializeAd handler");
            InitializeAd();
        }
    };

    /**
     * Sets mEnabled even when TTChartboost.init starts nothing because the device is offline or
     * the network was already started; mInitialized still waits for didInitialize. The callback
     * object is created and registered only on the first call.
     */
    private void InitializeAd() {
        TTChartboost.init(mChartboostId, mChartboostSignature, mAppInfo.getActivity());
        if(mTTChartboostDelegate == null) {
            mTTChartboostDelegate = new TTChartboostDelegate() {

                // Runs for each didInitialize that TTChartboost broadcasts, and caches every
                // location known at that moment.
                @Override
                public void didInitialize() {
                    mInitialized = true;
                    for (String location : mChartboostLocations) {
                        cacheChartboost(location, 0);
                    }
                }

                // When analytics exist, logs an "adShow" event with fixed provider details and
                // zeroed counters, then a "Chartboost Impression" event carrying the location. A
                // JSONException skips only the adShow event. The display is then reported through
                // onShown.
                @Override
                public void didDisplayInterstitial( final String location) {
                    if(ServiceManager.instance().getAnalytics() != null) {
                        JSONObject interstitialImpressionAnalytics = new JSONObject();
                        try {
                            interstitialImpressionAnalytics.put("location", location);

                            JSONObject customAdInfo = new JSONObject();
                            customAdInfo.put("adProvider", "chartboost");
                            customAdInfo.put("adProviderVersion", "NA");
                            customAdInfo.put("adType", "INTERSTITIAL");
                            customAdInfo.put("adStatus", "SHOWN");
                            customAdInfo.put("rvShown", 0);
                            customAdInfo.put("interShown", 0);
                            customAdInfo.put("bannerShown", 0);
                            customAdInfo.put("location", location);

                            if(ServiceManager.instance().getAnalytics() != null) {
                                ServiceManager.instance().getAnalytics().logEvent(4L, "adShow", customAdInfo, false, true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ServiceManager.instance().getAnalytics().logEvent(3L, "Chartboost Impression", interstitialImpressionAnalytics, false, true);
                    }

                    Log.v(TAG, "didDisplayInterstitial, location:" + location);
                    mDelegate.onShown(location, ChartboostImpl.this);
                }

                @Override
                public void didClickInterstitial(String location) {
                    Log.v(TAG, "didClickInterstitial, location:" + location);
                    mDelegate.onClicked(location, ChartboostImpl.this);
                }

                // Only logs; the delegate's onClosed call comes from didDismissInterstitial.
                @Override
                public void didCloseInterstitial(String location) {
                    Log.v(TAG, "didCloseInterstitial, location:" + location);
                }

                @Override
                public void didDismissInterstitial( String location) {
                    Log.v(TAG, "didDismissInterstitial, location:" + location);
                    mDelegate.onClosed(location, ChartboostImpl.this);
                }

                // Clears the in-flight mark first so a later cacheAd can request again. Only
                // locations still in the set are reported: as loaded when both enable flags hold,
                // as failed otherwise.
                @Override
                public void didCacheInterstitial(final String location) {
                    synchronized(ChartboostImpl.this) {
                        mLocationsAreCaching.remove(location);
                    }
                    if(mChartboostLocations.contains(location)) {
                        if(mEnabled && mEnabledInterstitial) {
                            Log.v(TAG, "didCacheInterstitial, location:" + location);
                            mDelegate.onLocationLoaded(location, ChartboostImpl.this);
                        } else {
                            Log.v(TAG, "didCacheInterstitial, location:" + location + ". report failure mEnabled: " + mEnabled + ", mEnabledInterstitial" + mEnabledInterstitial);
                            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
                        }
                    }
                }

                // The error is the CBImpressionError ordinal passed on by TTChartboost. The three
                // display-time errors (video playback, already visible, wrong orientation) also
                // report a show failure. A known location is then reported failed and retried
                // after 60000 ms, so it keeps retrying once a minute while loads fail.
                @Override
                public void didFailToLoadInterstitial( final String location, int error) {
                    synchronized(ChartboostImpl.this) {
                        mLocationsAreCaching.remove(location);
                    }
                    if(error == CBError.CBImpressionError.ERROR_PLAYING_VIDEO.ordinal() ||
                       error == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE.ordinal() ||
                       error == CBError.CBImpressionError.WRONG_ORIENTATION.ordinal()) {
                        mDelegate.onShowFailed(location, ChartboostImpl.this);
                    }
                    if(mChartboostLocations.contains(location)) {
                        Log.v(TAG, "didFailToLoadInterstitial, location:" + location + ", error: " + error);
                        mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, ChartboostImpl.this);
                        cacheChartboost(location, 60 * 1000);
                    }
                }
            };
            TTChartboost.addDelegate(mTTChartboostDelegate);
        }

        mEnabled = true;
    }

    /**
     * Unlike show, this does not check that the location is in the current set; it asks the
     * network directly whether an interstitial is cached.
     */
    @Override
    public boolean isLocationReady(String location) {
        return Utils.isNetworkAvailable(mAppInfo.getActivity()) && mInitialized && mEnabled && mEnabledInterstitial && TTChartboost.hasInterstitial(location);
    }

    @Override
    public boolean show(String location) {
        // Shows with the shared callback object so that display, click and dismiss events reach
        // this source. It then at once reports the location failed with the used error. If the
        // device is offline, the location is unknown or the source is disabled, it returns false
        // with no report.
        if(Utils.isNetworkAvailable(mAppInfo.getActivity()) && mChartboostLocations.contains(location) && mInitialized && mEnabled && mEnabledInterstitial) {
            TTChartboost.showInterstitial(location, mTTChartboostDelegate);
            mDelegate.onLocationFailed(location, PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR, this);
            return true;
        }
        return false;
    }

    @Override
    public boolean close() {
        return false;
    }

    @Override
    public boolean isClosedByBackButton() {
        return false;
    }

    /**
     * Replaces the receiver of all later reports; every callback reads mDelegate at the moment it
     * fires.
     */
    public void setDelegate(LocationInternalDelegate delegate) {
        mDelegate = delegate;
    }
}
