/*
 * Fetches a key-value remote configuration for the app from a server, caches it on disk and hands
 * it out as strings or as parsed maps. Lifecycle resume events and connectivity broadcasts drive
 * fetching: once consent has been received, a new session or app restart reads the advertising
 * info and starts loadConfiguration on a worker thread, which posts device, user and experiment
 * data to the server. A timer bounds the wait, and whichever comes first, the timer or the end of
 * the download, notifies the registered delegates, falling back to the cached file when no fresh
 * result applies. A result that arrives after the timeout is written to disk for later loads but
 * does not replace the configuration in memory.
 */
package com.privotec.publishingsdk.configurationfetcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.GlobalData;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.core.Language;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.AdvertisingIdClient;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.core.utils.PublishingSDKFileUtils;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.publishingsdk.services.ConfigurationFetcher;
import com.privotec.publishingsdk.services.ConfigurationFetcherDelegate;
import com.privotec.publishingsdk.services.ConsentInstructor;
import com.privotec.publishingsdk.services.ConsentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the lifecycle manager so that onPaused and onResume arrive here, and
 * serves lookups from mConfiguration, which starts as the cached file's content and is replaced
 * only by a download that finishes before the timeout.
 */
public class ConfigurationFetcherImpl extends AppLifeCycleDelegate implements ConfigurationFetcher, Language {

    private static final String TAG = ConfigurationFetcherImpl.class.getSimpleName();

    //==============================================================================================
    // constants
    private final static String CONFIG_KEY_BUCKET = "bucket";
    private final static String CONFIG_KEY_CONFIG_PATH = "configPath";
    private final static String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
    /**
     * Read as a float number of seconds and turned into milliseconds in loadConfiguration, for
     * example 2.5 becomes 2500.
     */
    private final static String CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD = "remoteConfigDownloadTimeOut";
    /**
     * Stored under the app cache directory in a "ttpsdk" subfolder; saveConfiguration writes it
     * and loadPreviousConfiguration reads it.
     */
    private final static String CONFIGURATION_FILE_NAME = "configuration.json";
    private static final String DEFAULT_SERVER_DOMAIN = "gateway.ttpsdk.info";
    private static final String CONFIG_GLOBAL = "global";
    private static final String CONFIG_LOG_LEVEL = "logLevel";
    private static final String CONFIG_PROFILE_ID = "profileId";
    private static final String CONFIG_PROFILE_NAME = "profileName";
    private static final String PACKAGE_VERSION = "4.20.99.1";

    //==============================================================================================
    // members
    private ConfigurationDelegate mDelegate;
    private PublishingSDKAppInfo mAppInfo;
    private String mLanguage;
    /**
     * Comma-joined list built by addConfigurationType and sent as the "type" field; empty until
     * the first type is added.
     */
    private String mConfigurationType;
    private String mOrientation;
    private String mGameEngine;
    private String mSdkVersion;
    private String mStore;
    /**
     * Set while a load runs so that the several threads that can call loadConfiguration start only
     * one download at a time.
     */
    private boolean mInProgress;
    /**
     * Current key to value map; values are text, and nested JSON objects are held as their JSON
     * text. Null when nothing is cached and no download has been applied.
     */
    private HashMap<String, String> mConfiguration;
    /**
     * True between onPaused and the next resume; the connectivity receiver skips its retry while
     * this is set.
     */
    private boolean mInBG;
    private PublishingSDKFileUtils mFileUtils;
    /**
     * Last known network state, taken in the constructor and updated by the receiver; it picks the
     * timeout length in loadConfiguration.
     */
    private boolean mConnectivity;
    private final Map<String,Object> mConfigurationFetcherConfig;
    /**
     * Resume state whose fetch is still owed; it is replayed when the network comes back and
     * cleared after a download attempt.
     */
    private AppLifeCycleResumeState mPendingUpdate;
    private final List<ConfigurationFetcherDelegate> mConfigurationFetcherDelegates;
    private AdvertisingIdClient.AdInfo mAdInfo;
    /**
     * Lets notifyOnConfigurationFetched tell the delegates only once per load, whether the timer
     * or the download reaches it first.
     */
    private boolean mNotifyDelegates;
    /**
     * Cache of maps parsed from mConfiguration values by getDictionary; cleared when a new server
     * configuration is saved.
     */
    private Map<String, Map<String, Object>> mDictionaries;
    /**
     * True only when the last loadServerConfiguration call reported success; when false,
     * notifyOnConfigurationFetched reloads the cached file.
     */
    private boolean mRemoteLoad;
    /**
     * Configuration bundled with the app, used by lookForPlacments when the remote configuration
     * lacks the dictionary it needs.
     */
    private JSONObject mLocalConfig;
    private Timer mTimer;
    /**
     * Set by the timeout task; once true, a late download is saved to disk but is not put into
     * mConfiguration.
     */
    private boolean mTimeoutElapsed;

    //==============================================================================================
    // c'tor
    public ConfigurationFetcherImpl(PublishingSDKAppInfo appInfo, AppLifeCycleMgr lifeCycleMgr,String language, String store, final Map<String,Object> configurationFetcherConfig, String sdkVersion,String gameEngine, String orientation, ConfigurationDelegate delegate,JSONObject localConfig) {
        mLocalConfig = localConfig;
        mInBG = false;
        mInProgress = false;
        mStore = store;
        mAppInfo = appInfo;
        mLanguage = language;
        mOrientation = orientation;
        mSdkVersion = sdkVersion;
        mGameEngine = gameEngine;
        mConnectivity = Utils.isNetworkAvailable(appInfo.getActivity());
        mConfigurationType = "";
        mConfigurationFetcherConfig = configurationFetcherConfig;
        mFileUtils = new PublishingSDKFileUtils();
        mConfigurationFetcherDelegates = new ArrayList<ConfigurationFetcherDelegate>();
        mDictionaries = new HashMap<>();
        mRemoteLoad = false;
        mDelegate = delegate;

        // The receiver is installed before the cache is read, so getString and getDictionary can
        // answer from the cached file as soon as the constructor returns.
        lifeCycleMgr.register(this);
        initConnectivityManager();
        mConfiguration = loadPreviousConfiguration();
        Log.d(TAG,"PSDK FULL VERSION 4.20.1.932.1");
    }

    private void initConnectivityManager() {
        BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A connectivity broadcast only updates mConnectivity unless a fetch is pending
                // and the app is in the foreground; in that case the owed resume is replayed off
                // the main thread.
                if(Utils.isNetworkAvailable(mAppInfo.getActivity())){
                    mConnectivity = true;

                    if(mPendingUpdate != null) {
                        // if going to background during connectivity changed, dont fetch!
                        if(!mInBG){
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Passes the Runnable as a non-null sender, so if the replayed
                                    // state does not lead to a fetch, the delegates get
                                    // onConnectivityChanged instead.
                                    onResume(mPendingUpdate,this);
                                    mPendingUpdate = null;
                                }
                            }).start();
                        }
                    }
                }else{
                    mConnectivity = false;
                }
            }
        };

        mAppInfo.getActivity().registerReceiver(networkStateReceiver ,  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void addConfigurationType(String configurationType){
        // Joins types with commas in call order, for example adding "a" and then "b" gives "a,b".
        // Duplicates are not filtered out.
        if(mConfigurationType.isEmpty()) {
            mConfigurationType = configurationType;
        }else{
            mConfigurationType = mConfigurationType + "," + configurationType;
        }
    }

    @Override
    public void addConfigurationFetcherDelegate(ConfigurationFetcherDelegate delegate){
        mConfigurationFetcherDelegates.add(delegate);
    }

    @Override
    public void setLanguage(String language){
        mLanguage = language;
    }

    @Override
    public String getString(String key)
    {
        // Returns null both when no configuration is loaded and when the key is absent.
        if (mConfiguration != null)
        {
            return mConfiguration.get(key);
        }

        return null;
    }

    @Override
    public Map<String,Object> getDictionary(String key)
    {
        if (mConfiguration == null)
        {
            return null;
        }

        // A parsed map is built once per key and reused until a new server configuration clears
        // the cache, so callers share the same map instance.
        Map<String,Object> dictionary = mDictionaries.get(key);
        if (dictionary != null)
        {
            return dictionary;
        }

        String dictionaryString = mConfiguration.get(key);
        if (dictionaryString == null)
        {
            return null;
        }

        try
        {
            // The stored value is the JSON text of a nested object; parsing it back yields its
            // top-level keys, whose values keep the org.json types (JSONArray, JSONObject, Integer
            // and so on).
            JSONObject clean = new JSONObject(dictionaryString);

            if(clean != null)
            {
                dictionary = new HashMap<>();

                Iterator<String> iter = clean.keys();
                while (iter.hasNext())
                {
                    String currKey = iter.next();
                    Object value = clean.get(currKey);
                    dictionary.put(currKey, value);
                }

                mDictionaries.put(key, dictionary);
                return dictionary;
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to parse dictionary, exception: " + e.getMessage());
        }

        return  null;
    }

    /**
     * Fills the caller's map with the server response and returns true when the response was
     * parsed, even when a late result with a changed experiment id is ignored without being saved.
     * It returns false when the request fails or the response cannot be parsed.
     */
    private boolean loadServerConfiguration(HashMap<String,String> configuration) {
        
        String serverDomain = DEFAULT_SERVER_DOMAIN;
        String bucket = null;
        String configPath = null;

        ConfigurationFetcherHelper helper = new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null);
        String id = mAppInfo.getAppId();
        
        if (mConfigurationFetcherConfig != null)
        {
            bucket = helper.getString(CONFIG_KEY_BUCKET);
            configPath = helper.getString(CONFIG_KEY_CONFIG_PATH);

            // An empty or absent serverDomain entry falls back to the default domain just below.
            serverDomain = helper.getString(CONFIG_KEY_SERVER_DOMAIN);

        }

        if (serverDomain == null || serverDomain.isEmpty())
        {
            serverDomain = DEFAULT_SERVER_DOMAIN;
        }

        String connection = getConnectionType();
        JSONObject postData = new JSONObject();
        HttpConnector httpObj = new HttpConnector();
        StringBuilder url = new StringBuilder();

        // URL shape is domain, then "/remote-config/v4/", then store and app id. No scheme is
        // added here; spaces are escaped below.
        url.append(serverDomain);
        url.append("/remote-config/v4/");
        url.append(mStore);
        url.append("/");
        url.append(id);

        try {
            postData.put("language", mLanguage);
            postData.put("type", mConfigurationType);
            postData.put("psdkVersion", PACKAGE_VERSION);
            postData.put("sdkVersion", mSdkVersion);
            postData.put("manufacturer", android.os.Build.MANUFACTURER);
            postData.put("deviceModel", android.os.Build.MODEL);
            postData.put("os", "Android");
            postData.put("osVersion", android.os.Build.VERSION.RELEASE);
            postData.put("orientation", mOrientation);
            postData.put("connectionType", connection);
            // Session number comes from the shared lifecycle manager, so the server can tell
            // sessions of the same install apart.
            postData.put("sessionNumber", ServiceManager.instance().getAppLifeCycleMgr().getSessionNumber());
            
            if (configPath != null && !configPath.isEmpty()) {
                postData.put(CONFIG_KEY_CONFIG_PATH, configPath);
            }
            if (bucket != null && !bucket.isEmpty()) {
                postData.put(CONFIG_KEY_BUCKET, bucket);
            }
            if (mGameEngine != null && !mGameEngine.isEmpty())
            {
                postData.put("gameEngine", mGameEngine);
            }

            GlobalData globalData = (GlobalData)ServiceManager.instance().getGlobalData();
            String experimentId = globalData.getExperiment().getId();
            String experimentGroup = globalData.getExperiment().getGroup();
            String userId = ServiceManager.instance().getUserData().getUserId();
            // Ad id rules: with no user id, the ad id is sent, or "anonymous" if none was read.
            // For user "anonymous" with ad tracking allowed, the ad id is sent unless it is itself
            // "anonymous", and no userId is sent. In every other case the userId is sent, with
            // idfa "cleared" when tracking is allowed or "anonymous" otherwise; for example, user
            // "anonymous" with tracking limited sends both fields as "anonymous".
            if(userId != null)
            {
                if(userId.equals("anonymous") && mAdInfo != null && !mAdInfo.isLimitAdTrackingEnabled())
                {
                    if(mAdInfo.getId().compareTo("anonymous") != 0) {
                        postData.put("idfa", mAdInfo.getId());
                    }
                }
                else
                {
                    postData.put("userId", userId);
                    if(mAdInfo != null && !mAdInfo.isLimitAdTrackingEnabled())
                    {
                        postData.put("idfa", "cleared");
                    }
                    else
                    {
                        postData.put("idfa", "anonymous");
                    }
                }
            }
            else
            {
                if(mAdInfo == null) {
                    postData.put("idfa", "anonymous");
                }
                else {
                    postData.put("idfa", mAdInfo.getId());
                }
            }

            if (experimentId != null)
            {
                postData.put("experimentId", experimentId);
            }
            if (experimentGroup != null)
            {
                postData.put("experimentGroup", experimentGroup);
            }
            int userAge = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAge();
            // An age of -1 or lower means no age is known, so the field is left out.
            if (userAge > -1)
            {
                postData.put("age", userAge);
            }


            try {
                String appVersion = mAppInfo.getActivity().getPackageManager().getPackageInfo(mAppInfo.getActivity().getPackageName(), 0).versionName;
                if(appVersion!=null){
                    postData.put("appVersion", appVersion);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG,"could not parse app version, it will not be send through configuration fetcher. Exception - " + e.getMessage());
            }

            GlobalData.AudienceMode audienceMode = ((GlobalData)ServiceManager.instance().getGlobalData()).getAudience().getAudienceMode();
            // Both mixed-audience variants are reported to the server as MIXED_UNKNOWN.
            if (audienceMode == GlobalData.AudienceMode.MIXED_CHILDREN ||
                    audienceMode == GlobalData.AudienceMode.MIXED_NON_CHILDREN)
            {
                audienceMode = GlobalData.AudienceMode.MIXED_UNKNOWN;
            }
            postData.put("audienceMode", audienceMode);

            // Escapes spaces that store or app id may contain, for example "my store" becomes
            // "my%20store".
            replaceAll(url, " ", "%20");
            // The URL is logged only when the global settings say HTTPS is not in use.
            if (!((GlobalData)ServiceManager.instance().getGlobalData()).doesWorkWithHttps()) {
                Log.d(TAG, "loadServerConfiguration url: " + url.toString());
            }
            String res = httpObj.postData(url.toString(), postData.toString(), null, true);
            if(res == null)
            {
                Log.e(TAG, "loadServerConfiguration failed to download configuration from server, url: %s" + url.toString());
                return false;
            }

            // On a parse failure, keys already copied into configuration stay there, but false
            // makes the caller ignore them.
            if (!jsonToDictionary(res, configuration)){
                return false;
            }

            // Once the timeout has fired, delegates have already seen the previous experiment. A
            // late result that names a different experiment id is reported to analytics and then
            // dropped without saving, so the next session keeps the old file.
            if(mTimeoutElapsed)
            {
                //we need to parse ExperimentId from res
                try {
                    ConfigurationFetcherHelper configurationFetcherHelper = new ConfigurationFetcherHelper(new JSONObject(res),null);
                    ConfigurationFetcherHelper expHelper = configurationFetcherHelper.getHelper("experiment");
                    if (expHelper != null) {
                        String curexperimentId = expHelper.getString("id");
                        if((experimentId == null) && (curexperimentId != null) || (experimentId != null) && (curexperimentId != null) && !experimentId.equals(curexperimentId)){
                            //experiment Id changes
                            ServiceManager.instance().getAnalytics().logEvent(2L,"remote configuration ignored", null, false, true);
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Parsed maps from the old configuration become stale once the new one is saved.
        mDictionaries.clear();
        saveConfiguration(configuration);
        return true;
    }

    /**
     * Returns one of "none", "wifi", "mobile" or "unknown"; used both in the request and in
     * analytics.
     */
    private String getConnectionType() {

        String connection;

        if(!Utils.isNetworkAvailable(mAppInfo.getActivity())){
            connection = "none";
        }else {
            if (Utils.isConnectedWifi(mAppInfo.getActivity())) {
                connection = "wifi";
            } else if (Utils.isConnectedMobile(mAppInfo.getActivity())) {
                connection = "mobile";
            } else {
                connection = "unknown";
            }
        }

        return connection;
    }

    private static void replaceAll(StringBuilder builder, String from, String to)
    {
        int index = builder.indexOf(from);
        while (index != -1)
        {
            builder.replace(index, index + from.length(), to);
            // Skipping past the inserted text keeps the search from matching inside it, so the
            // loop ends even when the replacement contains the searched text.
            index += to.length(); // Move to the end of the replacement
            index = builder.indexOf(from, index);
        }
    }

    /**
     * Writes the map as JSON 5000 ms later on its own Timer thread, deleting any old file first so
     * a failed write leaves no older content behind.
     */
    private void saveConfiguration(final HashMap<String,String> newConfiguration) {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask()
        {
            public void run()
            {
                String path = mAppInfo.getCacheDir() + "/ttpsdk";

                mFileUtils.makeDir(path); // create dir if does not exist


                String archivePath = path + "/" + CONFIGURATION_FILE_NAME;
                mFileUtils.removeFile(archivePath);

                String config = dictionaryToJson(newConfiguration);
                boolean res = mFileUtils.saveStringToFile(archivePath, config);
                if (!res) {
                    Log.e(TAG, "saveConfiguration failed to save configuration to file");
                }
                // The write is this timer's only task, so its thread ends here.
                timer.cancel();
            }
        };

        timer.schedule(timerTask, 5000);
    }

    /**
     * Every value is stored as a JSON string, so a nested object saved as text comes back as the
     * same text from jsonToDictionary.
     */
    private String dictionaryToJson(Map<String, String> dictionary) {

        JSONObject cleanJson = new JSONObject();

        for (Map.Entry<String,String> entry : dictionary.entrySet())
        {
            try
            {
                cleanJson.put(entry.getKey(), entry.getValue());
            }
            catch (JSONException e)
            {
                Log.e(TAG, "dictionaryToJson to convert configuration to json, exception: " + e.getMessage());
            }
        }

        return cleanJson.toString();
    }

    /**
     * Copies each top-level key into outPref as text; getString turns numbers, booleans and nested
     * objects into their string form. It returns false if the text is not a JSON object or a value
     * cannot be read.
     */
    private boolean jsonToDictionary(String jsonString, Map<String, String> outPref) {

        JSONObject cleanJson = createJsonObject(jsonString);

        if(cleanJson == null)
        {
            return false;
        }

        Iterator<String> iter = cleanJson.keys();
        try {
            while (iter!= null &&  iter.hasNext()) {
                String key = iter.next();
                try {
                    String value = cleanJson.getString(key);
                    outPref.put(key, value);
                } catch (JSONException e) {
                    Log.e(TAG, "jsonToDictionary to parse json configuration to json, exception: " + e.getMessage());
                    return false;
                }
            }
        }catch (NoSuchElementException e){
            e.printStackTrace();
            return false;
        }

        return  true;
    }

    private JSONObject createJsonObject(String jsonString) {
        JSONObject cleanJson = null;
        try {
             cleanJson = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
        }

        return cleanJson;
    }

    /**
     * Returns the cached configuration or null. A missing file also records the current version as
     * the last-run version, and a file left by a run older than the version boundary is deleted
     * instead of being read.
     */
    private HashMap<String,String> loadPreviousConfiguration() {

        String archivePath = mAppInfo.getCacheDir() + "/ttpsdk/" + CONFIGURATION_FILE_NAME;
        boolean isFileExist = mFileUtils.isFileExist(archivePath);

        if(!isFileExist){
            Log.d(TAG, "loadPreviousConfiguration previous config file not exist " + archivePath);
            LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
            // Recording the version here keeps checkIfUpdateTo41000 from treating the next run as
            // an upgrade and deleting the file that run will write.
            localStorage.setString("PSDKVersionOfLastRun", PACKAGE_VERSION);
            return null;
        }

        boolean updateTo41000 = checkIfUpdateTo41000();
        if(updateTo41000){
            mFileUtils.removeFile(archivePath);
            Log.d(TAG, "deleting old remote configuration file " + archivePath);
            return null;
        }else{
            Log.d(TAG, "not an update to 4.10.0.0");
        }

        String config = mFileUtils.getStringFromFile(archivePath);
        if (config == null || config.isEmpty()) {
            Log.e(TAG, "loadPreviousConfiguration failed to read previous configuration file " + archivePath);
            return null;
        }

        HashMap<String, String> preferences = new HashMap<String, String>();
        boolean res = jsonToDictionary(config, preferences);

        if (!res) {
            Log.e(TAG, "loadPreviousConfiguration failed to parse previous configuration file %@" + archivePath);
            return null;
        }

        return preferences;
    }

    private void sendAnalytics(long time) {
        // Elapsed whole seconds are passed to Utils.roundTo together with the bucket list 1, 2, 3,
        // 4, 5, 10, 15 before being reported.
        String timeToReport = Utils.roundTo((int)time, new int[]{1, 2, 3, 4, 5, 10, 15});
        String connection = getConnectionType();

        try {

            JSONObject analyticsData = new JSONObject();
            analyticsData.put("Time", timeToReport);
            analyticsData.put("Connection", connection);
            analyticsData.put("OS", android.os.Build.VERSION.RELEASE);
            analyticsData.put("Device model", android.os.Build.MODEL);

            if(ServiceManager.instance() != null && ServiceManager.instance().getAnalytics() != null){
                ServiceManager.instance().getAnalytics().logEvent(3L,"ConfigurationFetcher time to report", analyticsData, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPaused(){
        mInBG = true;
    }

    /**
     * Starts a fetch for a new session or an app restart, and also for a plain resume while a
     * new-session or restart fetch is still owed. Any other resume only tells the delegates that
     * connectivity changed, and only when a sender is given.
     */
    private void onResumeInternal(AppLifeCycleResumeState resumeState, final Object sender)
    {
        mInBG = false;
        Log.d(TAG, "onResumeInternal resumeState: " + resumeState);

        // Resuming while offline with a fetch already owed keeps the owed state as it is instead
        // of replacing it with a plain resume.
        if(resumeState == AppLifeCycleResumeState.ALCRS_RESUME && getConnectionType().equals("none")){
            // if we already have pending update - don't invalidate
            if(mPendingUpdate != null){
                return;
            }
        }

        if(resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION
                || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP
                || (resumeState == AppLifeCycleResumeState.ALCRS_RESUME && (mPendingUpdate != null && (mPendingUpdate == AppLifeCycleResumeState.ALCRS_NEW_SESSION
                || mPendingUpdate == AppLifeCycleResumeState.ALCRS_RESTART_APP)))) {
            // Only the first owed state is kept, so a later plain resume cannot overwrite a
            // pending new session.
            if (mPendingUpdate == null) {
                mPendingUpdate = resumeState;
            }

            try {
                // The ad info may come back at once, or later through the callback; each path
                // starts its own load thread, and mInProgress keeps them from running two
                // downloads at once.
                mAdInfo = AdvertisingIdClient.getAdvertisingIdInfo(mAppInfo.getActivity(), new AdvertisingIdClient.AdvertisingIdUpdateDelegate() {
                    @Override
                    public void updateAdvertisingId(@NonNull AdvertisingIdClient.AdInfo info) {
                        mAdInfo = info;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadConfiguration();
                            }
                        }).start();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            
            if (mAdInfo != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadConfiguration();
                    }
                }).start();
            }
        }else{
            // A null sender comes from the consent path, which always passes ALCRS_RESTART_APP and
            // so never reaches this branch.
            if (sender != null){
                for (ConfigurationFetcherDelegate delegate: mConfigurationFetcherDelegates) {
                    delegate.onConnectivityChanged();
                }
            }
        }

    }

    @Override
    public void onResume(AppLifeCycleResumeState resumeState, final Object sender) {
        //checks if consent was received
        if(((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).recievedConsent()){
            onResumeInternal(resumeState,sender);
        } else{
            //registers to consent status
            ((ConsentInstructor)ServiceManager.instance().getConsentInstructor()).registerToConsentStatus(new ConsentManager.ConsentListener(){
                @Override
                public void onReceivedValidConsentStatus() {
                    onResumeInternal(AppLifeCycleResumeState.ALCRS_RESTART_APP,null);
                }
            });
        }

    }

    /**
     * Runs on a worker thread. Only one load proceeds at a time: the unsynchronized check lets
     * extra threads return early, and the check inside the lock covers threads that raced past it.
     */
    private void loadConfiguration()
    {
        if (mInProgress) {
            return;
        }

        synchronized (this)
        {
            if(mInProgress) {
                return;
            }

            mInProgress = true;
            // Re-arms the single delegate notification for this load.
            mNotifyDelegates = true;
            HashMap<String, String> configuration = new HashMap<String,String>();

            mRemoteLoad = false;

            String connection = getConnectionType();
            try {
                JSONObject analyticsData = new JSONObject();
                analyticsData.put("Online Connection Status", connection);

                // Reports the weekday and hour in US English, for example "Monday : 14".
                DateTimeFormatter dtfOut = DateTimeFormat.forPattern("EEEE : HH").withLocale(Locale.US);
                String localTimeStamp = (new DateTime()).toString(dtfOut);

                analyticsData.put("Local Time", localTimeStamp);

                if(ServiceManager.instance().getAnalytics() != null){
                    ServiceManager.instance().getAnalytics().logEvent(3L,"PSDK On Session Start", analyticsData, false, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            long limitTime = 4000;
            if(mConfigurationFetcherConfig != null) {
                float configurationTimeoutFetcher = (new ConfigurationFetcherHelper(mConfigurationFetcherConfig, null)).getFloat(CONFIG_KEY_TIMEOUT_FOR_WAITING_TO_DOWNLOAD, 4);
                // Config seconds to milliseconds, with 4 seconds as the fallback, for example 4
                // becomes 4000.
                limitTime = (long) (configurationTimeoutFetcher * 1000.f);
            }

            mTimeoutElapsed = false;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mTimeoutElapsed = true;
                    notifyOnConfigurationFetched();
                }
            },mConnectivity ? limitTime: 100);

            if (mConnectivity) {
                // download configuration

                long startTime = (new DateTime()).getMillis() / 1000;
                // Start and end times are whole seconds, so a download from 1000.9 s to 1002.1 s
                // is reported as 1002 - 1000 = 2.
                mRemoteLoad = loadServerConfiguration(configuration);
                long endTime = (new DateTime()).getMillis() / 1000;

                sendAnalytics(endTime - startTime);
                // A download attempt, successful or not, settles the owed fetch.
                mPendingUpdate = null;


                if (mRemoteLoad)
                {
                    // When the timer has already notified delegates with the cached configuration,
                    // the late result is not swapped into memory; it was still saved to disk for
                    // the next load.
                    if(!mTimeoutElapsed) {
                        mConfiguration = configuration;
                    }
                    // After a timeout this call finds the notification already used, so delegates
                    // are not told twice.
                    notifyOnConfigurationFetched();
                    sendProfileIDAnalytics();
                    updateLogLevel();
                    mInProgress = false;
                    return;
                }
            }

            // Reached when offline or when the download failed; mRemoteLoad is false, so delegates
            // are served the cached file.
            notifyOnConfigurationFetched();
            sendProfileIDAnalytics();
            mInProgress = false;
        }
    }

    @Override
    public String[] getVunglePlacments(){
        // Merges the placement arrays found for the interstitial providers and for the rewarded
        // providers into one string array.
        JSONArray arrayTP = lookForPlacments("interstitial", "interstitialsProviders", "admob");
        JSONArray arrayRV = lookForPlacments("rewardedAds", "rvProviders", "admob-rv");
        return Utils.mergeJSONArrayToStringArray(arrayTP, arrayRV);
    }

    /**
     * Looks up dicName in the remote configuration, or in the local config when the remote one
     * lacks it. It returns the placement array from the attributes of the first entry in the
     * providerName array whose "provider" matches adProvider ignoring case, or null if none
     * matches.
     */
    private JSONArray lookForPlacments(String dicName, String providerName, String adProvider){
        Map<String,Object> adDic = getDictionary(dicName);
        if(adDic == null){
            try {
                // trying looking in local config
                Object localObj = mLocalConfig.get(dicName);
                if( localObj != null && localObj instanceof JSONObject){
                    adDic = Utils.jsonKeyValueToMap((JSONObject) localObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "failed to parse local config, exception: " + e.getMessage());
            }
        }
        if(adDic != null){
            Object obj = adDic.get(providerName);
            if( obj != null && obj instanceof JSONArray){
                JSONArray arr = (JSONArray) obj;
                for(int i=0; i < arr.length(); i++){
                    try {
                        Object providerEntry = arr.get(i);
                        if(providerEntry != null && providerEntry instanceof JSONObject){
                            JSONObject jsonObject = (JSONObject)providerEntry;
                            // An entry with no "provider" throws here; the catch below skips it
                            // and the loop goes on to the next entry.
                            String type = jsonObject.getString("provider");
                            if(type != null && type.equalsIgnoreCase(adProvider)){
                                Object attrObj = jsonObject.get("attributes");
                                if(attrObj != null && attrObj instanceof JSONObject){
                                    Object vungleObj = ((JSONObject) attrObj).get("vungle");
                                    if(vungleObj != null && vungleObj instanceof JSONArray){
                                        return (JSONArray) vungleObj;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return null;
    }

    /**
     * Called both from the timeout timer and from the loading thread. The lock and the
     * mNotifyDelegates flag make sure only the first caller per load notifies the delegates and
     * cancels the timer.
     */
    private void notifyOnConfigurationFetched(){
        if(!mRemoteLoad) {
            mConfiguration = loadPreviousConfiguration();
        }
        synchronized (mConfigurationFetcherDelegates){
            if(mNotifyDelegates) {
                mNotifyDelegates = false;
                for (ConfigurationFetcherDelegate delegate : mConfigurationFetcherDelegates) {
                    Log.d(TAG, "calling delegate " + delegate.getClass().toString());
                    // Reports success when a download succeeded or a cached configuration exists.
                    delegate.onConfigurationFetched(mRemoteLoad || mConfiguration != null);
                }

                if (mDelegate != null)
                {
                    mDelegate.onConfigurationLoaded();
                }

                if(mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
    }

    private void sendProfileIDAnalytics(){
        JSONObject analyticsData = new JSONObject();
        String profileId = "NA";
        String profileName = "NA";

        if(ServiceManager.instance() != null && ServiceManager.instance().getGlobalData() != null) {
            profileId = ((GlobalData)ServiceManager.instance().getGlobalData()).getProfileId();
            profileName = ((GlobalData)ServiceManager.instance().getGlobalData()).getProfileName();
        }

        try {
            // Missing profile values are sent as "NA".
            analyticsData.put(CONFIG_PROFILE_ID, (profileId == null)? "NA" : profileId);
            analyticsData.put(CONFIG_PROFILE_NAME, (profileName == null)? "NA" : profileName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if(ServiceManager.instance().getAnalytics() != null){
            ServiceManager.instance().getAnalytics().logEvent(3L,"Profile Data", analyticsData, false, true);
        }
    }

    /**
     * Applies "logLevel" from the "global" dictionary only when it parsed as an Integer, for
     * example 3. Any other case, such as a missing entry, 3.0 or "3", sets level 0.
     */
    private void updateLogLevel(){
        int logLevel = -1;
        Map<String, Object> globalDic = getDictionary(CONFIG_GLOBAL);
        if (globalDic != null) {
            Object logLevelValue = globalDic.get(CONFIG_LOG_LEVEL);
            if (logLevelValue != null && logLevelValue instanceof Integer) {
                logLevel = (int) logLevelValue;
            }
        }

        if(logLevel != -1) {
            ServiceManager.instance().setLogLevel(logLevel);
        } else {
            ServiceManager.instance().setLogLevel(0);
        }
    }

    private boolean checkIfUpdateTo41000(){
        LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
        String lastPSDKVersion = localStorage.getString("PSDKVersionOfLastRun");
        boolean updateToVersion = false;

        if(lastPSDKVersion == null || !higherThanOrEqual(lastPSDKVersion, "4.10.0.0")){
            // here the last version < 4.10.0.0 or was never stored
            if(higherThanOrEqual(PACKAGE_VERSION, "4.10.0.0")){
                updateToVersion = true;
            }
        }

        localStorage.setString("PSDKVersionOfLastRun", PACKAGE_VERSION);
        return updateToVersion;
    }

    private boolean higherThanOrEqual(String version1, String version2) {
        if (version1.equals(version2))
            return true;
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        int len = v1Parts.length;
        for (int i=0; i<len; i++)
        {
            String ve1 = v1Parts[i];
            String ve2 = null;
            if (i < v2Parts.length)
                ve2 = v2Parts[i];

            // Once version2 has no more parts, the loop stops and the method returns false.
            if (ve2 == null)
                break;

            int v1 = Integer.valueOf(ve1);
            int v2 = Integer.valueOf(ve2);

            if (v1 > v2)
                return true;
            else if (v1 < v2)
                return false;
        }

        return false;
    }
}
