/*
 * Supplies remote configuration values to analytics callers as one JSON config. That config is
 * built from Firebase Remote Config or, when Firebase is not ready, from copies saved in local
 * storage. The constructor applies fetch settings and bundled defaults; loadConfig then either
 * fetches and activates remote values or falls back to the stored sticky or hotfix copy. Value and
 * dictionary requests made before any config exists wait in two pending sets, each request with
 * its own Timer. A load answers and clears those sets, and a timer that fires while no config has
 * loaded answers its own request with null. After a fetch, the "Sticky" remote key decides whether
 * a stored copy overrides fresh values, and an empty remote result falls back to the last saved
 * hotfix copy.
 */
package com.privotec.ttplugins.analyticsagents.firebase;

import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.privotec.ttplugins.analytics.TTPAnalyticsAgent;
import com.privotec.ttplugins.analyticsagents.firebase.interfaces.FirebaseRemoteConfigManagerListener;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfigManager implements TTPAnalyticsAgent.RemoteValueProvider {

    private static final String TAG = FirebaseRemoteConfigManager.class.getSimpleName();

    /**
     * Local storage keys for the two saved copies: the hotfix copy of the last usable remote
     * config, and the sticky copy kept while the Sticky remote key is yes or true.
     */
    private static final String LOCALLY_CACHED_HOTFIX_CONFIG = "LOCALLY_CACHED_HOTFIX_CONFIG";
    private static final String LOCALLY_CACHED_STICKY_CONFIG = "LOCALLY_CACHED_STICKY_CONFIG";
    /**
     * Passed to Firebase as its fetch timeout; separate from the per-request timeouts that callers
     * give to getRemoteValue and getRemoteDictionaryForKeys.
     */
    private static final int FETCH_TIMEOUT_IN_SECONDS = 4;
    /**
     * 18000 seconds; a configuration with "debug": true replaces it with 0 in the constructor.
     */
    private static final int MINIMUM_FETCH_INTERVAL_IN_SECONDS = 10 * 60 * 30; // five hours

    /**
     * Leaves every field null, including the pending sets and the settings task.
     */
    protected FirebaseRemoteConfigManager() {
    }

    /**
     * The config served to callers; stays null until a fetch callback or a stored copy sets it,
     * and the sticky or hotfix step may replace it after a fetch.
     */
    private JSONObject mMainConfig;
    private boolean mInitialized;
    private Task<Void> mConfigSettingsTask;
    /**
     * Set only by the fetch callback, even when the fetch fails, while mHasMainConfigLoaded is
     * also set when a stored copy is loaded from disk.
     */
    private boolean mRemoteFetchDone;
    private boolean mHasMainConfigLoaded;

    /**
     * Requests that arrived before any config loaded, each paired with its keys; a null key set
     * means all keys.
     */
    private Set<Pair<Set<String>, Analytics.RemoteDictionaryRequestListener>> mDictionaryValuePendingListeners;
    private Set<Pair<String, Analytics.RemoteValueRequestListener>> mRemoteValuePendingListeners;

    private FirebaseRemoteConfig mFirebaseRemoteConfig; // class on firebase side

    /**
     * Used without a null check in the request event, the cache handlers and the timeouts, so
     * setListener must come before loadConfig or any timed request.
     */
    private FirebaseRemoteConfigManagerListener mListener;

    private final static String STICKY_CONFIG_REMOTE_CONFIG_KEY = "Sticky";

    private TTPLocalStorage mLocalStorage;

    /**
     * Hotfix copy read once at construction; used only for the diff and local-config events after
     * a fetch, never served directly.
     */
    private JSONObject mLocalCacheFallback;

    /**
     * True when the served config came from the hotfix copy instead of fresh values; passed on
     * through configLoaded.
     */
    private boolean mDidFallbackOnHotfixCache;

    public FirebaseRemoteConfigManager(TTPServiceManager.ServiceMap serviceMap,
                                       JSONObject configuration,
                                       TTPAppInfo appInfo,
                                       TTPLocalStorage localStorage){
        mDictionaryValuePendingListeners = new HashSet<>();
        mRemoteValuePendingListeners = new HashSet<>();
        mLocalStorage = localStorage;

        mLocalCacheFallback = getConfigFromLocalCache(LOCALLY_CACHED_HOTFIX_CONFIG);

        // With debug on, the interval is 0 so each fetch asks the server; otherwise Firebase may
        // answer from values it fetched within the last 18000 seconds.
        long interval = configuration.optBoolean("debug",false) ? 0: MINIMUM_FETCH_INTERVAL_IN_SECONDS;
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The settings task is kept so isInitialized can read its result directly.
        mConfigSettingsTask = mFirebaseRemoteConfig.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(interval)
                        .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
                        .build()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Set on the main thread; isInitialized also reads the task, which can complete
                // before this callback runs (app start may come first).
                mInitialized = task.isSuccessful();
            }
        });

        // Defaults come from a bundled file; if the conversion throws, the empty map stays and
        // Firebase gets no defaults. setDefaultsAsync is not awaited.
        JSONObject defaultsJson = ((TTPFileUtils)serviceMap.getService(TTPFileUtils.class)).getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo);
        Map<String, Object> defaults = new HashMap<>();
        try {
            defaults = TTPUtils.jsonKeyValueToMap(defaultsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mFirebaseRemoteConfig.setDefaultsAsync(defaults);
    }

    void setListener(FirebaseRemoteConfigManagerListener listener){
        mListener = listener;
    }

    /**
     * While the settings task has not succeeded, no fetch is made and only the stored copies are
     * tried.
     */
    void loadConfig(){
        Log.d(TAG, "loadConfig");
        if (!isInitialized()){
            handleNoRemoteConfigAvailable(); // Load config from disk if it exists.
            return;
        }

        fetchRemoteData();
    }

    boolean isInitialized(){
        return mInitialized || mConfigSettingsTask.isSuccessful();
    }

    boolean hasLoadedConfig(){
        return mHasMainConfigLoaded;
    }

    /**
     * Copies only keys present in mMainConfig, since get throws for a missing key and that key is
     * skipped. E.g. keys {"a","zz"} against {"a":1} give {"a":1}. Returns null when there is no
     * config.
     */
    private JSONObject getJsonForKeys(Set<String> keys){
        if( mMainConfig == null){
            return null;
        }

        JSONObject dictionary = new JSONObject();
        for (String key: keys) {
            try {
                dictionary.put(key, mMainConfig.get(key));
            } catch (JSONException e) {
            }
        }

        return dictionary;
    }

    /**
     * Reads every key Firebase returns for the empty prefix, each converted to a JSON type by
     * insertValueToJsonAsCorrectType.
     */
    private JSONObject getJsonFromRemoteConfig() {
        if (mFirebaseRemoteConfig == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();

        Set<String> keys = mFirebaseRemoteConfig.getKeysByPrefix("");
        for (String key : keys) {
            FirebaseRemoteConfigValue value = mFirebaseRemoteConfig.getValue(key);
            insertValueToJsonAsCorrectType(key, value, jsonObject);
        }
        return jsonObject;
    }

    /**
     * Conversions are tried from most to least specific: JSON object, boolean (true/false only),
     * long, double, then plain string. Long comes before double so "3" stays an integer while
     * "3.5" becomes 3.5.
     */
    private void insertValueToJsonAsCorrectType(String key, FirebaseRemoteConfigValue value, JSONObject configObject) {
        try {
            // Text that parses as a JSON object is nested as one; anything else, including array
            // text such as "[1]", goes on to the scalar attempts and, for "[1]", ends as a string.
            configObject.putOpt(key, new JSONObject(value.asString()));
        } catch (Exception e1) {
            try {
                // Only the words true and false become booleans; 1, 0, yes, on and the like go
                // on to the numeric attempts, then stay strings.
                if (value.asString().equalsIgnoreCase("true") || value.asString().equalsIgnoreCase("false")) {
                    configObject.put(key, value.asBoolean());
                    return;
                }
            } catch (Exception e2) {
            }
            try {
                // asLong throws for "3.5", so that value reaches asDouble.
                configObject.put(key, value.asLong());
            } catch (Exception e3) {
                try {
                    configObject.put(key, value.asDouble());
                } catch (Exception e4) {
                    try {
                        configObject.put(key, value.asString());
                    } catch (JSONException e) {
                        Log.d(TAG, "value " + " " + value.asString() + "for key: "+ key+" from firebase could not be inserted to json.");
                    }
                }
            }
        }
    }

    @Override
    public boolean getRemoteValue(final String key, final Analytics.RemoteValueRequestListener listener, final double timeoutInSeconds) {

        // Once loaded, the answer is immediate; a key missing from the config is answered with
        // null.
        if (mHasMainConfigLoaded) {
            try {
                listener.oValueFetchComplete(mMainConfig.optString(key, null));
            } catch (Exception ignored) {
            }
            return true;
        }

        // Add to listener list.
        final Pair<String, Analytics.RemoteValueRequestListener> pair = new Pair<>(key, listener);
        // The pair is the same object the timer removes later; a pair with an equal key and
        // listener collapses into the existing entry.
        mRemoteValuePendingListeners.add(pair);

        // Plan for timeout.
        Timer timer = new Timer();
        // Each pending request gets its own Timer thread. The delay is timeoutInSeconds in
        // milliseconds, so 2.5 gives 2500 ms and fractions of a millisecond are cut.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks the same monitor as the fetch callback, so this check and answer cannot
                // interleave with notifyListeners from a fetch.
                synchronized(FirebaseRemoteConfigManager.this) {
                    if (FirebaseRemoteConfigManager.this.hasLoadedConfig() == false) {
                        Log.d(TAG, "valueForKey: remote fetch is not done after timeout");
                        JSONObject params = new JSONObject();
                        try {
                            params.put("key", key != null ? key : "empty");
                            params.put("dictionary", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mListener.sendEvent("firebaseTimeoutReached", params);
                        listener.oValueFetchComplete(null);
                        // Removing the pair keeps a later load from answering this listener a
                        // second time.
                        mRemoteValuePendingListeners.remove(pair);
                    }
                }
            }
        }, (long)(timeoutInSeconds * 1000));

        return true;
    }

    @Override
    public boolean getRemoteDictionaryForKeys(final Set<String> requestedKeys, final Analytics.RemoteDictionaryRequestListener listener, final double timeoutInSeconds) {
        if (mHasMainConfigLoaded) {
            // A null or empty key set means all keys; an empty set passed in by the caller is
            // filled in place with every config key.
            Set<String> keys = requestedKeys == null ? new HashSet<String>() : requestedKeys;
            if (keys.size() == 0 && mMainConfig != null) {
                Iterator<String> iter = mMainConfig.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.add(key);
                }
            }

            JSONObject dictionary = getJsonForKeys(keys);
            listener.onDictionaryFetchComplete(dictionary);
            return true;
        }

        // Add to listener list.
        final Pair<Set<String>, Analytics.RemoteDictionaryRequestListener> pair = new Pair<>(requestedKeys, listener);
        mDictionaryValuePendingListeners.add(pair);

        // Plan for timeout.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized(FirebaseRemoteConfigManager.this) {
                    // Like the single-value timeout, a config loaded from disk has already
                    // answered the pending listeners, so the timeout does not fire.
                    if (FirebaseRemoteConfigManager.this.hasLoadedConfig() == false) {
                        Log.d(TAG, "dictionaryForKeyArray: remote fetch is not done after timeout");
                        JSONObject params = new JSONObject();
                        try {
                            params.put("keys", requestedKeys != null ? requestedKeys.toString() : "empty");
                            params.put("dictionary", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mListener.sendEvent("firebaseTimeoutReached", params);

                        listener.onDictionaryFetchComplete(null);
                        mDictionaryValuePendingListeners.remove(pair);
                    }
                }
            }
        }, (long)(timeoutInSeconds * 1000));

        return true;
    }

    @Override
    public String getStringValue(String key) {
        // getString turns numbers, booleans and nested objects into text; a missing key gives
        // null.
        if (mMainConfig == null) return null;
        try {
            return mMainConfig.getString(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    public boolean didFetchComplete() {
        // True after any fetch callback, even a failed one; a config loaded from disk leaves it
        // false.
        return mRemoteFetchDone;
    }

    /**
     * Each value becomes its text form, so 3 becomes "3" and a nested object becomes its JSON
     * string; with no config the result is an empty object.
     */
    JSONObject getConfigAsFlatStringsJson() {
        JSONObject returnJson = new JSONObject();
        if (mMainConfig != null) {
            Iterator<String> keys = mMainConfig.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                try {
                    returnJson.put(key,mMainConfig.get(key).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnJson;
    }

    /**
     * Answers every pending request with null and empties both sets; used when neither a fetch nor
     * a stored copy gave a config.
     */
    private void notifyListenersNoRemote() {
        for (Pair<String, Analytics.RemoteValueRequestListener> element : mRemoteValuePendingListeners) {
            element.second.oValueFetchComplete(null);
        }

        for (Pair<Set<String>, Analytics.RemoteDictionaryRequestListener> element : mDictionaryValuePendingListeners ) {
            element.second.onDictionaryFetchComplete(null);
        }

        mRemoteValuePendingListeners.clear();
        mDictionaryValuePendingListeners.clear();
    }

    /**
     * Requires mMainConfig to be non-null for pending single-value requests. A key missing from
     * the config is logged and that listener is answered with null.
     */
    private void notifyListeners() {
        for (Pair<String, Analytics.RemoteValueRequestListener> element : mRemoteValuePendingListeners) {
            String key = element.first;
            try {
                // Non-string values come back as text, e.g. 3 as "3" and true as "true".
                element.second.oValueFetchComplete(mMainConfig.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
                element.second.oValueFetchComplete(null);
            }
        }

        for (Pair<Set<String>, Analytics.RemoteDictionaryRequestListener> element : mDictionaryValuePendingListeners ) {
            // Same rule as getRemoteDictionaryForKeys: a null or empty key set becomes all keys,
            // and an empty set stored from the caller is filled in place.
            Set<String> keys = element.first != null ? element.first : new HashSet<String>();
            if (keys.size() == 0 && mMainConfig != null) {
                Iterator<String> iter = mMainConfig.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    keys.add(key);
                }
            }
            JSONObject dictionary = getJsonForKeys(keys);
            element.second.onDictionaryFetchComplete(dictionary);
        }

        mRemoteValuePendingListeners.clear();
        mDictionaryValuePendingListeners.clear();
    }

    @Override
    public String getFirebaseCurrentConfig() {
        return mMainConfig == null ? null : mMainConfig.toString();
    }

    /**
     * One "key : value" line per key, used only for the debug log after a successful fetch.
     */
    private String firebaseConfigToString() {
        StringBuilder writer = new StringBuilder();
        Map<String, FirebaseRemoteConfigValue> allValues = mFirebaseRemoteConfig.getAll();
        for (String key : mFirebaseRemoteConfig.getAll().keySet()){
            writer.append(key);
            writer.append(" : ");
            FirebaseRemoteConfigValue value = allValues.get(key);
            writer.append(value.asString());
            writer.append('\n');
        }
        return writer.toString();
    }

    /**
     * Any value other than the four accepted words gives null, which the sticky step treats as no
     * sticky rule.
     */
    private Boolean getStickyValueFromRCAsBoolean(){
        String stickyValueFromRemote = mFirebaseRemoteConfig.getString(STICKY_CONFIG_REMOTE_CONFIG_KEY);// Accepts Yes/No as well as True/False.
        if(stickyValueFromRemote.equalsIgnoreCase("Yes") ||stickyValueFromRemote.equalsIgnoreCase("True")){
            return true;
        }else if(stickyValueFromRemote.equalsIgnoreCase("No")|| stickyValueFromRemote.equalsIgnoreCase("False")){
            return false;
        }

        return null;
    }

    /**
     * True when no key has a value of remote source, so a result made only of bundled defaults
     * counts as empty even though it has keys.
     */
    private boolean isEmptyOfRCValues(){
        for (String key : mFirebaseRemoteConfig.getAll().keySet()){
            if(mFirebaseRemoteConfig.getValue(key).getSource()==FirebaseRemoteConfig.VALUE_SOURCE_REMOTE){
                return false;
            }
        }
        return true;
    }

    /**
     * yes/true serves the stored sticky copy, saving the fresh remote config as that copy when
     * none exists. no/false serves the remote config and deletes the sticky copy. Any other value
     * serves the remote config and leaves the sticky copy as it is.
     */
    private void handleStickyValueLogic(){
        Boolean stickyValue = getStickyValueFromRCAsBoolean();
        if(stickyValue == null){
            mMainConfig =  getJsonFromRemoteConfig();
        }else if(stickyValue){
            JSONObject configFromCache = getConfigFromLocalCache(LOCALLY_CACHED_STICKY_CONFIG);
            if(configFromCache != null){
                mMainConfig = configFromCache;
            }else {
                JSONObject configFromRemote = getJsonFromRemoteConfig();
                saveConfigInLocalCache(LOCALLY_CACHED_STICKY_CONFIG,configFromRemote);
                mMainConfig = configFromRemote;
            }
        }else {
            mMainConfig =  getJsonFromRemoteConfig();
            deleteConfigFromLocalCache(LOCALLY_CACHED_STICKY_CONFIG);
        }
    }

    /**
     * Receives whatever the sticky step chose, which may be the sticky copy. Usable means
     * non-null, non-empty and holding at least one remote-source value in Firebase.
     */
    private void handleSeparateCacheForFirebaseRCHotfix(JSONObject remoteConfig){

        boolean isEmptyOfRCValues = isEmptyOfRCValues();
        if(remoteConfig != null && remoteConfig.length()>0 && !isEmptyOfRCValues) {
            try {
                // Compares against the hotfix copy read at construction, not the copy this method
                // may save below.
                JSONObject params = new JSONObject().put("isEqualToCache", TTPUtils.compareJsons(remoteConfig, mLocalCacheFallback));
                mListener.sendEvent("firebaseReceivedConfigDiff", params);
            } catch (Exception ignored) {
            }
        }else {
            mListener.sendEvent("firebaseReceivedConfigEmpty", new JSONObject());
        }

        mListener.sendEvent("firebaseReceivedConfigLocal",mLocalCacheFallback);
        mListener.sendEvent("firebaseReceivedConfigFirebase",remoteConfig);


        // A usable result is saved as the new hotfix copy and stays served. Otherwise a non-empty
        // stored copy replaces it, and without one the unusable result is served as is.
        if(remoteConfig != null && remoteConfig.length() > 0 && !isEmptyOfRCValues){
            saveConfigInLocalCache(LOCALLY_CACHED_HOTFIX_CONFIG, remoteConfig);
            mDidFallbackOnHotfixCache = false;
        }else{
            JSONObject configFromCache = getConfigFromLocalCache(LOCALLY_CACHED_HOTFIX_CONFIG);
            if(configFromCache != null && configFromCache.length() > 0) {
                mMainConfig = configFromCache;
                mDidFallbackOnHotfixCache = true;
            } else {
                mMainConfig = remoteConfig;
            }
        }
    }

    /**
     * Also runs after a failed fetch. The order matters, since the hotfix step inspects and may
     * replace the sticky step's choice before any listener sees it.
     */
    private void handleRemoteConfigFetchSuccess() {
        handleStickyValueLogic();
        JSONObject remoteConfig = mMainConfig;
        handleSeparateCacheForFirebaseRCHotfix(remoteConfig);
        notifyListeners();
    }

    private void handleNoRemoteConfigAvailable() {
        // When a config is already loaded the disk lookup is skipped and only pending requests are
        // answered.
        if (mHasMainConfigLoaded == false) {
            // return sticky config if it exists
            JSONObject stickyConfig = getConfigFromLocalCache(FirebaseRemoteConfigManager.LOCALLY_CACHED_STICKY_CONFIG);
            // A stored sticky copy takes precedence over the hotfix copy.
            if(stickyConfig != null){
                mMainConfig = stickyConfig;
                mHasMainConfigLoaded = true;
            }else{
                //call hotfix cache.
                JSONObject configFromCache = getConfigFromLocalCache(FirebaseRemoteConfigManager.LOCALLY_CACHED_HOTFIX_CONFIG);
                if(configFromCache != null){
                    mMainConfig = configFromCache;
                    mHasMainConfigLoaded = true;
                    mDidFallbackOnHotfixCache = true;
                }
            }
        }

        // configLoaded reports true here even though the config came from disk.
        if(mHasMainConfigLoaded){
            notifyListeners();
            mListener.configLoaded(true, mDidFallbackOnHotfixCache); // Notify internals. This is after notifying listeners (that we got some config).
        } else {
            notifyListenersNoRemote();
        }
    }


    /**
     * Keeps the text between the first "UserInfo" and the next, if any; e.g. "Fetch failed
     * UserInfo={x}" gives "={x}". When nothing follows the marker, split drops the empty tail and
     * the whole message is kept.
     */
    private String getTruncatedDebugError(String originalDebugError) {
        String truncatedDebugError = null;
        String[] errorArray =  originalDebugError.split("UserInfo");
        if (errorArray.length >=2){
            truncatedDebugError =  errorArray[1];
        }
        if (truncatedDebugError == null){
            truncatedDebugError = originalDebugError;
        }
        // Keep below 100 characters
        if (truncatedDebugError.length() >= 99) {
            truncatedDebugError = truncatedDebugError.substring(0,99);
        }
        return truncatedDebugError;
    }

    private JSONObject getParamsForFirebaseRemoteConfigError(Exception e) {
        JSONObject params = new JSONObject();
        try {
            // With no exception or no message the params stay empty.
            if (e != null && e.getLocalizedMessage() != null) {
                String truncatedDebugError = getTruncatedDebugError(e.getLocalizedMessage());
                params.put("fetchError", truncatedDebugError);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return params;
    }

    private void fetchRemoteData() {
        Log.d(TAG, "fetchRemoteData");
        // Reports the values Firebase holds before this fetch, defaults included.
        mListener.sendEvent("firebaseRemoteConfigRequest", getJsonFromRemoteConfig());
        final long beforeFirebaseCall = TTPUtils.nowInMillis();
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                synchronized(FirebaseRemoteConfigManager.this) {
                    // E.g. 1500 ms between call and callback gives 1.5 seconds.
                    double duration = (TTPUtils.nowInMillis() - beforeFirebaseCall) / 1000.0; // Duration in seconds.

                    if(mListener != null) {
                        mListener.remoteFetchFinished(duration, task.isSuccessful());
                    }
                    // Both flags are set before the config is built and the monitor is released,
                    // so timers that were waiting on the lock then see a loaded config and stay
                    // silent.
                    mRemoteFetchDone = true;
                    mHasMainConfigLoaded = true;

                    // The main config is built regardless of whether fetching succeeded, so it is always ready.
                    handleRemoteConfigFetchSuccess();

                    if (task.isSuccessful()) {
                        Log.d(TAG, "fetchRemoteData: Config fetched = " + firebaseConfigToString());
                        Log.d(TAG, "fetchRemoteData: Config loaded = " + mMainConfig.toString());
                    } else {
                        // A failed fetch raises the error event only when Firebase supplies an
                        // exception.
                        Exception e = task.getException();
                        if (e != null) {
                            JSONObject params = getParamsForFirebaseRemoteConfigError(e);
                            Log.d(TAG, "firebaseRemoteConfigError: error = " + params.toString());
                            mListener.sendEvent("firebaseRemoteConfigError", params);
                        }
                    }

                    if(mListener != null) {
                        // Passes the fetch result, so a failed fetch reports false even though a
                        // config from Firebase values or the hotfix copy was just built and
                        // served.
                        mListener.configLoaded(task.isSuccessful(), mDidFallbackOnHotfixCache); // Notify internals. This is after notifying listeners (that we got some config).
                    }
                }
            }
        });
    }

    private void deleteConfigFromLocalCache(final String key){
        mLocalStorage.delete(key);
    }

    private void saveConfigInLocalCache(final String key, JSONObject latestConfig){
        // Stores the config as JSON text under the given key.
        mLocalStorage.setString(key, latestConfig.toString());
    }

    /**
     * Missing and unparseable entries both give null, so callers cannot tell them apart.
     */
    private JSONObject getConfigFromLocalCache(final String key){
        JSONObject configOnDisk;
        String configString;
        try {
            configString = mLocalStorage.getString(key);
            if (configString == null) {
                return null;
            }
            configOnDisk = new JSONObject(configString);
        } catch(JSONException e) {
            configOnDisk = null; // Stored config could not be parsed.
        }
        return configOnDisk;
    }

    @Override
    public void addAnalyticsListener(Analytics.RemoteValueReadyListener listener) {

    }

    @Override
    public void setUserProperties(Map<String, String> userProperties) {

    }
}
