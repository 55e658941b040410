/*
 * Delivers remote configuration to registered listeners once the fetcher reports ready, but
 * requests it only within a six-second window after app start. setup wires up the fetcher, the
 * lifecycle manager (which resets the window on APP_START) and the privacy settings. onReady then
 * does one of three things: it fetches with the remaining time, falls back to a default config
 * when the window has passed and consent is known, or parks readiness until consent arrives. Every
 * delivered config passes through addDisableAds and goes to all listeners and, when present, to
 * the Unity core delegate.
 */
package com.privotec.ttplugins.tt_plugins_remote_config;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteFetcher;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.unity.TTPUnityCoreDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPRemoteConfig implements RemoteConfig, RemoteFetcher.ReadyListener {

    private static final String TAG = TTPRemoteConfig.class.getSimpleName();
    public static final String AB_TEST_TT_PLUGINS_DECISION_POINT = "abTestOnSessionStart";
    /**
     * Length of the window, counted from mOnResumeTime, in which onReady still requests a config:
     * 6000 ms.
     */
    public static final int MAXIMUM_REMOTE_CONFIG_DELAY_MILISEC = 6 * 1000;

    boolean mEnabled;
    RemoteFetcher mFetcher;
    private List<Listener> mListeners;
    private JSONObject mGlobalConfig;
    private Timer mTimer;
    private Set<String> mParametersToClear = new HashSet<>();
    private Analytics mAnalytics;
    private TTPUnityCoreDelegate mUnityCoreDelegate;
    private TTPAppInfo mAppInfo;
    private PrivacySettings mPrivacySettings;
    protected TTPAppLifeCycleMgr mTTPAppLifeCycleMgr;
    /**
     * Set true only when the fetcher became ready after the window had closed but before consent
     * arrived; applyConsent replays onReady in that case.
     */
    private Boolean mReady = false;
    /**
     * Until this is true, an expired window does not fall back to the default config.
     */
    private Boolean mConsentReady = false;

    private long mOnResumeTime = TTPUtils.nowInMillis();

    /**
     * Leaves all fields at their defaults, so the instance stays disabled until setup is called.
     */
    TTPRemoteConfig(){

    }

    public TTPRemoteConfig(TTPServiceManager.ServiceMap serviceMap,JSONObject globalConfig){
        setup(serviceMap,globalConfig);
    }



    /**
     * Without a RemoteFetcher service the instance stays disabled and returns before the listener
     * list is created, so later listeners are answered immediately with null.
     */
    void setup(TTPServiceManager.ServiceMap serviceMap,JSONObject globalConfig){
        mAnalytics = serviceMap.getService(Analytics.class);
        mFetcher = serviceMap.getService(RemoteFetcher.class);
        if (mFetcher == null){
            mEnabled = false;
            return;
        }
        mGlobalConfig = globalConfig;
        mEnabled = true;
        mOnResumeTime = TTPUtils.nowInMillis();
        mFetcher.registerToFetcher(this);
        mListeners = new LinkedList<>();
        mParametersToClear = new HashSet<>();


        //If we got here we need to start listening to app cycle manager for resume events
        mTTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        // The lifecycle manager is dereferenced without a check, so the service map must supply
        // one whenever a fetcher exists.
        mTTPAppLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                TTPRemoteConfig.this.onResume(state);
            }

            @Override
            public void onPaused() {

            }
        });

        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mUnityCoreDelegate = serviceMap.getService(TTPUnityCoreDelegate.class);

        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        if (mPrivacySettings != null) {
            // Each consent update calls applyConsent, which restarts the engagement window.
            mPrivacySettings.addListener(new PrivacySettings.Listener() {
                @Override
                public void onConsentUpdate() {
                    Log.v(TAG, "onConsentUpdate");
                    applyConsent();
                }
            });
        } else {
            // Without privacy settings no consent will come, so none is waited for.
            mConsentReady = true;
        }
    }

    /**
     * Marks consent as known and restarts the window from now, so a parked ready signal replayed
     * through onReady(true) gets a fresh 6 seconds to fetch.
     */
    private void applyConsent() {
        Log.v(TAG,"onReady: applyConsent");
        mConsentReady = true;
        mOnResumeTime = TTPUtils.nowInMillis();
        if (mReady) {
            onReady(true);
        }
    }

    @Override
    public void addListener(Listener listener) {
        // When disabled, the listener is answered at once with null; otherwise it waits for the
        // next onReady. Listeners are never removed, so each later onReady result reaches them
        // again.
        Log.v(TAG,"addListener: " + listener.getClass().getSimpleName() + ", enabled - " + mEnabled);

        if (!mEnabled){
            listener.onRemoteConfigReady(null);
            return;
        }

        mListeners.add(listener);
    }

    @Override
    public void addListener(Listener listener, Set<String> parametersToClear) {
        // Keys accumulate in one shared set across calls, even when disabled; a null set makes
        // addAll throw NullPointerException.
        mParametersToClear.addAll(parametersToClear);
        addListener(listener);
    }

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    //region resume
    /**
     * Called on app resume<br/>
     * Records the resume time when the app starts
     */
    public void onResume(TTPSessionMgr.SessionState sessionState) {

        if (!mEnabled) return;

        Log.v(TAG, "onResume: " + sessionState.name());

        // Only APP_START resets the window; resuming within a session keeps the original start
        // time.
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            mOnResumeTime = TTPUtils.nowInMillis();
        }
    }
    //endregion

    @Override
    public void onReady(boolean ready) {
        Log.d(TAG,"onReady: ready=" + ready + " mEnabled=" + mEnabled);
        // A fetcher that is not ready yields a null config for every listener, whatever the
        // consent state or window.
        if (!ready){
            for (Listener listener : mListeners){
                listener.onRemoteConfigReady(null);
            }
            return;
        }

        if (!mEnabled) return;
        // Milliseconds left in the window. For example, a resume at 10000 and ready at 12500 gives
        // 6000 - 2500 = 3500.
        long timeFromResumeForEngagement = MAXIMUM_REMOTE_CONFIG_DELAY_MILISEC - (TTPUtils.nowInMillis() - mOnResumeTime);
        // Integer division happens before widening, so 3500 ms becomes 3.0 s, and anything under
        // 1000 ms left becomes 0.0, which counts as expired.
        double remainingTimeForEngagement = timeFromResumeForEngagement / 1000;

        Log.v(TAG,"onReady: " + ready + " remainingTimeForEngagement - " + remainingTimeForEngagement);

        // Window over and consent known: no request is sent, a requestNotSent abTest event is
        // logged and a default config is served.
        if (remainingTimeForEngagement <= 0 && mConsentReady){
            Log.v(TAG,"onReady: will not fetch configuration. calling listener.");
            if (ready == false)
            {
                Log.v(TAG,"onFetcherReady called , not triggering engage request fetcher is not ready");
            }
            else
            {
                Log.v(TAG,"onFetcherReady called , not triggering engage request since 4 seconds passed.");
            }

            try {
                JSONObject abTestData = new JSONObject();
                abTestData.put("testName","requestNotSent");
                abTestData.put("testGroup","requestNotSent");
                abTestData.put("decisionPoint","abTestOnSessionStart");

                // The analytics event is skipped when no Analytics service was registered.
                if (mAnalytics!=null) {
                    mAnalytics.logEvent(7, "abTest", abTestData, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The default config holds only the disableAds flag.
            JSONObject config = addDisableAds(null);
            for (Listener l : mListeners){
                l.onRemoteConfigReady(config);
            }

            notifyUnityCore(config);
        }
        else if (remainingTimeForEngagement > 0) {
            Log.v(TAG, "onReady: will fetch configuration.");

            // Fetches with the remaining whole seconds as its time budget; this branch runs
            // whether or not consent has arrived.
            mFetcher.fetch(AB_TEST_TT_PLUGINS_DECISION_POINT, new JSONObject(), remainingTimeForEngagement, new RemoteFetcher.FetchListener() {
                @Override
                public void onFetchCompleted(String configurationName, JSONObject responseParams) {

                            Log.v(TAG,"onReady: onFetchCompleted: configurationName - "  + configurationName + ", responseParams - " + (responseParams != null ? responseParams.toString() : "null"));

                            // A null response still produces a config object carrying disableAds.
                            JSONObject config = addDisableAds(responseParams);
                            for (Listener l : mListeners) {
                                l.onRemoteConfigReady(config);
                            }

                            notifyUnityCore(config);
                }
            });
        }
        else if (!mConsentReady)
        {
            // Window over but consent pending: readiness is remembered so applyConsent can retry
            // with a restarted window.
            mReady = ready;
        }
    }

    private void notifyUnityCore(JSONObject config) {
        if (mUnityCoreDelegate != null) {
            mUnityCoreDelegate.onRemoteConfigUpdate(config);
        }
    }

    /**
     * Returns the given object itself with disableAds filled in, not a copy. A true value from the
     * remote config is kept; otherwise the flag becomes true only if the asset noAds.txt opens.
     * For example, a response with disableAds false plus that asset ends up true.
     */
    private JSONObject addDisableAds(JSONObject config) {
        JSONObject ret = (config == null ? new JSONObject() : config);

        boolean disableAds = ret.optBoolean("disableAds", false);
        if (disableAds == false) {   // disableAds is not set in the remote config - add it
            boolean disableAdsValue = false;
            try (InputStream is = TTPFileUtils.getAssetManager(mAppInfo.getActivity()).open("noAds.txt")) {
                if (is != null) {
                    disableAdsValue = true;
                }
            }
            catch (IOException e) {
                // A missing asset surfaces here as an IOException, and the flag then stays false.
                Log.e(TAG,"start: failed to get InputStrem for noAds.txt (is the file missing from assets?), exception: " + e.getMessage());
            }
            try {
                // Overwrites any false value already present in the config.
                ret.put("disableAds", disableAdsValue);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ret;
    }
}
