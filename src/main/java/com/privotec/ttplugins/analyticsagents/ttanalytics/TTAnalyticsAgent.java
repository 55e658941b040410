/*
 * Collects analytics events as JSON records and sends them through a Kinesis recorder. While the
 * recorder, the TT ID or setup is not ready, events fall back to the shared event storage. The
 * constructor registers for app resume and stop callbacks. A new session gets a fresh session id,
 * records a session-start event and fetches an encoded key from a remote server; agentConfigure
 * decodes that key into region, stream and session credentials, and setupKinesis then builds the
 * recorder. Events are wrapped in a common envelope by agentModifyParams and queued by
 * saveKinesisLog on one worker thread. A repeating timer submits stored records, and a one-shot
 * timer started on stop forces a flush.
 */
package com.privotec.ttplugins.analyticsagents.ttanalytics;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.privotec.ttplugins.analytics.EventStorage;
import com.privotec.ttplugins.analytics.TTPAnalyticsAgent;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the work runs on mExecutionPool, and each state flag below is read by saveKinesisLog and
 * determineStorageMode to decide between sending to the recorder and keeping events in storage.
 */
public class TTAnalyticsAgent extends TTPAnalyticsAgent
{	

	public static final String TAG = TTAnalyticsAgent.class.getSimpleName();
	public static final String TT_ANALYTICS_APP_VERSION = "appVersion";
	public static final String TT_ANALYTICS_BUNDLE_ID = "bundleID";
	public static final String TT_ANALYTICS_DEVICE_LANG = "deviceLang";
	public static final String TT_ANALYTICS_CONNECTION_TYPE = "internetConnectionState";
	public static final String TT_ANALYTICS_DEVICE_MODEL = "deviceModel";
	public static final String TT_ANALYTICS_PLATFORM_VERSION = "gameVersion";
	public static final String TT_ANALYTICS_PSDK_LANG = "psdkLang";
	public static final String TT_ANALYTICS_DEVICE_TIME_ZONE = "deviceTimeZone";
	public static final String TT_ANALYTICS_EVENT_NAME= "eventName";
	public static final String TT_ANALYTICS_OS_VERSION = "osVersion";				
	public static final String TT_ANALYTICS_PARAMS = "params";
    public static final String TT_ANALYTICS_TIME = "time";
	public static final String TT_ANALYTICS_TYPE = "type";
    public static final String TT_ANALYTICS_TYPE_SS = "sessionStart";
    public static final String TT_ANALYTICS_TYPE_LOGEVENT = "logEvent";
    public static final String TT_ANALYTICS_LOG_EVENT_IN_BACKROUND = "inBackground";
	public static final String TT_ANALYTICS_TTID = "ttID";
	public static final String ANALYTICS_TT_INTERVAL = "interval";
	/**
	 * Used when the config has no interval entry or gives 0.
	 */
	public static final int INTERVAL_FALLBACK_SEC = 60;
	public static final String TT_ANALYTICS_SESSION_ID = "sessionId";
	public static final String TT_ANALYTICS_USER_ID = "userId";
	public static final String TT_ANALYTICS_GEO_CODE = "geoCode";
	public static final String TT_ANALYTICS_STORE = "store";
	public static final String TT_ANALYTICS_SESSION_INDEX = "sessionIndex";
	public static final String TT_ANALYTICS_UNIQUE_INDEX = "uniqueIndex";

   /**
    * Joda-Time pattern with millisecond precision and a numeric zone offset such as +0000,
    * formatted with the US locale.
    */
   public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	/**
	 * Field positions in the semicolon-separated text decoded from mKey; agentConfigure requires
	 * exactly ENCODED_DATA_NUM_OF_PARAMS fields and reads the first five.
	 */
	protected static final int ENCODED_DATA_INDEX_REGION	= 0;
	protected static final int ENCODED_DATA_INDEX_STREAM		= 1;
	protected static final int ENCODED_DATA_INDEX_KEY		= 2;
	protected static final int ENCODED_DATA_INDEX_SECRET		= 3;
	protected static final int ENCODED_DATA_INDEX_TOKEN		= 4;
	protected static final int ENCODED_DATA_NUM_OF_PARAMS		= 6;

	protected static final String CONFIG_KEY_SERVER_DOMAIN		        = "serverDomain";
	public static final String DEFAULT_TTID_SERVER_URL		   = "https://config-service.example/";
	protected static final String SERVER_TT_ANALYTICS_PATH			   = "analytics-remote";

	public static final String SERVER_RESPONSE_TT_ANALYTICS_OBJECT		= "ttAnalytics";
	protected static final String SERVER_RESPONSE_TTANALYTICS_KEY		= "key";

    public static final String TT_ANALYTICS_LOG_EVENT_COUNTER           = "logEventCounter";
	public static final String TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsLogEventCounter";
	public static final String TT_ANALYTICS_SENT_EVENT_COUNTER    = "sentEventCounter";
	public static final String TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY = "ttAnalyticsSentEventCounter";
	/**
	 * Session number whose session-start event was last recorded; -1 lets the first call to
	 * startNewSession always pass its duplicate check.
	 */
	protected long mSessionStartSentNum;
	protected boolean mEnabled;
	protected String mSessionId;
	protected boolean mUserIdFetchDone;
	protected boolean mOnResumeCalled;
	/**
	 * Single-thread executor, so every task handed to runOnThread runs one at a time in submission
	 * order, and recorder setup, saves and submissions never run in parallel with each other.
	 */
	protected ExecutorService mExecutionPool;
	
	protected TTKinesisRecorder mTTKinesisRecorder;
	protected Timer 			mTimer;

	/**
	 * These five fields are filled by agentConfigure from the decoded key and read by setupKinesis
	 * to build the credentials and recorder.
	 */
	protected String mEncodedKey;
	protected String mSecret;
	protected String mToken;
	protected String mPreviousKey;
	protected Regions mRegion;
	protected String mStream;

	protected String mClientId;
	protected String mGamePlatformVersion;
	protected int mInterval;
	protected String mStore;
	protected String mPsdkLanguage;
	protected String mGeoCode;

	/**
	 * Both counters are written back to local storage after every increment, so numbering
	 * continues across launches.
	 */
	protected int mLogEventCounter;
	protected int mSentEventCounter;

	protected TTPHttpConnectorFactory mHttpConnectorFactory;
	/**
	 * While true, saveKinesisLog refuses events unless a forced flush is active, and
	 * determineStorageMode keeps store mode on; it starts true and is set true again on stop.
	 */
	protected boolean mWaitForKinesisSetup;
    /**
     * One-shot timer started by onStop and cancelled on the next resume.
     */
    protected Timer mBackgroundTimer;

	/**
	 * Leaves every field at its default and registers no lifecycle listener.
	 */
	protected TTAnalyticsAgent()
	{
	     
	}

	public TTAnalyticsAgent(TTPServiceManager.ServiceMap serviceMap, EventStorage eventStorage, JSONObject configJsonObject, JSONObject settingsJsonObject) {
		super(serviceMap, eventStorage, configJsonObject, settingsJsonObject);
		mClientId 		    = TTPUtils.getTTClientId(mLocalStorage);
		mSessionStartSentNum            = -1;
		mUserIdFetchDone 	            = false;
		mOnResumeCalled                 = false;
		mExecutionPool 		            = Executors.newSingleThreadExecutor();
        mGamePlatformVersion    	    = mConfig.optString("gamePlatformVersion");
        // optInt falls back to 60 only when the key is missing or unparsable; an explicit 0 is
        // caught on the next check, so a config interval of 0 becomes 60 seconds.
        if(mConfig != null)
            mInterval = mConfig.optInt(ANALYTICS_TT_INTERVAL, INTERVAL_FALLBACK_SEC);
        if(mInterval == 0) {
            mInterval =  INTERVAL_FALLBACK_SEC;
        }
        mStore = settingsJsonObject.optString("store", "google");
        mPsdkLanguage = mConfig.optString("psdkLang");

		mWaitForKinesisSetup = true;
		// Counters are persisted as long and narrowed to int here.
		mLogEventCounter      	    = (int)mLocalStorage.getLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, 0);
		mSentEventCounter      	    = (int)mLocalStorage.getLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, 0);
		mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
		TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
		// Forwards lifecycle callbacks to the private handlers below, so resume and stop handling
		// start as soon as the agent is built.
		appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
			@Override
			public void onResume(TTPSessionMgr.SessionState sessionState) {
				TTAnalyticsAgent.this.onResume(sessionState);
			}

			@Override
			public void onStop() {
				TTAnalyticsAgent.this.onStop();
			}
		});
	}

	/**
	 * Handles every resume; new sessions also get a new id, a session-start event and a key
	 * request, which runs on the worker thread after the session-start save.
	 */
	private void onResume(TTPSessionMgr.SessionState sessionState) {

		// Cancelling first stops a forced flush scheduled by the last onStop from firing while the
		// app is in the foreground again.
		cancelBackgroundTimer();
		if(TTPSessionMgr.isNewSession(sessionState)){
			mSessionId = generateSessionId();
			startNewSession();
			runOnThread(new Runnable() {
				@Override
				public void run() {
					requestKeyFromServer();
				}
			});
		} else
			mWaitForKinesisSetup = false;
			// Keeps a session id available when a resume is not a new session but none was
			// generated yet in this process.
			if(mSessionId == null || mSessionId.isEmpty())
				mSessionId = generateSessionId();
			// From here on, envelopes carry the real session id and index instead of JSON null.
			mOnResumeCalled = true;
			determineStorageMode();
			runOnThread(new Runnable() {
				@Override
				public void run() {
					// Checked on the worker thread so repeated resumes do not stack repeating
					// timers.
					if(mTimer == null)
						scheduleKinesis();
				}
			});
	}

	/**
	 * Does nothing while disabled. The repeating timer is cancelled at once; then, on the worker,
	 * an onStop event is logged, pending records are submitted, new events are diverted to
	 * storage, and the background flush timer is started.
	 */
	private void onStop() {
		if(mEnabled) {
			cancelTimer();
			runOnThread(new Runnable() {
				@Override
				public void run() {
					logEvent("onStop", null, false, true);
					submitKinesisRecords();
					mWaitForKinesisSetup = true;
					determineStorageMode();
					scheduleBackgroundTimer();
				}
			});
		}

	}

	/**
	 * Runs on the worker thread from onResume. The URL is domain, path, store and app id joined by
	 * '/', e.g. domain "d", store "google", app id "a" gives "d/analytics-remote/google/a".
	 */
	protected void requestKeyFromServer(){
		String encodedKey;

		String serverDomain = mConfig.optString(CONFIG_KEY_SERVER_DOMAIN, DEFAULT_TTID_SERVER_URL);
		String serverUrl = serverDomain + '/' + SERVER_TT_ANALYTICS_PATH + '/' + mStore + '/' + mAppInfo.getAppId();

		String response = mHttpConnectorFactory.createHttpConnector().startDownload(serverUrl);

		if(response == null) {
			Log.d(TAG, "no server response for tt key");
			encodedKey = null;
		} else
			encodedKey = getEncodedKey(response);

		// A null key keeps the current configuration; otherwise the old key is kept in
		// mPreviousKey so agentConfigure can tell whether anything changed.
		if (encodedKey != null) {
			mPreviousKey = mKey;
			mKey = encodedKey;
			agentConfigure();
		}
	}

	/**
	 * Expects a JSON object holding a ttAnalytics object with a string key; invalid JSON or a
	 * missing object or key yields null.
	 */
	private String getEncodedKey(String responseContent){
		String encodedKey;
		try {
			JSONObject responseJson = new JSONObject(responseContent);
			JSONObject ttAnalyticsResponse = responseJson.getJSONObject(SERVER_RESPONSE_TT_ANALYTICS_OBJECT);
			encodedKey = ttAnalyticsResponse.getString(SERVER_RESPONSE_TTANALYTICS_KEY);
		} catch (JSONException e) {
			Log.d(TAG,"Could not parse ttanalytics key from server");
			encodedKey = null;
		}
		return encodedKey;
	}

	@Override
	protected void agentValidateParams(String aEventName, JSONObject aParams){
	}

	@Override
	protected boolean agentConfigure()  {
		Log.d(TAG,"agentConfigure: mKey=" + (mKey == null ? "null" : "<redacted>") + " mPreviousKey=" + (mPreviousKey == null ? "null" : "<redacted>") + " mTTKinesisRecorder=" + (mTTKinesisRecorder == null ? "null":"ready"));
		if (mKey == null)
			return true;

		if (mKey.isEmpty()){
			mEnabled = false;
			mEventStorage.clean(getName());
			return true;
		}

		// Example: a resume that fetches the same key as before, with the recorder already built,
		// skips decoding and only clears the wait flag, recomputes storage mode and restarts the
		// timer.
		if(mPreviousKey != null &&	mPreviousKey.equals(mKey) && mTTKinesisRecorder != null) {
			mWaitForKinesisSetup = false;
			mEnabled = true;
			determineStorageMode();
			resetTimer();
			return true;
		}
		// the first character of the key is skipped before decoding
		byte[] encodedData = Base64.decode(mKey.getBytes(), 1, mKey.length() - 1, Base64.DEFAULT);
		try {
			String encodedDataString = new String(encodedData, "UTF-8");
			String[] splittedParams = encodedDataString.split(";");
			// String.split drops trailing empty strings, so a decoded text whose trailing fields
			// are empty yields fewer than six parts and is rejected here.
			if (splittedParams.length == ENCODED_DATA_NUM_OF_PARAMS){
				// Falls back to US_WEST_1 when the region text matches no region.
				mRegion = getValidRegion(splittedParams[ENCODED_DATA_INDEX_REGION]);				
				mStream = splittedParams[ENCODED_DATA_INDEX_STREAM];
				mEncodedKey = splittedParams[ENCODED_DATA_INDEX_KEY];
				mSecret = splittedParams[ENCODED_DATA_INDEX_SECRET];
				mToken = splittedParams[ENCODED_DATA_INDEX_TOKEN];
			} else {
				Log.e(TAG, "encoded key is corrupt. Will not initiate with new data.");
				return true;
			}			
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "failed to decode endcodedData and will not init TT Analytics. Exception - " + e.toString());
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "failed to parse aws region. will not init TT analytics service.");
		}
		
		mEnabled = true;
		setupKinesis();
		return true;
	}


    /**
     * Timer.cancel stops future runs; clearing the field lets scheduleKinesis create a new timer.
     */
    protected void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

	/**
	 * Restarts the submission period from now.
	 */
	protected void resetTimer(){
		cancelTimer();
		scheduleKinesis();
	}
	
	/**
	 * Inits the Kinesis recorder on the worker thread.
	 */
	public void setupKinesis(){
		Log.d(TAG,"setupKinesis:");
		runOnThread(new Runnable() {
			@Override
			public void run() {
					// Storage directory under the app cache dir; a failed mkdirs is only logged
					// and recorder creation is still attempted.
					String fileDir = mAppInfo.getCacheDir() + "/ttpsdk/kinesis/"; 
					File dir = new File(fileDir);
					if (!dir.exists()){
						if (!dir.mkdirs())
							Log.e(TAG, "Failed to create kinesis directory. TTAnalytics will not be active for this session.");
					}
					
					BasicSessionCredentials basicSessionCredentials =
						    new BasicSessionCredentials(mEncodedKey,
						    						    mSecret,
						    						    mToken);

					StaticCredentialsProvider credentialsProvider = new StaticCredentialsProvider(basicSessionCredentials);
					
					try {
						mTTKinesisRecorder = new TTKinesisRecorder(credentialsProvider,
                                                                    mRegion,
                                                                    mStream,
																	mAppInfo);
						// Clearing the wait flag and recomputing storage mode happen only when
						// construction succeeds; on failure events keep going to storage.
						mWaitForKinesisSetup = false;
						determineStorageMode();
					} catch (Exception e) {
						Log.e(TAG, "failed to create kinesis recorder (service will not be active). Exception - " + e.getMessage());
						// The failure is also reported as an analytics event through logException.
						logException("setup kinesis failed", e);
					}

			}
		});

	}
	
	/**
	 * Schedules a timer of mInterval seconds, to send records to the kinesis server.
	 */
	public void scheduleKinesis(){
		
		// Guard against a second repeating timer; cancelTimer must run first to reschedule.
		if (mTimer == null){
			mTimer = new Timer();
			TimerTask timerTask = new TimerTask() {				
				@Override		
				public void run() {
					// TimerTask runs on the Timer's own thread, so the submission is handed to the
					// worker to stay ordered with queued saves.
					runOnThread(new Runnable() {
						@Override
						public void run() {
							submitKinesisRecords();
						}
					});
					
				}
			};
			try {		
				// First run after one interval, then every interval; the default 60 seconds gives
				// 60000 ms for both delay and period.
				mTimer.schedule(timerTask, mInterval * 1000, mInterval * 1000);
			} catch (Exception e) {
				Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
				logException("schedule timer", e);
			}
		}
	}
	
	/**
	 * All background work goes through this single-thread pool.
	 */
	protected void runOnThread(Runnable aRunnable){
		mExecutionPool.submit(aRunnable);
	}
	
	/**
	 * Random UUID text; also used for each record's uniqueIndex in saveKinesisLog.
	 */
	public String generateSessionId(){
		return UUID.randomUUID().toString();
	}

	/**
	 * Null when no mAnalytics service is set; callers treat null as the TT ID not being ready.
	 */
	private String getTTID(){
		if(mAnalytics != null)
			return mAnalytics.getTTID();

		return null;
	}
	
	@Override
	protected JSONObject agentModifyParams(final String aEventName,
			final JSONObject aParams, boolean isAddExtras) {

		if (aParams!= null && aParams.has(TT_ANALYTICS_USER_ID))
			return aParams;
				
		try {			
			JSONObject jsonObjectToSend = new JSONObject();
			jsonObjectToSend.put(TT_ANALYTICS_USER_ID, "NA");
			if(getTTID() != null)
				jsonObjectToSend.put(TT_ANALYTICS_TTID, getTTID());
			// Before the first resume, session fields are JSON null; saveKinesisLog fills them
			// later because isNull is true for JSONObject.NULL.
			if(mOnResumeCalled) {
				jsonObjectToSend.put(TT_ANALYTICS_SESSION_ID, mSessionId);
				jsonObjectToSend.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
			} else {
				jsonObjectToSend.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
				jsonObjectToSend.put(TT_ANALYTICS_SESSION_INDEX,  JSONObject.NULL);
			}

            DateTimeFormatter df = DateTimeFormat.forPattern(TIMESTAMP_FORMAT).withLocale(Locale.US);
            String timestamp = new DateTime().toString(df);

			jsonObjectToSend.put(TT_ANALYTICS_EVENT_NAME, aEventName);

            jsonObjectToSend.put(TT_ANALYTICS_TIME, timestamp);
			if (aParams != null)
				jsonObjectToSend.put(TT_ANALYTICS_PARAMS, aParams);
			jsonObjectToSend.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_LOGEVENT);
			jsonObjectToSend.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
			jsonObjectToSend.put(TT_ANALYTICS_STORE, mStore);
			jsonObjectToSend.put(TT_ANALYTICS_LOG_EVENT_IN_BACKROUND, mEventStorage.isInBackground());
			// Game and session times in seconds, narrowed to int.
			jsonObjectToSend.put("timeSinceInstall", (int)mGameTimeManager.getTotalGameTimeInSecs());
			jsonObjectToSend.put("timeInSession", (int)mGameTimeManager.getTotalSessionTimeInSecs());
			jsonObjectToSend.put(TT_ANALYTICS_GEO_CODE, getCurrentGeoCode());
			String psdkVersion = "NA";
			if(mAnalytics != null)
				psdkVersion = mAnalytics.getPsdkVersion();
			if(psdkVersion == null)
				psdkVersion = "NA";
			jsonObjectToSend.put("psdkVersion", psdkVersion);
			jsonObjectToSend.put("ttPluginsVersion", TTPServiceManager.getTTPVersion());

			// Shared with sessionStartEvent, which can run on the worker thread; post-increment
			// gives the event the old value and stores the new one, e.g. counter 5 puts 5 in the
			// event and saves 6.
			synchronized (this) {
				jsonObjectToSend.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
				mLocalStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
			}
			return jsonObjectToSend;
		} catch (JSONException e) {
			Log.e(getName(), "internal error when modifying params. exception - " + e.getMessage());
			logException("agentModifyParams", e);
		}
		
		return null;
	}

	@Override
	protected boolean agentLogEvent(String aEventName, JSONObject aParams) {
		if (mEnabled) {
            return saveKinesisLog(aParams);
        } else {
            return true;
        }
	}

	@Override
	protected void  flushIsDone(){
        runOnThread(new Runnable() {
            @Override
            public void run() {
                submitKinesisRecords();
                mForceFlush = false;
            }
        });
	}
	
	/**
	 * Returns "NA" for a null or empty geo code.
	 */
	private String getCurrentGeoCode(){
		if (TextUtils.isEmpty(mGeoCode))
			return "NA";
		 return mGeoCode;		
	}
	
	
	/**
	 * Records at most one session-start event per session number from the lifecycle manager.
	 */
	public void startNewSession(){
		if (mSessionStartSentNum == mAppLifeCycleMgr.getSessionNumber())
			return;
	
		mSessionStartSentNum = mAppLifeCycleMgr.getSessionNumber();
		try {
            sessionStartEvent();
		} catch (JSONException e) {
			Log.e(TAG, "Failed to create session start event json. Will not send this event. Exception - " + e.toString());
			logException("startNewSession", e);
		}
	}

    /**
     * Builds a fuller record than agentModifyParams, with app, device, locale and connection
     * details, numbered by the same log-event counter.
     */
    private void sessionStartEvent() throws JSONException {
        DateTimeFormatter df = DateTimeFormat.forPattern(TIMESTAMP_FORMAT).withLocale(Locale.US);
        String timestamp = new DateTime().toString(df);
        JSONObject sessionStartJson = new JSONObject();
        sessionStartJson.put(TT_ANALYTICS_USER_ID, "NA");
        if(getTTID() != null)
            sessionStartJson.put(TT_ANALYTICS_TTID, getTTID());
        String appVersion = mAppInfo.getAppVer();
        if(appVersion == null || appVersion.isEmpty())
            appVersion = "NA";

        if(mOnResumeCalled) {
            sessionStartJson.put(TT_ANALYTICS_SESSION_ID, mSessionId);
            sessionStartJson.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
        } else {
            sessionStartJson.put(TT_ANALYTICS_SESSION_ID, JSONObject.NULL);
            sessionStartJson.put(TT_ANALYTICS_SESSION_INDEX, JSONObject.NULL);
        }
        sessionStartJson.put(TT_ANALYTICS_TYPE, TT_ANALYTICS_TYPE_SS);
        sessionStartJson.put(TT_ANALYTICS_BUNDLE_ID, mAppInfo.getAppId());
        sessionStartJson.put(TT_ANALYTICS_APP_VERSION, appVersion);
        sessionStartJson.put(TT_ANALYTICS_CONNECTION_TYPE, getConnectionType());
        sessionStartJson.put(TT_ANALYTICS_DEVICE_LANG, getLocaleLanguage());
        sessionStartJson.put(TT_ANALYTICS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
        sessionStartJson.put(TT_ANALYTICS_PLATFORM_VERSION, mGamePlatformVersion);
        sessionStartJson.put("psdkVersion", mAnalytics.getPsdkVersion());
        sessionStartJson.put("ttPluginsVersion", TTPServiceManager.getTTPVersion());
        sessionStartJson.put(TT_ANALYTICS_PSDK_LANG, mPsdkLanguage);
        sessionStartJson.put(TT_ANALYTICS_STORE, mStore);
        TimeZone tz = TimeZone.getDefault();
        // Short standard-time zone name from the default time zone, ignoring daylight saving.
        sessionStartJson.put(TT_ANALYTICS_DEVICE_TIME_ZONE, tz.getDisplayName(false, TimeZone.SHORT));
        sessionStartJson.put(TT_ANALYTICS_DEVICE_MODEL, Build.MODEL);
        sessionStartJson.put(TT_ANALYTICS_GEO_CODE, getCurrentGeoCode());
        sessionStartJson.put(TT_ANALYTICS_TIME, timestamp);
        sessionStartJson.put(TT_ANALYTICS_EVENT_NAME, TT_ANALYTICS_TYPE_SS);
        sessionStartJson.put("timeInSession", (int) mGameTimeManager.getTotalSessionTimeInSecs());
        sessionStartJson.put("timeSinceInstall", (int) mGameTimeManager.getTotalGameTimeInSecs());
        sessionStartJson.put(TT_ANALYTICS_LOG_EVENT_IN_BACKROUND, mEventStorage.isInBackground());
        synchronized (this) {
            sessionStartJson.put(TT_ANALYTICS_LOG_EVENT_COUNTER, mLogEventCounter++);
            mLocalStorage.setLong(TT_ANALYTICS_LOG_EVENT_COUNTER_PERSISTENCY_KEY, mLogEventCounter);
        }

        // When the recorder is not ready, the event goes to the shared event storage under the
        // sessionStart name.
        if (!saveKinesisLog(sessionStartJson)) {
            Log.v(TAG, "storing event - " + TT_ANALYTICS_TYPE_SS +" with Params : " + sessionStartJson.toString());
            mEventStorage.storeEvent(getName(), TT_ANALYTICS_TYPE_SS, sessionStartJson);
        }
    }
	
	/**
	 * Checks are made in order: no network gives "none", then "wifi", then "mobile", and any other
	 * connected state gives "unknown".
	 */
	public String getConnectionType(){
		String type = "none";		
			
		if (!TTPUtils.isNetworkAvailable(mAppInfo.getActivity())){
			type = "none";			
		} else {
			if (TTPUtils.isConnectedWifi(mAppInfo.getActivity())){
				type = "wifi";
			} else if (TTPUtils.isConnectedMobile(mAppInfo.getActivity())){
				type = "mobile";
			} else {
				type = "unknown";
			}
		}
		
		return type;
	}
	
	/**
	 * Tries the region's service name first, such as "us-east-1", then the enum constant name,
	 * such as "US_EAST_1". The first failure is reported even when the second form succeeds, and
	 * US_WEST_1 is returned when both fail.
	 */
	public Regions getValidRegion(String region){
		Regions result = Regions.US_WEST_1;
		try {
			result = Regions.fromName(region);
		} catch (Exception e1) {
			try {
				result = Regions.valueOf(region);
				logException("getValidRegion - " + region, e1);
			} catch(Exception e2) {
				logException("getValidRegion - " + region, e2);
			}
		} 
		return result;
	}
	
	/**
	 * Returns true for null input and once an event is queued, even if the later save fails;
	 * returns false when the recorder is missing, or when the TT ID is missing or setup is pending
	 * and no forced flush is active, so the caller can store the event instead.
	 */
	public boolean saveKinesisLog(final JSONObject jsonObject) {
		Log.d(TAG,"saveKinesisLog: jsonObject="+jsonObject + " ttId=" + getTTID() + " mForceFlush=" + mForceFlush + " mWaitForKinesisSetup=" + mWaitForKinesisSetup);
		/* Validate parameter */
		if (jsonObject == null) {
			Log.e(TAG, "internal error: event was not created correctly.");
			return true;
		}
		
		/* check we are in the correct state to store the event in kinesis */
		if (mTTKinesisRecorder == null || (!mForceFlush && (getTTID() == null || mWaitForKinesisSetup)))
			return false;

		runOnThread(new Runnable() {			
			@Override
			public void run() {
				try {
					// isNull is true for a missing key and for JSON null, so placeholders from the
					// envelope are filled here with current values.
					if(jsonObject.isNull(TT_ANALYTICS_GEO_CODE))
						jsonObject.put(TT_ANALYTICS_GEO_CODE, getCurrentGeoCode());
					if(jsonObject.isNull(TT_ANALYTICS_TTID))
						jsonObject.put(TT_ANALYTICS_TTID, getTTID());
					if(jsonObject.isNull(TT_ANALYTICS_SESSION_ID)) {
						try {
							jsonObject.put(TT_ANALYTICS_SESSION_ID, mSessionId);
						} catch (JSONException e) {
							Log.e(TAG, "failed to add sessionid to event. Exception - " + e.getMessage());
							logException("saveKinesisLog", e);
						}
					}

					if(jsonObject.isNull(TT_ANALYTICS_SESSION_INDEX)) {
						try {
							jsonObject.put(TT_ANALYTICS_SESSION_INDEX, String.valueOf(mAppLifeCycleMgr.getSessionNumber()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Each record gets its own random id, assigned once and kept when the event is
					// resubmitted.
					if(jsonObject.isNull(TT_ANALYTICS_UNIQUE_INDEX))
						jsonObject.put(TT_ANALYTICS_UNIQUE_INDEX, generateSessionId());

					// Assigned only once per record and incremented on the worker thread, so a
					// resubmitted event keeps its original number.
					if(jsonObject.isNull(TT_ANALYTICS_SENT_EVENT_COUNTER)) {
						jsonObject.put(TT_ANALYTICS_SENT_EVENT_COUNTER, mSentEventCounter++);
						mLocalStorage.setLong(TT_ANALYTICS_SENT_EVENT_COUNTER_PERSISTENCY_KEY, mSentEventCounter);
					}
					// Overwritten on every save, so records saved after forgetUser carry the new
					// client id.
					jsonObject.put("ttClientId",mClientId);
					Log.v(getName(), "sent event - " + jsonObject.toString());
					mTTKinesisRecorder.saveRecord(jsonObject);
				} catch (Exception e) {
					Log.e(TAG, "failed to save records to kinesis. Exception - " + e.getMessage());
					logException("saveKinesisLog", e);
				}

			}
		});
				
		return true;
	}

	
	/**
	 * Does nothing until the recorder exists; submission errors are logged and reported as events
	 * rather than thrown.
	 */
	public void submitKinesisRecords(){
		Log.d(TAG, "submitKinesisRecords:");
		if (mTTKinesisRecorder != null) {
			Log.v(TAG, "Submitting all stored TT Analytics Events - will now move to processing through kinesis server.");
			try {				
				mTTKinesisRecorder.submitAllRecords();
			} catch (AmazonServiceException e) {
				Log.e(TAG, "AmazonServiceException::submitKinesisRecords failed to submit records to kinesis. Exception - " + e.getMessage());
				logException("submitKinesisRecords Amazon kinesis Error", e);
			} catch (Exception e) {
				Log.e(TAG, "Exception::submitKinesisRecords failed to submit records to kinesis. Exception - " + e.getMessage());
				logException("submitKinesisRecords Amazon kinesis Error", e);
			}
		}	
	}
	
	/**
	 * Resubmits events that were submitted to kinesis interface but were rejected by server.
	 * @param eventsToReSubmitSet - a set of events that were previously submitted to kinesis (but rejected by server)
	 */
	protected void reSubmitKinesisRecords(final Set<JSONObject> eventsToReSubmitSet) {

		/* do action on seperated thread */
		Log.v(TAG, "DEBUG reSubmitKinesisLog num of events - " + eventsToReSubmitSet.size());
		// Copied before handing off to the worker, so later changes to the caller's set do not
		// affect the resubmission.
		final Set<JSONObject> eventsCopy = new HashSet<JSONObject>(eventsToReSubmitSet);
		runOnThread(new Runnable() {
			@Override
			public void run() {
				/* resubmit each event individualy */
				for (JSONObject event : eventsCopy) {
					{
						// Each event goes back through saveKinesisLog, which keeps fields already
						// set and fills only missing ones.
						saveKinesisLog(event);
					}
				}
			}
		});
	}
		
	/**
	 * Events are kept in storage while the recorder is missing, the TT ID is missing or setup is
	 * pending; otherwise store mode is ended through endStoredMode.
	 */
	protected void determineStorageMode(){
		Log.d(TAG,"determineStorageMode:"
							+"ttId="+getTTID()+" "
							+"mWaitForKinesisSetup="+mWaitForKinesisSetup+" "
							+"mTTKinesisRecorder="+(mTTKinesisRecorder == null ? "null" : "ready") );
		if (mTTKinesisRecorder == null || getTTID() == null || mWaitForKinesisSetup){
			mStoreEventsMode = true;
		}
		else {
			endStoredMode();
		}
		Log.v(TAG,"DEBUG storage mode determined - mStoreEventsMode = "+ isStoredEventsMode());
	}
	
	/**
	 * Language code of the default locale, such as "en".
	 */
	protected String getLocaleLanguage(){
		return Locale.getDefault().getLanguage();
	}

	@Override
	public void onReceivedGeo(String geoCode) {
		Log.d(TAG, "onReceivedGeo: " + geoCode);
		mGeoCode = geoCode;
		
	}

	@Override
	public String getCustomerUserId() {
		return null;
	}

	@Override
	public void onConsentUpdate() {

	}

	@Override
	public String getName() {
		return TAG;
	}

	/**
	 * Reports an exception as an analytics event named "Exception::" plus the message; exceptions
	 * without a message are not reported.
	 */
	protected void logException(String message, Exception  e){
		if(e != null && e.getMessage() != null) {
			JSONObject error = new JSONObject();
			try {
				error.put("error", e.getMessage());
				logEvent("Exception::"+message,error,false,true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void forgetUser(){
		mClientId = TTPUtils.getTTClientId(mLocalStorage);
		Log.v(TAG, "forgetUser - new client id is " + mClientId);
	}

	@Override
	public void onReceivedTTID(String ttID){
		if(ttID == null)
			return;
		if(ttID.isEmpty())
			return;
		determineStorageMode();
	}

	/**
	 * One-shot timer firing 45000 ms after stop; it sets mForceFlush so saveKinesisLog accepts
	 * events despite the wait flag, then asks the event storage to flush through this agent.
	 */
	private void scheduleBackgroundTimer(){
		mBackgroundTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				mForceFlush = true;
				mEventStorage.flush(TTAnalyticsAgent.this);
			}
		};
		try {
			mBackgroundTimer.schedule(timerTask, 45000);
		} catch (Exception e) {
			Log.e(TAG, "failed to schedule timer for record submission. Exception - " + e.getMessage());
			logException("schedule timer", e);
		}
	}

	/**
	 * Cancels a pending background flush and clears the field.
	 */
	private void cancelBackgroundTimer(){
		if(mBackgroundTimer != null) {
			mBackgroundTimer.cancel();
			mBackgroundTimer = null;
		}
	}
}
