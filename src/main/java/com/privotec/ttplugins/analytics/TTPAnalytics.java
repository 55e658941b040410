/*
 * Fans analytics events, extras, user identity and remote-config requests out to a set of agents
 * that are loaded by class name and each tagged with a bit mask of targets. setup reads the
 * "analytics" configuration, creates the agents through reflection and registers lifecycle, geo
 * and TTID callbacks; from then on, the logEvent overloads forward only to agents whose mask
 * shares a bit with the caller's targets. Remote-config calls go to the last configured
 * RemoteValueProvider agent, and readiness reaches listeners only after both the provider's ready
 * callback and an app-start resume have happened, in either order. Ad revenue is summed in memory
 * and flushed as one event on stop and every five minutes.
 */
package com.privotec.ttplugins.analytics;

import android.util.Log;

import com.privotec.ttplugins.analytics.unity.TTPUnityDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.GeoService;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteFetcher;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPGeoServiceDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the agents' owner and also as their callback target, so remote-value, DDNA and TTID
 * notifications from agents come back through this class.
 */
public class TTPAnalytics implements Analytics, TTIDProvider.Listener, TTPService, RemoteFetcher,
        Analytics.RemoteValueReadyListener, Analytics.DdnaListener {
    public static final String CONFIG_FILE_ANALYTICS = "analytics";

    public static final String TAG = TTPAnalytics.class.getSimpleName();

    /**
     * Guards mAgentToBitTarget: readers hold the read lock while iterating it, and createAgent and
     * disableAgent take the write lock to change it.
     */
    final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    //AGENTS
    protected static final String TTP_CLS_NAME_TT_ANALYTICS = "com.privotec.ttplugins.analyticsagents.ttanalytics.TTAnalyticsAgent";
    protected static final String TTP_CLS_NAME_FIREBASE = "com.privotec.ttplugins.analyticsagents.firebase.FirebaseAgent";
    protected static final String TTP_CLS_NAME_DELTA_DNA = "com.privotec.ttplugins.analyticsagents.deltadna.DeltaDNAAgent";
    protected static final String CONFIG_KEY_TT_ANALYTICS = "ttAnalytics";
    protected static final String CONFIG_KEY_DELTA_DNA="deltaDna";
    protected TTPAnalyticsAgent.FirebaseProvider mFirebaseProvider;
    protected TTPAnalyticsAgent.DdnaProvider mDdnaProvider;

    protected TTPAnalyticsAgent.RemoteValueProvider mRemoteValueProvider;
    protected TTPUnityDelegate mUnityDelegate;

    protected TTPAppLifeCycleMgr mTTPAppLifeCycleMgr;
    /**
     * Each active agent mapped to its target bits; logEvent sends to an agent only when its bits
     * AND the caller's targetBits is nonzero.
     */
    protected Map<TTPAnalyticsAgent, Long> mAgentToBitTarget;
    protected TTPLocalStorage mLocalStorage;
    protected TTIDProvider mTTIDProvider;
    protected AppsFlyer mAppsFlyer;
    protected PopupMgr mPopupMgr;
    protected GeoService mGeoService;
    protected String mPsdkVersion;
    protected TTPServiceManager.ServiceMap mServiceMap;
    protected JSONObject mConfig;
    protected JSONObject mGlobalConfig;

    /**
     * Listeners held back until readiness can be reported; they stay in the set, so each later
     * onRemoteValueProviderReady call that reaches the loop notifies them again.
     */
    protected Set<Analytics.RemoteValueReadyListener> mAnalyticsRemoteValueListeners;
    /**
     * Set once the provider has reported readiness; together with mGotOnResumeAppStart it decides
     * whether listeners are called at once or stored.
     */
    private boolean mGotIsRemoteValueProviderReady;
    private boolean mIsRemoteValueProviderReady;
    private boolean mGotOnResumeAppStart;

    private float mAccumulatedRevenue;

    /**
     * mGeoReceived is cleared when a new geo connection starts and set in onGeoFetched;
     * mShouldSendGeoUpdate records a geo request made before that, to be answered by onGeoFetched.
     */
    private boolean mGeoReceived;
    private boolean mShouldSendGeoUpdate;

    protected TTPAppInfo mAppInfo;
    protected EventStorage mEventStorage;
    private ScheduledExecutorService mLogRevenueTimedExecutor;
    private Timer mLogRevenueTimer;

    /**
     * Leaves every field unset; a subclass using this constructor has to call setup itself before
     * any other method.
     */
    protected TTPAnalytics() {
    }

    /**
     * mGlobalConfig is assigned before setup because createAgent passes it to every agent
     * constructor.
     */
    public TTPAnalytics(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        mGlobalConfig = globalConfig;
        setup(serviceMap);
    }

    /**
     * Unlike getTTID, maps a null TTID from the provider to "NA" too, so callers never get null.
     */
    public String getTTIDorNA() {
        if (mTTIDProvider != null) {
            if(mTTIDProvider.getTTID() == null) {
                return "NA";
            }
            else {
                return mTTIDProvider.getTTID();
            }
        }
        else {
            return "NA";
        }
    }

    /**
     * Returns the provider's value as is, which can be null; "NA" only when there is no provider.
     */
    public String getTTID() {
        if (mTTIDProvider != null) {
            return mTTIDProvider.getTTID();
        }
        else {
            return "NA";
        }
    }

    /**
     * A provider set after setup also creates the ttAnalytics agent, since createAgents skips it
     * when no TTID provider existed; needs mConfig, so setup must have run first.
     */
    @Override
    public void setTTIDProvider(TTIDProvider provider) {
        if (provider != null) {
            JSONObject ttAnalytics = mConfig.optJSONObject(CONFIG_KEY_TT_ANALYTICS);
            if (ttAnalytics != null) {
                createAgent(TTP_CLS_NAME_TT_ANALYTICS, ttAnalytics, mServiceMap, ANALYTICS_TARGET_TT_ANALYTICS);
            }
            mTTIDProvider = provider;
            mTTIDProvider.registerToTTID(this);
            // Now that the ttAnalytics agent may exist, a pending install record can be sent.
            logInstallReferrer();
        }
    }

    @Override
    public void addRemoteValueAnalyticsListener(Analytics.RemoteValueReadyListener listener){
        if (mGotIsRemoteValueProviderReady && mGotOnResumeAppStart) {
            listener.onRemoteValueProviderReady(mIsRemoteValueProviderReady);
            return;
        }
        mAnalyticsRemoteValueListeners.add(listener);
    }

    /**
     * Every service looked up here except the Unity messenger, PrivacySettings, AppsFlyer and
     * PopupMgr is used without a null check, so they must be present in the map.
     */
    protected void setup(final TTPServiceManager.ServiceMap serviceMap) {
        mGeoReceived = false;
        mShouldSendGeoUpdate = false;

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);

        if (unityMessenger != null) {
            mUnityDelegate = new TTPUnityDelegate(unityMessenger);
        }
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mTTPAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        // The PrivacySettings service doubles as the TTID provider; createAgents reads this field
        // to decide whether to build the ttAnalytics agent.
        mTTIDProvider = serviceMap.getService(PrivacySettings.class);
        mAppsFlyer = serviceMap.getService(AppsFlyer.class);
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        mGeoService  = serviceMap.getService(GeoService.class);
        // Created before createAgents because every agent constructor receives this storage.
        mEventStorage = new EventStorage(mAppInfo);
        // Created before the geo callback is registered, since that callback copies this map.
        mAgentToBitTarget = new HashMap<>();

        mGeoService.registerModule(new TTPGeoServiceDelegate() {
            @Override
            public void onGeoFetched(final String geoName) {
                // Copies the map under the read lock and releases it, so agent callbacks run
                // without holding the lock.
                mLock.readLock().lock();
                final Map<TTPAnalyticsAgent, Long> agentToBitTarget = new HashMap<>(mAgentToBitTarget);
                mLock.readLock().unlock();

                mGeoReceived = true;
                // Answers a getAndSendGeoCodeAsync call that arrived before any geo was fetched.
                if(mShouldSendGeoUpdate) {
                    getAndSendGeoCodeAsync();
                }

                for (final TTPAnalyticsAgent agent : agentToBitTarget.keySet()) {
                    agent.onReceivedGeo(geoName);
                }
            }
        });

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);

        JSONObject analyticsConfig =  configuration.getConfiguration(CONFIG_FILE_ANALYTICS);
        mPsdkVersion = getPsdkVersionFromPsdkServiceManager();
        mServiceMap = serviceMap;
        mConfig = analyticsConfig;
        mAnalyticsRemoteValueListeners = new HashSet<>();
        // The readiness flags are still false here, so the delegate (when there is a Unity
        // messenger) is stored rather than called at once.
        if (mUnityDelegate != null) {
            addRemoteValueAnalyticsListener(mUnityDelegate); //add delegate handling to list of listeners for unity messages
        }

        createAgents(analyticsConfig, serviceMap);

        // The event storage's delegate is registered before the listener below, so it sees
        // lifecycle events first if the manager calls listeners in registration order.
        mTTPAppLifeCycleMgr.register(mEventStorage.getDelegate());

        mTTPAppLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                processOnResume(sessionState);
            }

            @Override
            public void onStop() {
                Log.d(TAG, "onStop::");
                // Flushes summed revenue when the app stops, so it is not held until the next
                // five-minute tick.
                logAccumulatedRevenue();
            }
        });

        if (mTTIDProvider != null) {
            mTTIDProvider.registerToTTID(this);
        }

        logInstallReferrer();
        Log.d(TAG, "PSDK FULL VERSION 4.1.0.1.3");
        mGotOnResumeAppStart = false;
        mAccumulatedRevenue = 0;

        TTPServiceManager serviceManager = serviceMap.getService(TTPServiceManager.class);
        serviceManager.addSetupListener(new TTPSetupListener() {
            @Override
            public void onSetupComplete(TTPServiceManager.ServiceMap services) {
                // Replaces the AppsFlyer and PopupMgr references taken above with the ones from
                // the completed service map.
                mAppsFlyer = services.getService(AppsFlyer.class);
                mPopupMgr = services.getService(PopupMgr.class);
            }
        });
    }

    /**
     * Sends the install record once the ttAnalytics agent exists: from setup, or from
     * setTTIDProvider, which creates that agent when the provider arrives after setup.
     */
    private void logInstallReferrer() {
        // Does nothing until the ttAnalytics agent exists; the file stays on disk for a later
        // call.
        if (getAgent(TTP_CLS_NAME_TT_ANALYTICS) == null) {
            return;
        }
        //read irJson from file
        TTPFileUtils fileUtils = new TTPFileUtils();
        // The install-referrer record is a JSON file under the app cache directory.
        String irPath = mAppInfo.getCacheDir() + "/ttpsdk/ir.json";
        if (fileUtils.isFileExist(irPath)) {
            String irJsonTxt = fileUtils.getStringFromFile(irPath);
            if (irJsonTxt != null && !irJsonTxt.isEmpty()) {
                try {
                    JSONObject irJson = new JSONObject(irJsonTxt);
                    logEvent(ANALYTICS_TARGET_TT_ANALYTICS, "ApplicationInstalled", irJson, false, true);
                    // Removed only after the parse and the log call, so the record is sent once;
                    // an empty or unparsable file stays in place.
                    fileUtils.removeFile(irPath);
                } catch (JSONException e) {
                    Log.e(TAG, "failed to parse json in - " + irPath + ". exception - " + irJsonTxt);
                }
            }
        }
    }

    private void sendGameStartedEvent(TTPServiceManager.ServiceMap serviceMap) {
        try {
            TTPSessionMgr sessionMgr = serviceMap.getService(TTPSessionMgr.class);
            long sessionNumber = sessionMgr.getSessionNumber();
            // Session 1 (or 0) counts as first open: session 1 without the marker gives true,
            // session 1 with the psdkFirstInstall marker gives false, session 3 gives false.
            boolean isFirstOpen = (sessionNumber <= 1);

            // on new updates, isFirstOpen will show as true. Marker is used to distinguish new install vs new user
            if (mLocalStorage.hasKey("psdkFirstInstall")) {
                Log.d(TAG, "Dont count as a new User, since PSDK marker already marked it.");
                isFirstOpen = false;
            }

            JSONObject properties = new JSONObject();
            properties.put("first_open", isFirstOpen);
            properties.put("is_connected", isNetworkAvailable());

            // Sent to the Firebase target bits and allowed even before geo is known.
            logEvent(ANALYTICS_TARGET_FIREBASE, "game_started", properties, false, true);
        } catch (JSONException e) {
            Log.d(TAG, "setup: error while sending game_started event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    protected void processOnResume(TTPSessionMgr.SessionState sessionState) {
        // Geo reconnection is attempted only on a new session.
        if (!TTPSessionMgr.isNewSession(sessionState)) {
        }
        else {
            if (
            // if we have no Geo yet...
            ((mGeoService.getGeo() == null) && isNetworkAvailable())

            // or, if the app started...
            || sessionState == TTPSessionMgr.SessionState.APP_START) {

                // let's _try_ to establish connection. It's best-effort only, no callback is given
                // for the result

                mGeoReceived = false;

                runOnThread(new Runnable() {
                    @Override
                    public void run() {
                        mGeoService.connectToGEOServer();
                    }
                });
            }
        }

        // on app start, game_started is sent before the remote value listeners are notified
        if (sessionState == TTPSessionMgr.SessionState.APP_START) {
            // Runs before mGotOnResumeAppStart is set, so game_started is logged before readiness
            // listeners hear anything.
            sendGameStartedEvent(mServiceMap);

            mGotOnResumeAppStart = true;

            if (mGotIsRemoteValueProviderReady) {
                // Replays a readiness result that arrived before the app-start resume.
                onRemoteValueProviderReady(mIsRemoteValueProviderReady);
            }
        }

        if (sessionState != TTPSessionMgr.SessionState.NONE) {
            // Any resume other than NONE replaces the revenue timer, restarting the five-minute
            // period.
            createLogRevenueTimer();
        }
    }

    boolean isNetworkAvailable() {
        return TTPUtils.isNetworkAvailable(mAppInfo.getActivity());
    }

    /**
     * Reads the SDK version by reflection from a static getPsdkVersion method; returns "" when the
     * class or method is absent or the call fails.
     */
    protected String getPsdkVersionFromPsdkServiceManager() {
        String moduleVersion = "";
        Class<?> serviceManagerClass;
        try {
            serviceManagerClass = Class.forName("com.privotec.publishingsdk.core.ServiceManager");
            Method getPsdkVersion = serviceManagerClass.getMethod("getPsdkVersion");
            moduleVersion = (String) getPsdkVersion.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return moduleVersion;
    }

    /**
     * Starts a new thread for every call, with no pooling.
     */
    protected void runOnThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Builds deltaDna and ttAnalytics only when their config sections exist, ttAnalytics also only
     * with a TTID provider; the Firebase agent is always attempted, with an empty config.
     */
    protected void createAgents(JSONObject analyticsConfig, TTPServiceManager.ServiceMap serviceMap) {
        JSONObject deltaDNAConf = analyticsConfig.optJSONObject(CONFIG_KEY_DELTA_DNA);
        if (deltaDNAConf != null) {
            createAgent(TTP_CLS_NAME_DELTA_DNA, deltaDNAConf, serviceMap, ANALYTICS_TARGET_DELTA_DNA);
        }

        if (mTTIDProvider != null) {
            JSONObject ttAnalyticsConf = analyticsConfig.optJSONObject(CONFIG_KEY_TT_ANALYTICS);
            if (ttAnalyticsConf != null) {
                createAgent(TTP_CLS_NAME_TT_ANALYTICS, ttAnalyticsConf, serviceMap, ANALYTICS_TARGET_TT_ANALYTICS);
            }
        }

        createAgent(TTP_CLS_NAME_FIREBASE, new JSONObject(), serviceMap, ANALYTICS_TARGET_FIREBASE);
}

    /**
     * Later broadcasts and lookups skip the agent; provider fields such as mRemoteValueProvider
     * keep their reference.
     */
    public void disableAgent(TTPAnalyticsAgent agent) {
        mLock.writeLock().lock();
        mAgentToBitTarget.remove(agent);
        mLock.writeLock().unlock();
    }

    /**
     * Call this function to add an agent to this analytics class
     *
     * @param agentClassName The fully qualified name of your analytics agent class
     * @param conf The Json object containing the configuration for this agent
     */
    public void createAgent(String agentClassName, JSONObject conf,
                            TTPServiceManager.ServiceMap serviceMap, long bitTarget) {
        // A null config creates nothing.
        if (conf != null) {
            TTPAnalyticsAgent agent = null;
            boolean didConfigure = false;
            try {
                // The agent class needs a public constructor taking (ServiceMap, EventStorage,
                // agent config, global config); any reflection or cast failure falls to the catch
                // below.
                agent = (TTPAnalyticsAgent)Class.forName(agentClassName).getConstructor(TTPServiceManager.ServiceMap.class, EventStorage.class, JSONObject.class, JSONObject.class).newInstance(serviceMap, mEventStorage, conf, mGlobalConfig);
                if (agent instanceof TTPAnalyticsAgent.RemoteValueProvider) {
                    ((TTPAnalyticsAgent.RemoteValueProvider)agent).addAnalyticsListener(this);
                }

                agent.setAnalytics(this);
                didConfigure = agent.agentConfigure();
            } catch (Exception e) {
                Log.e(TAG, "failed to create class " + agentClassName + ". Exception - " + e.getMessage());
            }

            // Only agents whose agentConfigure returned true are kept; a failed one never receives
            // events.
            if (agent != null && didConfigure) {
                mLock.writeLock().lock();
                mAgentToBitTarget.put(agent, bitTarget);
                mLock.writeLock().unlock();

                if (agent instanceof TTPAnalyticsAgent.DdnaProvider)
                {
                    // If several agents implement the same provider interface, the one created
                    // last wins.
                    mDdnaProvider = (TTPAnalyticsAgent.DdnaProvider) agent;
                }

                if (agent instanceof TTPAnalyticsAgent.RemoteValueProvider)
                {
                    mRemoteValueProvider = (TTPAnalyticsAgent.RemoteValueProvider) agent;
                }

                if(agent instanceof TTPAnalyticsAgent.FirebaseProvider)
                {
                    mFirebaseProvider = (TTPAnalyticsAgent.FirebaseProvider) agent;
                }
            }

        }
    }

    /**
     * Matches the exact runtime class name and returns the first hit, or null when no active agent
     * has that class.
     */
    public TTPAnalyticsAgent getAgent(String agentClassName) {
        TTPAnalyticsAgent ret = null;
        mLock.readLock().lock();
        Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
        for (TTPAnalyticsAgent agent : agents) {
            if (agent.getClass().getName().equals(agentClassName)) {
                ret = agent;
                break;
            }
        }
        mLock.readLock().unlock();
        return ret;
    }

    /**
     Log an event with the connected Analytics add-ons
     @param targetBits Bits of which partners this event should be added to
     @param eventName The name of the event
     @param eventParams Parameters and details related to the event
     */
    @Override
    public void logEvent(long targetBits, String eventName, JSONObject eventParams,
                         boolean includeDnaEventOnly, boolean allowEventLoggingIfNoGeo,
                         boolean enableIframeCheck)
    {
        // The read lock is held while every agent handles the event and is released in finally,
        // even after a JSON failure.
        mLock.readLock().lock();

        try {
            Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
            for (TTPAnalyticsAgent agent : agents) {
                // Bit test example: an agent stored with bits 4 gets an event with targetBits 6 (6
                // & 4 = 4) but not one with targetBits 2 (2 & 4 = 0).
                if (((mAgentToBitTarget.get(agent) & targetBits) != 0) && agent != null) {
                    if (eventParams == null) {
                        // A null params object is replaced by an empty one, so agents never
                        // receive null.
                        eventParams = new JSONObject();
                    }
                    // Each agent gets its own copy made by a string round trip, so changes one
                    // agent makes do not reach the others or the caller.
                    JSONObject eventCopy = new JSONObject(eventParams.toString());
                    agent.logEvent(eventName, eventCopy, includeDnaEventOnly, allowEventLoggingIfNoGeo, enableIframeCheck);
                }
            }
        }
        catch (JSONException e) {
            Log.v(TAG, "failed to log event due to json exception - " + e.getMessage());
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public void logEvent(long targetBits, String eventName, JSONObject eventParams, boolean includeDnaEventOnly)
    {
        // Defaults: not allowed without geo, no iframe check.
        logEvent(targetBits, eventName, eventParams, includeDnaEventOnly, false);
    }

    @Override
    public void logEvent(long targetBits, String eventName, JSONObject eventParams, boolean includeDnaEventOnly, boolean allowEventLoggingIfNoGeo)
    {
        logEvent(targetBits, eventName, eventParams, includeDnaEventOnly, allowEventLoggingIfNoGeo, false);
    }

    public void logEvent(long targetBits, String eventName, String eventParamsStr,
                         boolean includeDnaEventOnly, boolean allowEventLoggingIfNoGeo) {
        JSONObject jsonObj;
        try {
            // Unparsable or null text becomes null, which the main overload turns into an empty
            // object.
            jsonObj = eventParamsStr == null ? null : new JSONObject(eventParamsStr);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObj = null;
        }
        logEvent(targetBits, eventName, jsonObj, includeDnaEventOnly, allowEventLoggingIfNoGeo, false);
    }

    /**
     Will add extra timing data to the event, if the provider supports timed events
     @param eventName The name of the event to log
     @param eventParams A map or a json object containing the event parameters
     */
    @Override
    public void endLogEvent(String eventName, Object eventParams) {
        // Accepts JSON, a Map or JSON text; Map and String inputs are converted and passed back
        // through this method.
        boolean isJson = eventParams instanceof JSONObject;
        if (!isJson && !(eventParams instanceof Map) && !(eventParams instanceof String)){
            Log.v(TAG, "params received in endLogEvent are neither a json object or a map - will not include params for this event.");
            return;
        }

        if (isJson) {
            mLock.readLock().lock();
            Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
            for (TTPAnalyticsAgent agent : agents) {
                // Timed events end on every active agent, whatever their target bits.
                agent.endTimedEvent(eventName, (JSONObject)eventParams);
            }
            mLock.readLock().unlock();

        } else if (eventParams instanceof Map) {
            try {
                endLogEvent(eventName, new JSONObject((Map<String, String>)eventParams));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {

            JSONObject jsObj = null;
            try {
                jsObj = new JSONObject((String) eventParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When parsing fails jsObj is null, which matches none of the accepted types, so the
            // recursive call logs and returns without reaching the agents.
            endLogEvent(eventName, jsObj);
        }
    }

    @Override
    public boolean getRemoteValue(String key, double cacheInSeconds) {
        if (mRemoteValueProvider != null) {
            // Results go to the Unity delegate; false when no remote-value provider is active.
            return mRemoteValueProvider.getRemoteValue(key, mUnityDelegate, cacheInSeconds);
        }
        return false;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(String keys, double cacheInSeconds) {
        // Keys are ';'-separated and duplicates collapse: "a;b;a" becomes the set {a, b}.
        String[] keysSplit = keys.split(";");
        Set<String> keySet = new HashSet<>(Arrays.asList(keysSplit));
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getRemoteDictionaryForKeys(keySet, mUnityDelegate, cacheInSeconds);
        }
        return false;
    }

    @Override
    public boolean getRemoteValue(String key, double cacheInSeconds, RemoteValueRequestListener listener) {
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getRemoteValue(key, listener, cacheInSeconds);
        }

        // Without a provider the listener still gets a callback, with null, so the caller is not
        // left waiting.
        if (listener != null) {
            listener.oValueFetchComplete(null);
        }
        return false;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(Set<String> keys, double cacheInSeconds, RemoteDictionaryRequestListener listener) {
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getRemoteDictionaryForKeys(keys, listener, cacheInSeconds);
        }

        if (listener != null) {
            listener.onDictionaryFetchComplete(null);
        }
        return false;
    }

    @Override
    public String getStringValue(String key) {
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.getStringValue(key);
        }

        // Empty string, not null, when no provider is active.
        return "";
    }

    @Override
    public boolean didFetchComplete() {
        if (mRemoteValueProvider != null) {
            return mRemoteValueProvider.didFetchComplete();
        }

        // Reports true without a provider, so callers waiting on a fetch do not block.
        return true;
    }

    /**
     * Set user properties to be used when using audiences for remote value checking.
     * @param properties The properties to set
     */
    @Override
    public void setUserProperties(Map<String, String> properties) {
        if (mRemoteValueProvider != null) {
            mRemoteValueProvider.setUserProperties(properties);
        }
    }

    /*
    Call this method from unity, with the two arrays as input and not a map.
     */
    @Override
    public void setUserProperties(String[] keys, String[] values) {
        // Pairs the arrays by index; the loop runs over keys.length, and a repeated key keeps its
        // last value.
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keys.length; ++i) {
            map.put(keys[i], values[i]);
        }

        setUserProperties(map);
    }

    /**
     * Extras go to every active agent regardless of target bits.
     */
    @Override
    public void addExtras(JSONObject extras) {
        mLock.readLock().lock();
        Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
        for (TTPAnalyticsAgent agent : agents) {
            agent.addExtras(extras);
        }
        mLock.readLock().unlock();
    }

    /*
    This method is called directly from unity, with a json objectstring as input
     */
    public void addExtras (String extras) {
        // A null string is ignored; unparsable JSON reaches no agent.
        if (extras == null) {
            return;
        }
        mLock.readLock().lock();
        try {
            JSONObject extrasObj = new JSONObject(extras);
            Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
            for (TTPAnalyticsAgent agent : agents) {
                agent.addExtras(extrasObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mLock.readLock().unlock();
    }

    /*
        This method is called directly from unity, with a string containing the required keys, separated by ';' as input
    */
    @Override
    public void removeExtras(String keys) {
        mLock.readLock().lock();
        if (keys != null) {
            // Keys are ';'-separated, e.g. "level;coins" becomes ["level", "coins"].
            String[] keysStr = keys.split(";");
            Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
            for (TTPAnalyticsAgent agent : agents) {
                agent.removeExtras(keysStr);
            }
        }
        mLock.readLock().unlock();
    }

    /**
     * Will forget the current user in all active agents.
     */
    @Override
    public void forgetUser() {
        mLock.readLock().lock();
        Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
        for (TTPAnalyticsAgent agent : agents) {
            agent.forgetUser();
        }
        mLock.readLock().unlock();
    }

    /**
     * Get the Customer user id from the DeltaDNA agent, or null if that agent is not active.
     */
    @Override
    public String getCustomerUserId() {
        // Looked up by exact class name among active agents, so an agent that failed configuration
        // or was disabled gives null.
        TTPAnalyticsAgent deltaDnaAgent = getAgent(TTP_CLS_NAME_DELTA_DNA);
        if(deltaDnaAgent != null) {
            return deltaDnaAgent.getCustomerUserId();
        }

        return null;
    }

    @Override
    public void onReceivedTTID(String ttid) {
        mLock.readLock().lock();
        Set<TTPAnalyticsAgent> agents = mAgentToBitTarget.keySet();
        for (TTPAnalyticsAgent agent : agents) {
            agent.onReceivedTTID(ttid);
        }
        mLock.readLock().unlock();
    }

    /**
     * A method to get the Geo Code of this session, if exists.
     * @return The Geo Code logged in this session, if exists, or null.
     */
    @Override
    public String getGeoCode() {
        return mGeoService.getGeo();
    }

    public String getPsdkVersion() {
        return mPsdkVersion;
    }

    @Override
    public String getServiceVersion() {
        // Parses the fixed version string through TTPUtils rather than reading it from a manager.
        return TTPUtils.parseServiceVersion("4.1.0.1.3");
    }

    @Override
    public void fetch(final String name, final JSONObject defaultValues, final double timeout, final  FetchListener fetchListener) {
        // Asks the provider for the whole dictionary by passing a null key set; the timeout is
        // forwarded as the cache age, and without a provider the listener gets null at once.
        getRemoteDictionaryForKeys(null, timeout, new RemoteDictionaryRequestListener(){
            @Override
            public void onDictionaryFetchComplete(JSONObject remoteKeysFetchResult){
                fetchListener.onFetchCompleted(name, remoteKeysFetchResult);
            }
        });
    }

    @Override
    public void registerToFetcher(final ReadyListener listener) {
        // Adapts the ready listener to the remote-value listener protocol; only readiness is
        // forwarded and the data callbacks are ignored.
        addRemoteValueAnalyticsListener(new Analytics.RemoteValueReadyListener() {
            @Override
            public void onRemoteValueProviderReady(boolean isReady) {
                listener.onReady(isReady);
            }

            @Override
            public void onGotRemoteData(JSONObject dictionary) {

            }

            @Override
            public void onRemoteFetchCompleted(boolean success) {

            }
        });
    }

    // RemoteValueListener >>>

    @Override
    public void onRemoteValueProviderReady(boolean isReady) {

        // Recorded so that a listener added later, or the app-start resume, can replay the result.
        mGotIsRemoteValueProviderReady = true;
        mIsRemoteValueProviderReady = isReady;

        // Before the app-start resume the stored listeners are not called here; processOnResume
        // calls this method again once that resume arrives.
        if (mGotOnResumeAppStart) {
            for (RemoteValueReadyListener listener : mAnalyticsRemoteValueListeners) {
                listener.onRemoteValueProviderReady(isReady);
            }
        }
    }

    @Override
    public void onGotRemoteData(JSONObject dictionary) {
        // Remote data is logged as an event to the Firebase target bits before the Unity side
        // receives it.
        logEvent(ANALYTICS_TARGET_FIREBASE, "firebaseRemoteConfig", dictionary, false, true);
        if (mUnityDelegate != null) {
            mUnityDelegate.onGotRemoteData(dictionary);
        }
    }

    @Override
    public void onRemoteFetchCompleted(boolean success) {
        if (mUnityDelegate != null) {
            mUnityDelegate.onRemoteFetchCompleted(success);
        }
    }

    // <<< RemoteValueListener

    // Firebase >>>

    @Override
    public String getFirebaseInstanceId() {
        // null when the Firebase agent is not active.
        return mFirebaseProvider != null ? mFirebaseProvider.getFirebaseInstanceId() : null;
    }

    @Override
    public void setFirebaseInstanceId(String fid) {
        if (mFirebaseProvider != null) {
            mFirebaseProvider.setFirebaseInstanceId(fid);
        }
    }

    @Override
    public String getFirebaseCurrentConfig() {
        // The current config comes from the remote-value provider, not from the Firebase provider.
        return mRemoteValueProvider != null ? mRemoteValueProvider.getFirebaseCurrentConfig() : null;
    }

    // DdnaListener >>>

    /**
     * The DDNA enabled state changed; passed on to the DDNA provider, if any.
     *
     * @param enabled True if enable, false otherwise
     */
    @Override
    public void ddnaIsReady (boolean enabled, String ddnaSessionId) {
        // Ignored when no configured agent implements DdnaProvider.
        if (mDdnaProvider != null)
        {
            mDdnaProvider.ddnaIsReady(enabled, ddnaSessionId);
        }
    }

    // <<< DdnaListener

    @Override
    public void onConsentUpdate() {
    }

    @Override
    public void getAndSendGeoCodeAsync() {
        // Before any geo fetch, only marks the request as pending; onGeoFetched calls back here.
        if (!mGeoReceived) {
            mShouldSendGeoUpdate = true;
            return;
        }

        mShouldSendGeoUpdate = false;
        if (mUnityDelegate != null) {
            // The geo is delivered on a new thread; without a Unity delegate the request is simply
            // cleared.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mUnityDelegate.onGeoReady(mGeoService.getGeo());
                }
            }).start();
        }

    }

    // AdsRevenueTracker >>>

    /*
    accumulate revenue, helps save ad impressions by batching up the revenue.
     */
    @Override
    public void accumulateRevenue(float revenue) {
        // Sums impressions so one event carries them, e.g. 0.01 then 0.02 gives a single event
        // with revenue 0.03.
        mAccumulatedRevenue += revenue;
    }

    private void resetAccumulatedRevenue () {
        mAccumulatedRevenue = 0;
    }

    /*
    log the accumulated revenue. The timer from createLogRevenueTimer also calls this every 5 minutes.
     */
    @Override
    public void logAccumulatedRevenue () {
        // A zero total sends nothing, so stop events and timer ticks without revenue log nothing.
        if (mAccumulatedRevenue == 0) {
            Log.v(TAG, "logAccumulatedRevenue: accumulated is 0");
            return;
        }

        try {
            JSONObject adImpressionEventParams = new JSONObject();
            Log.d(TAG, "logAccumulatedRevenue: accumulated is " + mAccumulatedRevenue);
            adImpressionEventParams.put("revenue", mAccumulatedRevenue);
            logEvent(ANALYTICS_TARGET_FIREBASE, "user_ad_revenue", adImpressionEventParams, false, true);

            if (mAppsFlyer != null) { // send accumulated data to af
                // The same total goes to AppsFlyer when that service is available.
                mAppsFlyer.reportAccumulatedAdRevenue(mAccumulatedRevenue);
            }
        } catch (JSONException e) {
            Log.d(TAG, "logAccumulatedRevenue: error while sending user_ad_revenue event: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Reset even after a JSON failure, so a sum is never sent twice.
        resetAccumulatedRevenue();
    }

    private void createLogRevenueTimer(){
        Log.d(TAG, "createLogRevenueTimer::");
        // create timer to call logAccumulatedRevenue
        if (mLogRevenueTimedExecutor != null && !mLogRevenueTimedExecutor.isShutdown()) { // if one exists, shut it down before replacing it
            // Shuts down the previous executor so only one periodic flush task is active; with the
            // default policy its periodic task does not run after shutdown.
            mLogRevenueTimedExecutor.shutdown();
        }

        mLogRevenueTimedExecutor = Executors.newSingleThreadScheduledExecutor();

        mLogRevenueTimedExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "createLogRevenueTimer::logAccumulatedRevenue:");
                logAccumulatedRevenue();
            }
        }, TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(5), TimeUnit.MILLISECONDS);

    }

    // <<< AdsRevenueTracker

    @Override
    public String getAdditionalEventParamsJson() {
        // Reads the extra parameters from the active deltaDna agent; null when that agent is
        // absent or has none.
        TTPAnalyticsAgent deltaDnaAgent = getAgent(TTP_CLS_NAME_DELTA_DNA);
        if (deltaDnaAgent != null) {
            JSONObject params = deltaDnaAgent.getAdditionalEventParams();
            if (params != null) {
                return params.toString();
            }
        }
        return null;
    }
}
