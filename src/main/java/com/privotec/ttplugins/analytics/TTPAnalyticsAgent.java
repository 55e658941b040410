package com.privotec.ttplugins.analytics;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * general PSDK's analytics agent interface<br>
 * this interface's TTP SDK implementations are to be used by the PSDK analytics module
 * an analytics agent is a 3rd party code wrapper that can send analytics data to 3rd party analytics platforms via one or more channel.
 */
public abstract class TTPAnalyticsAgent implements TTIDProvider.Listener {

    private static final String TAG = TTPAnalyticsAgent.class.getSimpleName();

    /**
     * Multiply milliseconds by this to get seconds. E.g. 7800 ms × 0.001 = 7.8.
     */
    public static final float MILISEC_TO_SEC = 0.001f;
    public static final String CONFIG_KEY_AGENT_KEY = "key";
    /**
     * from psdk agent perspective this is 'timeInSession' aka the time that passed since last resume
     */
    protected static final String SESSION_DURATION = "timeInSession";
    /**
     * from psdk agent perspective this is 'timeSinceInstall' aka the time that passed during ALL sessions
     */
    protected static final String TOTAL_GAME_DURATION = "timeSinceInstall";
    /**
     * from psdk 'common' perspective this is the id of the current session retrieved from sessions manager and is a part of OUR psdk TTP Mart protocol
     */
    protected static final String SESSION_ID = "ttpSessionId";
    /**
     * key name for timed event initial time saving
     */
    protected static final String TIMED_EVENT_START_TIME_KEY = "psdkAnalyticsTimedEventStartTime";
    /**
     * key name for timed events duration parameter
     */
    protected static final String TIMED_EVENT_DURATION = "eventDuration";
    /**
     * key name for psdk version parameter
     */
    protected static final String PSDK_VERSION_PARAM = "psdkVersion";

    /**
     * disableAgent does nothing until this has been set.
     */
    public void setAnalytics(TTPAnalytics analytics) {
        this.mAnalytics = analytics;
    }


    /**
     * abstract interface
     */
    public interface RemoteValueProvider {
        /**
         * Invokes the callback with the value of the given 'key'
         * or with a supplied 'timeout' value if it exceeds the last value
         * received from a fetch session
         *
         * @param key      name of the parameter
         * @param callback reference to the OptimizelyCallback object
         * @param timeout  this is expressed in seconds
         */
        boolean getRemoteValue(String key, Analytics.RemoteValueRequestListener callback, double timeout);

        /**
         * Captures the entire set or entries of remote and optimizely values
         *
         * @param keys     specific keys to capture
         * @param callback reference to the AnalyticsListener object
         * @param timeout  this is expressed in seconds
         */
        boolean getRemoteDictionaryForKeys(Set<String> keys, Analytics.RemoteDictionaryRequestListener callback, double timeout);

        /**
         * rellays on the implementation to provide the OS of Analytics specific UserProperties
         */
        void setUserProperties(Map<String, String> properties);

        /**
         * @return the value to the given key
         */
        String getStringValue(String key);

        /**
         * note: do not invoke in main thread as it may wait on the analytics agents remotey value fecth to complete
         *
         * @return indicates whether the remote value fetch was invoked and has completed
         */
        boolean didFetchComplete();

        /**
         * Adds an AnalyticsListener to the list of listeners interested in getting remote value callbacks
         *
         * @param listener reference to the AnalyticsListener object
         */
        void addAnalyticsListener(Analytics.RemoteValueReadyListener listener);

        /**
         * @return firebase current known remote parameters - used for reporting purpose
         */
        String getFirebaseCurrentConfig();
    }

    /**
     * abstract interface
     */
    public interface FirebaseProvider {
        String getFirebaseInstanceId();

        void setFirebaseInstanceId(String fireBaseInstanceId);
    }

    /**
     * abstract interface
     */
    public interface DdnaProvider {

        void ddnaIsReady(boolean enableBeacon, String engageUrl);
    }

    /**
     * this will be used by the kits agents to call the parent agent when it receives events from the kit
     */
    protected TTPAnalytics mAnalytics;

    /**
     * indicates if the analytics agent when initilaized in storing or sending mode
     */
    protected boolean mStoreEventsMode;

    /**
     * indicates that FORCE sending of incoming events shuold be done
     */
    protected boolean mForceFlush;

    /**
     * a handler for current PSDK's application information
     */
    protected TTPAppInfo mAppInfo;
    /**
     * a handler for dealing with application life cycle (Activity) operations
     */
    protected TTPAppLifeCycleMgr mAppLifeCycleMgr;
    /**
     * handles application local storage for persistent settings storage
     */
    protected TTPLocalStorage mLocalStorage;
    /**
     * a handler for current PSDK's GamaTimeManager service
     */
    protected TTPGameTimeManager mGameTimeManager;
    /**
     * Json object holding this agent's configs (as provided in the initial call to config method)
     */
    protected JSONObject mConfig;
    /**
     * PSDK event storage
     */
    protected EventStorage mEventStorage;
    /**
     * the key used to set up this analytics agent
     */
    protected String mKey;


    /**
     * time provider will holds a record for each event that was called with 'isTimed' flag on
     */
    protected Map<String, JSONObject> mTimedEvents;

    /**
     * Perform parameter validation before sending all events (except timed events that have been started)
     */
    protected AnalyticsValidator mValidator;

    /**
     * Constructor
     */
    protected TTPAnalyticsAgent() {

    }

    /**
     * Constructor
     *
     * @param serviceMap     services map
     * @param eventStorage   the PSDK's generic events storage
     * @param config         the json section from psdk's configs, that holds the current agent's setup
     * @param commonSettings the 'common' section of the psdk settings including all general configs
     */
    public TTPAnalyticsAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject config, JSONObject commonSettings) {
        setup(serviceMap, eventStorage, config);
    }

    /**
     * 3rd party agents implement this method to perform manipulating parameters even before PSDK validates them on relvant events
     * For example - a 3rd party kit may want to modify already the game/platform specific naming convention.
     *
     * @return the manipulated params
     */
    protected abstract JSONObject agentModifyParams(String eventName, JSONObject params, boolean isAddExtras);

    /**
     * Implements this method in case parameters that are going to be sent upstream
     * are to be changed or isNormalized according to the anlyaticsAgent's needs -
     * for example, normalize the parameters keys that are relevant only to the TTPRemote provider
     * @param params parameters to be isNormalized
     * @return normalized json object or the input object, if there is no special treatment
     */
    protected JSONObject agentNormalizeRemoteConfigParameters(JSONObject params)
    {
        return params;
    }

    /**
     * Validates parameters against the analytics agent supported set.
     * in case specific implementation is required open PSDK's public interface to handle
     *
     * @param eventName the name of the event that was sent by the user
     * @param params    map of parameters to validate
     */
    protected void agentValidateParams(String eventName, JSONObject params) {

    }

    /**
     * called once the event storage has finished flushing the stored events to this agent
     */
    protected void flushIsDone()
    {

    }

    /**
     * gets the name of the current agent
     *
     * @return current class name
     */
    public String getName() {
        // This name keys the agent's events in EventStorage and its file names. Agents returning
        // the same name share stored events, and a '_' in the name breaks the name read back from
        // files.
        return TAG;
    }

    /**
     * the PSDK's analytics general 'setup' used internaly during analytics initialize
     *
     * @param serviceMap   services map
     * @param eventStorage the PSDK's generic events storage
     * @param config       the json section from psdk's configs, that holds the current agent's setup
     */
    protected void setup(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject config) {
        // logEvent and endTimedEvent depend on the fields set here. The protected no-argument
        // constructor leaves them null until setup runs.
        mTimedEvents = new HashMap<String, JSONObject>();
        mValidator = new AnalyticsValidator();
        //by defalt this agent is configured to be storing events
        mStoreEventsMode = true;
        mConfig = config;
        mEventStorage = eventStorage;

        //get services
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        // The registered listener ends every open timed event when the app stops.
        mAppLifeCycleMgr.register(new LifeCycleListener());
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
    }

    /**
     * NOTE: this method will disable the agent for good
     */
    protected void disableAgent() {
        if (mAnalytics != null) {
            mAnalytics.disableAgent(this);
        }
    }

    /**
     * goes over the json config object and tries to retreive the agent's key value to save for later use
     *
     * @return indicates if the key has been extracted or not
     */
    protected boolean getKeyFromConfig() {
        // A key that is already set and non-empty returns true at once, so the config is read only
        // until a key is found.
        if ((mKey != null) && (false == mKey.isEmpty())) {
            return true;
        }

        if (mConfig != null) {
            try {
                mKey = mConfig.getString(CONFIG_KEY_AGENT_KEY);
            } catch (JSONException e) {
                Log.e(getName(), "failed to parse key. exception - " + e.getMessage());
            }
            // A missing "key" entry logs an error and returns false. A null config also returns
            // false.
            return ((mKey != null) && (false == mKey.isEmpty()));
        }

        return false;
    }

    /**
     * inits the current KIT agent API and configures it as desired
     * on failure this agent will be diabled and will not send events
     *
     * @return agent's intialization success result
     */
    protected abstract boolean agentConfigure();

    /**
     * Called after agent has been configured.
     * This method will be used to add events that were logged before agent has been ready.
     * When this method is invoked, EventStorage will not store the event to be sent later.
     * @return false if the event could not be logged
     */
    protected abstract boolean agentLogEvent(String eventName, JSONObject params);

    /*
    * Indicates if the agent is set to store events mode. In this mode events will not be actually sent and just stored
    * for later being sent when agent goes into live mode.
    * @return True if the agent is in store events mode, false otherwise
     */
    public boolean isStoredEventsMode() {
        return mStoreEventsMode;
    }

    /**
     * Validates custom params from user against those known for this analytics agent
     *
     * @param eventName name of the event to validate
     * @param params    set of parameters to use for validation
     */
    protected void validateParams(String eventName, JSONObject params) {
        // Null params (e.g. a timed event ended without any) have nothing to validate.
        if (params == null) {
            return;
        }
        try {

            // Validation runs on a copy made by serializing params, so agentValidateParams can
            // change it without affecting the event that is sent. Validation only logs.
            JSONObject clonedJsonObject = new JSONObject(params.toString());
            agentValidateParams(eventName, clonedJsonObject);
            mValidator.validateParams(clonedJsonObject);
        } catch (JSONException e) {
            Log.e(getName(), "faled to parse params json. Exception - " + e.getMessage());
        }
    }

    /**
     * Handles a regular event
     *
     * @param eventName the name of the event to log
     * @param params    event's parameters
     * @param isTimed   the is timed inidication
     */
    public void logEvent(String eventName, JSONObject params, boolean isTimed, boolean isPsdkMandatory) {
        // The fourth argument is passed as isForceFlush, which this class ignores. Storing depends
        // only on mStoreEventsMode and mForceFlush.
        logEvent(eventName, params, isTimed, isPsdkMandatory, false);
    }

    /**
     * Handles a regular event
     *
     * @param eventName     the name of the event to log
     * @param params        event's parameters
     * @param isTimed       the is timed inidication
     * @param isForceFlush  not used by this implementation; storing is controlled by mForceFlush
     * @param isAddExtras   if this call is made as as part of the 'incrDing' of the common extras to all events, the extras being added upon this request will not be re-added (modify will take place)
     */
    public void logEvent(String eventName, JSONObject params, boolean isTimed, boolean isForceFlush, boolean isAddExtras) {
        // A null params becomes an empty object so modifiers and the timed start time have an
        // object to write into.
        if (params == null) {
            params = new JSONObject();
        }

        //Each 3party event call we can add global parameters such as: session ID - aka. 'ttpSessionId'
        if (!eventName.equalsIgnoreCase("firebaseRemoteConfig")) {

            params = agentModifyParams(eventName, params, isAddExtras);
        }

        // having the ability normalize the remote key's parameter (of firebase)
        JSONObject normalizedRemoteParameters = agentNormalizeRemoteConfigParameters(params);
        Log.v(getName(), "logEvent called. event - " + eventName + ", params - " + ((normalizedRemoteParameters != null) ? normalizedRemoteParameters.toString() : "null"));

        if (isTimed) {
            try {
                // The start time in milliseconds is kept inside the event's own params. The event
                // is only logged later by endTimedEvent. Starting the same name again replaces the
                // earlier start.
                normalizedRemoteParameters.put(TIMED_EVENT_START_TIME_KEY, (new DateTime()).getMillis());
                mTimedEvents.put(eventName, normalizedRemoteParameters);
                Log.v(getName(), "began timed event - " + eventName + " with Params : " + normalizedRemoteParameters.toString());
            } catch (JSONException e) {
                Log.e(TAG, "error logging timed event. exception - " + e.getMessage());
            }
        } else {

            //if agent is set to store events then store the current event to be sent later
            // if force flush is set, do not store and pass it on
            if (mStoreEventsMode && (!mForceFlush) && (!getName().equals("FirebaseAgent"))) {
                Log.d(TAG, String.format("logEvent: %s mStoreEventsMode=%s mForceFlush=%s", eventName, mStoreEventsMode, mForceFlush));
                mEventStorage.storeEvent(getName(), eventName, normalizedRemoteParameters);
                Log.v(getName(), "storing event - " + eventName + " with Params : " + normalizedRemoteParameters.toString());

            } else {
                //validating user event's params against analytics agent
                validateParams(eventName, normalizedRemoteParameters);

                //if agent a failure to log event - store the event to storage for later use
                if (false == agentLogEvent(eventName, normalizedRemoteParameters)) {
                    mEventStorage.storeEvent(getName(), eventName, normalizedRemoteParameters);
                    Log.e(getName(), "failed to log event - " + eventName + " , storing it for later.");
                }
            }

        }
    }

    /**
     * Ends a storing events mode on the agent's side
     */
    protected void endStoredMode() {
        Log.d(TAG, "endStoredMode:");
        // Store mode is cleared before the flush is queued. Replayed events and new events are
        // then sent live instead of being stored again.
        mStoreEventsMode = false;
        mEventStorage.flush(this);
    }

    /**
     * ends a timed event by event's name and parameters
     *
     * @param eventName name of the event to end
     * @param params    params to add to the ended event
     */
    public void endTimedEvent(String eventName, JSONObject params) {
        if (mTimedEvents.containsKey(eventName)) {
            try {
                validateParams(eventName, params);

                JSONObject timedEventData = mTimedEvents.get(eventName);
                long timeWhenStarted = timedEventData.getLong(TIMED_EVENT_START_TIME_KEY);
                timedEventData.remove(TIMED_EVENT_START_TIME_KEY);
                // Duration is truncated to whole seconds. E.g. started at 1,000,000 ms and ended
                // at 1,007,800 ms gives 7800 × 0.001 = 7.8, sent as 7.
                timedEventData.put(TIMED_EVENT_DURATION, (int) (MILISEC_TO_SEC * ((new DateTime()).getMillis() - timeWhenStarted)));

                if (params != null) {
                    Iterator<String> keysItr = params.keys();
                    while (keysItr.hasNext()) {
                        String key = keysItr.next();
                        // End parameters overwrite start parameters with the same key.
                        timedEventData.put(key, params.get(key));
                    }
                }

                // The event is logged as non-timed, so it takes the normal store-or-send path, and
                // agentModifyParams runs again on the merged data.
                logEvent(eventName, timedEventData, false, false);

            } catch (JSONException e) {
                Log.e(getName(), "internal issue - will not send endLogEvent for event - " + eventName + ". Exception - " + e.getMessage());
            }
        } else {
            Log.w(getName(), "endTimedEvent for event - " + eventName + " but the timed event was not started - ignoring end timed event");
        }
    }

    /**
     * provides the PSDK the details it needs to be aware of the current agent's AB testing user id
     *
     * @return customer user id
     */
    public abstract String getCustomerUserId();

    /**
     * handles the event in which PSDK provided analytics with 3rd party analytics plugin geo information
     *
     * @param geoInfo the 3rd party analytics plugin geo response describing the geo according to it's API in
     */
    public abstract void onReceivedGeo(String geoInfo);

    /**
     * another method to try and add more external variables that will be added to all sent events
     */
    public void addExtras(JSONObject extraParameters) {

    }

    /**
     * removes the given parameters keys from being added to all sent events (by default those are PSDK's values used to be removed - but this is not always desired)
     */
    public void removeExtras(String[] extraParameters) {

    }

    /**
     * Sends the given instance Id to the agents, assuming the analytics service
     * to be aware of it
     *
     * @param instanceId (Can be null or an empty string)
     */
    public void setFirebaseInstanceId(String instanceId) {
    }

    /**
     * Notifies agent to invalidate the existing userId and create a new one
     */
    public void forgetUser() {

    }

    /**
     * handles the application life cycle events for the current agent - ends all open timed events when the app stops
     */
    protected class LifeCycleListener extends AppLifeCycleOptionalListener {
        @Override
        public void onResume(TTPSessionMgr.SessionState sessionState) {
        }

        @Override
        public void onStop() {
            //in case the app is going to background - end all open timed events
            for (String eventName : mTimedEvents.keySet()) {
                // Each open timed event is ended with its own stored data as end parameters, so
                // its duration runs up to the stop.
                endTimedEvent(eventName, mTimedEvents.get(eventName));
            }

            // Clearing here means no timed event spans a stop. endTimedEvent does not remove
            // entries itself, and logEvent with isTimed false does not add any, so the map is not
            // changed during the loop above.
            mTimedEvents.clear();
        }
    }

    public JSONObject getAdditionalEventParams() {
        // By default an agent adds no extra event parameters and returns null.
        return null;
    }
}
