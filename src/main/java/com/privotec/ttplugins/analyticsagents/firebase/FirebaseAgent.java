/*
 * Connects the plugin's analytics pipeline to Firebase Analytics and Remote Config. Setup wires up
 * Firebase, lifecycle and service-setup callbacks. Events pass through agentModifyParams and
 * agentNormalizeRemoteConfigParameters before agentLogEvent turns them into a Bundle.
 * agentLogEvent refuses events until setup completes and consent is known, so the EventStorage
 * keeps them until then. applyConsent runs after setup or on each consent update: it sets the ad
 * and collection flags, runs any deferred app-start work and flushes stored events back through
 * this agent, while the remote config callbacks report fetch results to queued ready listeners.
 */
package com.privotec.ttplugins.analyticsagents.firebase;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.analytics.TTPAnalyticsAgent;
import com.privotec.ttplugins.analyticsagents.firebase.interfaces.FirebaseRemoteConfigManagerListener;
import com.privotec.ttplugins.analyticsagents.firebase.unity.FirebaseUnityListener;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAgent extends TTPAnalyticsAgent
        implements TTPAnalyticsAgent.RemoteValueProvider, TTPAnalyticsAgent.FirebaseProvider, FirebaseRemoteConfigManagerListener {
    private static final String TAG = FirebaseAgent.class.getSimpleName();
    /**
     * Upper bound on event keys; agentNormalizeRemoteConfigParameters trims larger events to this
     * many, counting the error key it adds.
     */
    private static final int MAXIMUM_EVENT_PARAMETERS_COUNT = 25;

    // Time in milliseconds that a session is valid for. After this number of milliseconds since
    // pause was called, a new session will start. (5 minutes)
    private static final int SESSION_TIMEOUT_DURATION = 1000 * 60 * 5;

    private static final String EVENT_PARAMETER_USING_CACHE = "usingCache";
    private static final String EVENT_PARAMETER_USER_EXCLUDED = "isUserExcludedFromTest";
    private static final String FIREBASE_EXCLUDE_USER_FB_PROPERTY = "isUserExcludedFromTest";
    private static final String IS_USER_EXCLUDED = "isUserExcludedFromTest";
    private static final String PERSISTENT_STATE_USER_EXCLUDED_BOOL = "isUserExcludedFromTest";

    private FirebaseAnalytics mFirebaseAnalytics;
    private String mFirebaseInstanceId = "";
    private String mInstallationId = "";

    /**
     * Listeners waiting for remote config readiness. addAnalyticsListener fills this only before
     * app start has been processed, and processAppStart, configLoaded and remoteFetchFinished
     * notify the listeners in it.
     */
    private List<Analytics.RemoteValueReadyListener> mReadyListeners;
    private FirebaseUnityListener                    mFirebaseUnityListener;
    /**
     * Extra parameters merged into events by agentModifyParams; null until addExtras runs.
     */
    private JSONObject                               mExtras;
    /**
     * Set once app start has been processed; addAnalyticsListener then answers new listeners at
     * once instead of queuing them.
     */
    private boolean                                  mGotOnResumeAppStart;
    /**
     * Records an APP_START resume that arrived before consent was applied, so applyConsent can run
     * it later.
     */
    private boolean                                  mNeedToProcessAppStart;
    /**
     * True when at least one FirebaseApp existed during setup; the remote config manager is
     * created only in that case.
     */
    private boolean                                  mInit;

    private FirebaseRemoteConfigManager mFirebaseRemoteConfigManager;

    private TTPSessionMgr mSessionMgr;

    /**
     * Becomes true in the service setup callback; until then agentLogEvent refuses every event so
     * the storage keeps it.
     */
    private boolean mSetupCompleted;

    private PrivacySettings mPrivacySettings;
    /**
     * Set by applyConsent; onResume checks it to choose between running app start now and
     * deferring it.
     */
    private boolean mConsentApplied;
    /**
     * Keys that agentNormalizeRemoteConfigParameters never removes when trimming an oversized
     * event; they cover most keys agentModifyParams adds, though not ttpSessionId.
     */
    private List<String> ttPluginsKeys = Arrays.asList(
            "appVersion",
            "platform",
            "psdkVersion",
            "timeInSession",
            "timeSinceInstall",
            "ttClientId",
            "ttID",
            "ttPluginsVersion",
            "ttPluginsError");

    /**
     * Does no setup itself; only the other constructor calls setup.
     */
    protected FirebaseAgent() {
    }

    public FirebaseAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject initParams, JSONObject remoteConfigs) {
        setup(serviceMap, eventStorage, initParams, remoteConfigs);
    }

    protected void setup(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject initParams,
                         JSONObject remoteConfigs) {
        // The base setup runs first, before anything here reads inherited fields such as mAppInfo
        // and mLocalStorage.
        super.setup(serviceMap, eventStorage, initParams);
        TTPFirebaseEventsFiltering.setDebugMode(serviceMap.getService(TTPConfiguration.class));

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        mFirebaseUnityListener = new FirebaseUnityListener(unityMessenger);
        
        mSetupCompleted = false;
        mGotOnResumeAppStart = false;
        mConsentApplied = false;
        mNeedToProcessAppStart = false;
        
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);

        TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
        // Runs once the service manager finishes setup. Only then are PrivacySettings looked up,
        // and consent is applied either at once or on each later consent update, never before this
        // point.
        serviceManager.addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
                mSetupCompleted = true;
                mPrivacySettings = serviceMap.getService(PrivacySettings.class);
                Log.v(TAG, "onSetupComplete");

                // Without privacy settings the consent is applied right away
                if (mPrivacySettings == null) {
                    applyConsent();
                } else {
                    mPrivacySettings.addListener(new PrivacySettings.Listener() {
                        @Override
                        public void onConsentUpdate() {
                            Log.v(TAG, "onConsentUpdate");
                            applyConsent();
                        }
                    });
                }

            }
        });

        mReadyListeners = new ArrayList<>();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mAppInfo.getActivity());
        mFirebaseAnalytics.setSessionTimeoutDuration(SESSION_TIMEOUT_DURATION);

        // The app instance id arrives asynchronously and replaces mFirebaseInstanceId whenever it
        // lands, including after the fixed value set at the end of this method; a null id is
        // logged as empty but still stored.
        mFirebaseAnalytics.getAppInstanceId()
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String instanceId) {
                        Log.d("IID_TOKEN", instanceId != null ? instanceId : "");
                        mFirebaseInstanceId = instanceId;
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "getInstanceId failed - " + e);
                    }
                });

        // On success the installation id is stored, pushed to Unity and logged as a
        // firebaseInstallation event. That event goes through the normal logEvent path, so
        // agentLogEvent refuses it while setup or consent is pending.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Installation ID: " + task.getResult());
                    mInstallationId = task.getResult();
                    mFirebaseUnityListener.onReceivedInstallationId(mInstallationId);

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("installationId", task.getResult());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // send firebase analytics event as well
                    logEvent("firebaseInstallation", jsonObject, false, false);

                } else {
                    Log.d(TAG, "Unable to get Installation ID");
                }
            }
        });

        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        // Resumes feed onResume for app-start handling, and every stop is logged as an onStop
        // event.
        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                super.onResume(sessionState);
                FirebaseAgent.this.onResume(sessionState);
            }

            @Override
            public void onStop() {
                logEvent("onStop", null, false, true);
            }
        });


        // Remote config support depends on a FirebaseApp already existing. With none,
        // mFirebaseRemoteConfigManager stays null and the remote-value methods answer with null,
        // false or an immediate not-ready result.
        List<FirebaseApp> firebaseApps = FirebaseApp.getApps(mAppInfo.getActivity());
        mInit = !firebaseApps.isEmpty();

        if (mInit) {
            mFirebaseInstanceId = "unsupportedInThisVersion";

            mFirebaseRemoteConfigManager = new FirebaseRemoteConfigManager(serviceMap, remoteConfigs, mAppInfo, mLocalStorage);
            mFirebaseRemoteConfigManager.setListener(this);
        }
    }

    /**
     * Decides allow_personalized_ads. Without privacy settings it is true. In a CCPA jurisdiction
     * it is true unless do-not-sell mode is on. Otherwise it is true only for PA or NE consent, so
     * CCPA with do-not-sell, or GDPR with any other consent, gives "false".
     */
    private void applyConsent() {
        Log.v(TAG, "applyConsent");

        boolean shouldAllowPersonaliziedAds = false;

        if (mPrivacySettings != null) {
            if (mPrivacySettings.isCcpaJurisdiction()) {
                if (!mPrivacySettings.isCcpaDoNotSellMode()) {
                    Log.v(TAG, "applyConsent:: CCPA and not in do not sell mode - setting shouldAllowPersonaliziedAds to true.");
                    shouldAllowPersonaliziedAds = true;
                }
            } else {
                if (mPrivacySettings.getConsent() == ConsentType.PA || mPrivacySettings.getConsent() == ConsentType.NE) {
                    Log.v(TAG, "applyConsent:: GDPR is PA or NE - setting shouldAllowPersonaliziedAds to true.");
                    shouldAllowPersonaliziedAds = true;
                }
            }
        } else {
            Log.v(TAG, "applyConsent:: privacy settings not included - setting shouldAllowPersonaliziedAds to true.");
            shouldAllowPersonaliziedAds = true;
        }

        mFirebaseAnalytics.setUserProperty("allow_personalized_ads", shouldAllowPersonaliziedAds ? "true" : "false");

        // Collection is switched on once consent is anything but UNKNOWN; this method never
        // switches it off.
        if (mPrivacySettings == null || mPrivacySettings.getConsent() != ConsentType.UNKNOWN) {
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }

        mConsentApplied = true;

        // An APP_START that arrived before consent is processed now, before the stored events are
        // flushed.
        if (mNeedToProcessAppStart) {
            processAppStart();
        }

        // Replays stored events into this agent; agentLogEvent returns false for them again if
        // consent is still UNKNOWN.
        mEventStorage.flush(this);
    }

    /**
     * Sets newUser, marks app start as handled and clears the pending flag. It then loads remote
     * config and reports readiness to queued listeners as whatever isInitialized returns right
     * after loadConfig.
     */
    private void processAppStart() {
        setFirebaseNewUserProperty(getPropertyForFirebaseNewUser());
        mGotOnResumeAppStart = true;
        mNeedToProcessAppStart = false;

        if (null != mFirebaseRemoteConfigManager) {
            mFirebaseRemoteConfigManager.loadConfig();
            if (mFirebaseRemoteConfigManager.isInitialized()) {
                for (Analytics.RemoteValueReadyListener listener : mReadyListeners) {
                    listener.onRemoteValueProviderReady(true);
                }
            } else {
                for (Analytics.RemoteValueReadyListener listener : mReadyListeners) {
                    listener.onRemoteValueProviderReady(false);
                }
            }
        }
    }

    /**
     * Only APP_START matters. It runs at once if consent is already applied; otherwise it is
     * remembered for applyConsent. Other session states are ignored.
     */
    private void onResume(TTPSessionMgr.SessionState sessionState) {
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            if (mConsentApplied) {
                processAppStart();
            } else {
                mNeedToProcessAppStart = true;
            }
        }
    }

    private void setFirebaseNewUserProperty(String value){
        if (!mInit) {
            return;
        }

        mFirebaseAnalytics.setUserProperty("newUser", value);
    }

    /**
     * Returns "1" only when no PSDK session number is stored (missing or 0) and the session
     * manager reports session 1 or lower. For example, a stored 0 with session 2 gives "0", and a
     * stored 1 gives "0".
     */
    private String getPropertyForFirebaseNewUser(){
        long psdkSessionNumber = mLocalStorage.getLong("PSDK_SESSION_NUMBER", 0);

        if (psdkSessionNumber != 0) {
            if (psdkSessionNumber > 1) {
                return "0";
            } else {
                return "0";
            }
        } else {
            if (mSessionMgr.getSessionNumber() > 1) {
                return "0";
            } else {
                return "1";
            }
        }
    }

    /**
     * Builds the config-loaded payload from the manager's flattened config, the stored exclusion
     * flag (false when unset) and whether the cached config was used.
     */
    private JSONObject getConfigAsFlatStringsJsonForEvent(boolean usingCache){
        JSONObject returnJson = mFirebaseRemoteConfigManager.getConfigAsFlatStringsJson();

        try {
            returnJson.put(EVENT_PARAMETER_USER_EXCLUDED, mLocalStorage.getBoolean(IS_USER_EXCLUDED,false));
            returnJson.put(EVENT_PARAMETER_USING_CACHE, usingCache);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnJson;

    }

    /**
     * A null or empty geo is ignored, so the filter keeps its previous geo code.
     */
    @Override
    public void onReceivedGeo(String geo) {
        Log.d(TAG, "onReceivedGeo: "+geo);
        
        if (null != geo && !geo.isEmpty()) {
            TTPFirebaseEventsFiltering.setGeoCode(geo);
        }
    }

    @Override
    public void onReceivedTTID(String ttid) {

    }

    @Override
    public void onConsentUpdate() {

    }


    /**
     * Writes the exclusion property and flag only the first time. Once the key exists in local
     * storage, later fetch results no longer change either.
     */
    private void setIsUserExcludedIfNotSet(boolean isUserExcluded){
        // Verify that isExcludedFromTest was not set yet.
        if (!mLocalStorage.hasKey(IS_USER_EXCLUDED)){
            if (isUserExcluded){
                mFirebaseAnalytics.setUserProperty(FIREBASE_EXCLUDE_USER_FB_PROPERTY, "YES");
                mLocalStorage.setBoolean(PERSISTENT_STATE_USER_EXCLUDED_BOOL, true);
            } else {
                mFirebaseAnalytics.setUserProperty(FIREBASE_EXCLUDE_USER_FB_PROPERTY, "NO");
                mLocalStorage.setBoolean(PERSISTENT_STATE_USER_EXCLUDED_BOOL, false);
            }
        }
    }

    /**
     * Logs a firebaseRemoteConfigTiming event with didSucceed false and the elapsed fetch time.
     */
    private void sendFetchFailureEvents(double fetchTimeInMS){
        String EVENT_RECEIVED = "didSucceed";
        String INTERVAL_RECEIVED = "fetchTime";

        Log.d(TAG, "fetchRemoteData:Config not fetched");

        JSONObject params = new JSONObject();
        try {
            params.put(EVENT_RECEIVED, false);
            params.put(INTERVAL_RECEIVED, fetchTimeInMS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logEvent("firebaseRemoteConfigTiming", params, false, true);

    }

    /**
     * Same timing event as the failure path, but with didSucceed true.
     */
    private void sendFetchActivationEvents(double fetchTimeInMS){
        String EVENT_RECEIVED = "didSucceed";
        String INTERVAL_RECEIVED = "fetchTime";

        JSONObject params = new JSONObject();
        try {
            params.put(EVENT_RECEIVED, true);
            params.put(INTERVAL_RECEIVED, fetchTimeInMS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logEvent("firebaseRemoteConfigTiming", params, false, true);
    }

    /**
     * Adds app, plugin, session and client identifiers to an event. Params that already carry both
     * timeSinceInstall and timeInSession are returned untouched, so an event that has already been
     * decorated is not stamped twice.
     */
    @Override
    protected JSONObject agentModifyParams(String eventName, JSONObject params, boolean isAddExtras) {
        JSONObject newParams = params;
        JSONObject extras = mExtras;
        boolean fillExtras = !isAddExtras;


        if (null != params && params.has("timeSinceInstall") && params.has("timeInSession")) {
            return newParams;
        }

        try {
            // A null params object is replaced by a fresh one so the identifiers are still sent.
            if (null == newParams) {
                newParams = new JSONObject();
            }

            if (null != mAppInfo && null != mAppInfo.getAppVer()) {
                newParams.put("appVersion", mAppInfo.getAppVer());
            }

            // Each identifier falls back to "NA" when its source object is missing.
            String ttid = "NA";
            if (null != mAnalytics) {
                ttid = mAnalytics.getTTIDorNA();
            }

            String psdkVersion = "NA";
            if (null != mAnalytics) {
                psdkVersion = mAnalytics.getPsdkVersion();
            }

            newParams.put("ttID", ttid);
            newParams.put("psdkVersion", psdkVersion);
            newParams.put("ttPluginsVersion", TTPServiceManager.getTTPVersion());
            newParams.put("timeSinceInstall", getNormalizedGameDuration());
            newParams.put("timeInSession", (int) mGameTimeManager.getTotalSessionTimeInSecs());
            newParams.put("ttpSessionId", mSessionMgr.getSessionId());

            String ttClientId = "NA";
            if (null != mLocalStorage) {
                ttClientId = TTPUtils.getTTClientId(mLocalStorage);
            }
            newParams.put("ttClientId", ttClientId);

            // The extras are added only when this call is not itself an add-extras call
            if (fillExtras) {
                newParams = TTPUtils.mergeJsons(newParams, extras, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newParams;
    }

    /**
     * Trims events with more than 25 keys so that, once ttPluginsError is added, the result has
     * 25. For 30 keys, numToRemove is 30 - 25 + 1 = 6; removing 6 and adding one leaves 25. Events
     * with 25 keys or fewer are returned unchanged.
     */
    @Override
    protected JSONObject agentNormalizeRemoteConfigParameters(JSONObject params) {
        Log.d(TAG, "agentNormalizeRemoteConfigParameters: ");
        JSONArray keyNames = params.names();
        int numToRemove = 0;
        if (keyNames != null && keyNames.length() > MAXIMUM_EVENT_PARAMETERS_COUNT) {
            // -1 for the extra param we will add
            numToRemove = keyNames.length() - MAXIMUM_EVENT_PARAMETERS_COUNT + 1;
        }

        if (numToRemove == 0) {
            return params;
        }

        // Remove from the end to keep order
        for (int keyIndex = keyNames.length() - 1; numToRemove > 0 && keyIndex >= 0; keyIndex--) {
            try {
                String key = keyNames.getString(keyIndex);
                if (ttPluginsKeys.contains(key)) {
                    continue;
                }
                params.remove(key);
                numToRemove--;
            } catch (JSONException e) {
                Log.e(TAG, "agentNormalizeRemoteConfigParameters: failed to remove key index " + keyIndex);
                e.printStackTrace();
            }
        }

        try {
            // ttPluginsError is added only on the trimming path and replaces any earlier value
            // under that key.
            params.put("ttPluginsError", "more than 25 params");
        } catch (JSONException e) {
            Log.e(TAG, "agentNormalizeRemoteConfigParameters: failed to add param more than 25 params");
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Returning false leaves the event with the caller; that happens before setup, while consent
     * is UNKNOWN, and for an empty name. Returning true marks the event as consumed, and this
     * includes events the filtering rules block.
     */
    @Override
    protected boolean agentLogEvent(String eventName, JSONObject params) {
        Log.d(TAG, "agentLogEvent: eventName=" + eventName);

        // if false, it means agent didn't consume the event.
        if (!mSetupCompleted) {
            Log.d(TAG, "agentLogEvent: will store event because privacy was not set yet.");
            return false;
        }

        // if the privacy consent is unknown, keep the event stored
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "agentLogEvent: will store event because privacy was not set yet.");
            return false;
        } 

        if (TextUtils.isEmpty(eventName)){
            return false;
        }

        // verify events names with filtering rules..
        if (!TTPFirebaseEventsFiltering.eventCompliesWithRules(eventName)) {
            Log.d(TAG, "TTPFirebaseEventsFiltering blocked the event " + eventName);
            return true;
        }

        Bundle  kvpBundle = new Bundle();

        // Each value is copied into the Bundle by its boxed type. Integer, Long, Boolean, Double
        // and Float keep their type; anything else, such as a nested object or array, is sent as
        // its string form.
        for ( Iterator<String> keys = params.keys(); keys.hasNext();) {
            // replace spaces in the keys with underscores
            String origKey = keys.next();
            String currKey = origKey.replace(" ", "_");
            try {
                Object value = params.get(origKey);

                if(value instanceof Integer) {
                    kvpBundle.putInt(currKey, (Integer) value);
                }
                else if(value instanceof Long) {
                    kvpBundle.putLong(currKey, (Long) value);
                }
                else if(value instanceof Boolean) {
                    kvpBundle.putBoolean(currKey, (Boolean) value);
                }
                else if(value instanceof Double) {
                    kvpBundle.putDouble(currKey, (Double) value);
                }
                else if(value instanceof Float) {
                    kvpBundle.putFloat(currKey, (Float) value);
                }
                else {
                    kvpBundle.putString(currKey, params.getString(origKey));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d(TAG, "agentLogEvent: event sent = " + eventName + ". params = " + params);
        mFirebaseAnalytics.logEvent(eventName, kvpBundle);

        return true;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void addExtras(JSONObject extras){
        // Merges new extras into the accumulated set; TTPUtils.mergeJsons decides how clashing
        // keys are settled.
        mExtras = TTPUtils.mergeJsons(mExtras, extras, false);
    }


    @Override
    public void removeExtras(String[] keys){
        // Null or empty key arrays and a missing extras object are no-ops; keys that are not
        // present are skipped.
        if (null == keys || keys.length <= 0) {
            // Nothing to do
            return;
        }

        if (null == mExtras) {
            // Nothing to do
            return;
        }

        for (String key : keys) {
            if (mExtras.has(key)) {
                mExtras.remove(key);
            }
        }
    }

    /**
     * Answers at once when the outcome is already known. Without Firebase it reports false. After
     * app start it reports the manager's initialisation, and also sends the flattened config if it
     * has loaded. Only before app start is the listener queued for processAppStart and the later
     * fetch callbacks.
     */
    @Override
    public void addAnalyticsListener(Analytics.RemoteValueReadyListener listener){
        if (!mInit) {
            Log.v(TAG, "addAnalyticsListener: mInit == false");
            listener.onRemoteValueProviderReady(false);
            return;
        }

        if (!mFirebaseRemoteConfigManager.isInitialized() && mGotOnResumeAppStart) {
            Log.v(TAG, "addAnalyticsListener: !mFirebaseRemoteConfigManager.isInitialized() && mGotOnResumeAppStart");
            listener.onRemoteValueProviderReady(false);
            return;
        }

        if (mFirebaseRemoteConfigManager.isInitialized() && mGotOnResumeAppStart) {
            Log.v(TAG, "addAnalyticsListener: mFirebaseRemoteConfigManager.isInitialized() && mGotOnResumeAppStart");
            listener.onRemoteValueProviderReady(true);
            if (mFirebaseRemoteConfigManager.hasLoadedConfig()) {
                listener.onGotRemoteData(mFirebaseRemoteConfigManager.getConfigAsFlatStringsJson());
            }
            return;
        }

        Log.v(TAG, "addAnalyticsListener: Final add listener");
        mReadyListeners.add(listener);
        return;
    }

    /**
     * Without Firebase the request completes at once with null and reports true; otherwise the
     * manager handles the timeout and callback.
     */
    @Override
    public synchronized boolean getRemoteValue(String key,
                                               Analytics.RemoteValueRequestListener listener,
                                               double timeoutInSeconds){
        if (!mInit) {
            listener.oValueFetchComplete(null);
            return true;
        }
        return mFirebaseRemoteConfigManager.getRemoteValue(key, listener, timeoutInSeconds);
    }

    @Override
    public synchronized boolean getRemoteDictionaryForKeys(Set<String> keys,
                                                       Analytics.RemoteDictionaryRequestListener listener,
                                                       double timeoutInSeconds){
        // Mirrors getRemoteValue: without Firebase the listener gets null at once and the call
        // reports true.
        if (!mInit) {
            listener.onDictionaryFetchComplete(null);
            return true;
        }
        return mFirebaseRemoteConfigManager.getRemoteDictionaryForKeys(keys,listener,timeoutInSeconds);
    }

    @Override
    public String getStringValue(String key){
        if (null == mFirebaseRemoteConfigManager) {
            return null;
        }
        return mFirebaseRemoteConfigManager.getStringValue(key);
    }

    @Override
    public boolean didFetchComplete(){
        // False when no manager exists, meaning no FirebaseApp was found at setup.
        if (null == mFirebaseRemoteConfigManager) {
            return false;
        }
        return mFirebaseRemoteConfigManager.didFetchComplete();
    }
    
    @Override
    public void setUserProperties(Map<String, String> properties){
        Log.d(TAG, "setUserProperties:");
        
        // Each entry becomes a Firebase user property, with the key and value passed through
        // unchanged.
        for(String key : properties.keySet()){
            Log.d(TAG, "setUserProperties:[" + key + "]=" + properties.get(key));
            mFirebaseAnalytics.setUserProperty(key, properties.get(key));
        }
    }

    /**
     * Each queued listener gets the flattened config, tagged with the exclusion flag and with
     * usingCache taken from didFallbackOnLocalCached; didSucceedFetch is only logged.
     */
    @Override
    public void configLoaded(Boolean didSucceedFetch,Boolean didFallbackOnLocalCached) {
        Log.d(TAG, "configLoaded:didSucceedFetch = " + didSucceedFetch + ", didFallbackOnLocalCache =  " + didFallbackOnLocalCached);
        for (Analytics.RemoteValueReadyListener listener: mReadyListeners){
            listener.onGotRemoteData(getConfigAsFlatStringsJsonForEvent(didFallbackOnLocalCached));
        }
    }

    /**
     * Sends a timing event for the outcome and records the user as excluded when the first
     * recorded fetch failed. It then tells each queued listener whether the fetch succeeded.
     */
    @Override
    public void remoteFetchFinished(double elapsedTime, Boolean didSucceed) {
        Log.d(TAG, "remoteFetchFinished:didSucceed = " + didSucceed);

        if (didSucceed) {
            sendFetchActivationEvents(elapsedTime);
        } else {
            sendFetchFailureEvents(elapsedTime);
        }

        setIsUserExcludedIfNotSet(!didSucceed);

        for (Analytics.RemoteValueReadyListener listener: mReadyListeners){
            listener.onRemoteFetchCompleted(didSucceed);
        }
    }

    @Override
    public void sendEvent(String eventName, JSONObject params) {
        Log.d(TAG, "sendEvent:eventName = " + eventName + ", params = " + params);
        // Routes the event back through the shared Analytics object rather than calling Firebase
        // directly.
        mAnalytics.logEvent(5L,eventName,params,false, true, true);
    }

    @Override
    public String getCustomerUserId(){
        return null;
    }

    @Override
    protected boolean agentConfigure() {
        return true;
    }

	@Override
	public String getFirebaseInstanceId() {
		// Holds the fixed marker when a FirebaseApp existed at setup, unless the asynchronous
		// instance id arrived later and replaced it.
		return mFirebaseInstanceId;
	}

    public String getFirebaseInstallationId() {
        // Empty until the installation id task succeeds.
        return mInstallationId;
    }

    @Override
	public String getFirebaseCurrentConfig() {
        // Null when no manager exists; otherwise the manager supplies the current config string.
        if (null == mFirebaseRemoteConfigManager) {
            return null;
        }
		return mFirebaseRemoteConfigManager.getFirebaseCurrentConfig();
	}
	
    /**
     * Get the games total duration in secs (up to 6 digits 999999). 
     * @return the total game time duration in secs
     */
    private int getNormalizedGameDuration(){
        float gameDurationInSeconds = mGameTimeManager.getTotalGameTimeInSecs();
        // Caps the time at 999999 and then truncates it, so 1234567.8 becomes 999999 and 42.9
        // becomes 42.
        final int ADJUST_DURATION_LIMIT = 999999;
        if (gameDurationInSeconds > ADJUST_DURATION_LIMIT) {
            gameDurationInSeconds = ADJUST_DURATION_LIMIT;
        }
        return (int)gameDurationInSeconds;
    }

}
