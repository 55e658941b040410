/*
 * Reads a JSON configuration string and builds one shared ServiceManager from it, then creates the
 * optional splash and cross device persistency services by reflection. unityStart runs setup on
 * the UI thread and blocks the caller until it finishes; setup parses the "global",
 * "configurationFetcher", "splash", "crossDevicePersistency" and "experiment" sections into
 * parameter holders, then wire turns those holders into live objects. The static delegates are set
 * separately and are read when the services are built or when sync messages are sent, so the order
 * of setter calls and setup matters.
 */
package com.privotec.publishingsdk.core;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.publishingsdk.services.ConfigurationDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.CrossDevicePersistency;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.CrossDevicePersistencyDelegate;
import com.privotec.publishingsdk.services.ExternalConfigurationService;
import com.privotec.publishingsdk.services.InternalService;
import com.privotec.publishingsdk.services.Splash;
import com.privotec.publishingsdk.services.SplashDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.UnitySyncDelegate;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceManager {
	public static final String PSDK_VERSION_KEY = "psdk_version";
	public static final String PSDK_VERSION_VALUE = "8.1.0.70";

	private static final String PSDK_SERVICE_PARAM_GLOBAL = "global";
	private static final String PSDK_SERVICE_PARAM_EXPERIMENT = "experiment";
	private static final String PSDK_SERVICE_PARAM_SPLASH = "splash";
	private static final String PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY = "crossDevicePersistency";
	private static final String PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER = "configurationFetcher";
	private static final String PSDK_SERVICE_PARAM_EXT_CONFIGURATION = "externalConfiguration";

	private class RuntimeConfigParams {
		protected Map<String, Object> config;
	}
	
	private class GameLevelDataParams extends RuntimeConfigParams {
	}
	
	/**
	 * Filled by setupSplash and read by createSplash; the holder stays null whenever the splash
	 * section is absent, not included or fails to parse, and that null is what makes wire skip the
	 * splash.
	 */
	private class SplashParams {
		boolean isUnityGameEngine;
		JSONObject splashJsonConfig;
	}

	private class CrossDevicePersistencyParams {
		Map<String, Object> config;
	}

	/**
	 * Its presence is the condition that setupCrossDevicePersistency checks before accepting a
	 * cross device persistency section.
	 */
	private class ConfigurationFetcherParams {
		Map<String, Object> config;
		JSONObject localConfig;
		Map<String, Object> extConfig;
	}

	protected class GlobalParams {
		private final Activity activity;
		private final String store;
		private String language;
		private final String orientation;
		private final String sdkVersion;
		private final String gameEngine;
		public final TTPAppInfo appInfo;
		private final String googlePlayLicenceKey;

		/**
		 * String settings fall back to the empty string when missing, so gameEngine and sdkVersion
		 * are never null when setupSplash reads them.
		 */
		public GlobalParams(Activity activity, JSONObject json) {
			this.activity = activity;

			this.store = json.optString("store", "");;
			this.language = json.optString("language", "");;
			this.orientation = json.optString("orientation", "");;
			this.sdkVersion = json.optString("sdkVersion", "");;
			this.gameEngine = json.optString("gameEngine", "");;

			this.appInfo = new TTPAppInfo(activity);
			// Because optString returns the empty default for a missing key, this field is
			// non-null and the licence key entry is added to extConfig even when the JSON has
			// none.
			googlePlayLicenceKey = json.optString("googlePlayLicenceKey", "");;
		}
	}

	/**
	 * Static delegates outlive any single instance; whatever is set when wire runs is what the
	 * reflected constructors receive.
	 */
	private static DexClassLoader mSplashDexClassLoader;
	private static UnitySyncDelegate mUnitySyncDelegate;
	private static SplashDelegate mSplashDelegate;
	private static ConfigurationDelegate mConfigurationDelegate;
	private static CrossDevicePersistencyDelegate mCrossDevicePersistencyDelegate;
	/**
	 * Each of these holders is null until its setup method accepts the matching JSON section, and
	 * wire only builds the services whose holder is non-null.
	 */
	private ConfigurationFetcherParams mConfigurationFetcherParams;
	private SplashParams mSplashParams;
	private CrossDevicePersistencyParams mCrossDevicePersistencyParams;
	protected static ServiceManager mServiceManager;
	/**
	 * Set at the start of wire, so a second call to wire returns true without building anything
	 * again.
	 */
	private boolean mWired = false;
	private Splash mSplash;
	private CrossDevicePersistency mCrossDevicePersistency;
	private final GlobalParams mGlobalParams;
	private static final String TAG = ServiceManager.class.getSimpleName();
	private final static Boolean MULTI_DEX_SUPPORT = false;
	/**
	 * Static but replaced on each construction; setup reads it right after createServiceManager to
	 * record the first-install flag.
	 */
	private static TTPLocalStorage mLocalStorage;
	private JSONObject mExperimentJson;
	private ExternalConfigurationService mExtConfiguration;
	private JSONObject mGlobalJson;
	private DelegateSyncMgr mDelegateSyncMgr;

	protected ServiceManager(Activity activity, JSONObject jsonObject) {
		mGlobalParams = new GlobalParams(activity, jsonObject);
		mLocalStorage = new TTPLocalStorage(activity);
	}

	/**
	 * Only the first call creates the instance; later calls keep the existing one and its
	 * GlobalParams, so a new configuration's global values are not applied.
	 */
	private static void setup(Activity activity, JSONObject jsonObject) {
		if (mServiceManager == null) {
			mServiceManager = new ServiceManager(activity, jsonObject);
		}
	}

	public static ServiceManager instance() {
		if (mServiceManager == null)
			Log.e(TAG,
					"critical error - service manager instance is null. Most likely result in unhandled NullPointerException.");
		return mServiceManager;
	}

	private void onDestroy() {
		mServiceManager = null;
	}
	
	/**
	 * Must run after setupConfigurationFetcher, because a cross device persistency section without
	 * fetcher parameters throws a RuntimeException that the JSONException handler in setup does
	 * not catch.
	 */
	private void setupCrossDevicePersistency(JSONObject jsonObject) {
		if (jsonObject.has(PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY) == false){
			Log.d(TAG, "do not setup Cross device persistency, psdk do not contain the key " + PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY);
			return;
		}

		//fail fast on invalid configuration. cross device persistency depends on the configuration fetcher
		if (mConfigurationFetcherParams == null) {
			throw new RuntimeException("Invalid configuration, ConfigurationFetcher is disabled and Cross Device Persistency is depended on it");
		}
		
		try {
			// getJSONObject throws JSONException if the value is not an object; that is logged
			// here and the service stays disabled.
			JSONObject cdpJsonObject = jsonObject.getJSONObject(PSDK_SERVICE_PARAM_CROSS_DEVICE_PERSISTENCY);
			if (isServiceIncluded(cdpJsonObject) == false){
				Log.d(TAG, "Cross Device Persistency is disabled");
				return;
			}

			// The map is built only once, so a later call with a different section does not
			// replace the first configuration.
			if (mCrossDevicePersistencyParams == null) {
				mCrossDevicePersistencyParams = new CrossDevicePersistencyParams();
				mCrossDevicePersistencyParams.config = JsonObjectToMap(cdpJsonObject);
			}
			
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse Cross Device Persistency config - " + e.toString());
		}
	}
	
	private void setupSplash(JSONObject jsonObject) {
		if (jsonObject.has(PSDK_SERVICE_PARAM_SPLASH) == false){
			return;
		}
		
		try {
			if (mSplashParams == null) {
				mSplashParams = new SplashParams();
			}

			// The holder is created first so the parsed section can be checked through it; on any
			// rejection below it is reset to null so wire will not create a splash.
			mSplashParams.splashJsonConfig = jsonObject.getJSONObject(PSDK_SERVICE_PARAM_SPLASH);
			if (mSplashParams.splashJsonConfig == null || isServiceIncluded(mSplashParams.splashJsonConfig) == false) {
				Log.d(TAG, "Splash is disabled");
				mSplashParams = null;
				return;
			}

			mSplashParams.isUnityGameEngine = mGlobalParams.gameEngine.equals("unity");
			// Writes into the section object that is part of the caller's parsed configuration, so
			// the version is also visible through that shared JSON.
			mSplashParams.splashJsonConfig.put("gamePlatformVersion", mGlobalParams.sdkVersion);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse splash params - " + e.toString());
			mSplashParams = null;
		}
	}
		
	/**
	 * The setters store into statics; the splash and persistency delegates must be set before
	 * setup reaches wire to be passed to the new services.
	 */
	public static void setUnitySyncDelegate(UnitySyncDelegate unitySyncDelegate){
		mUnitySyncDelegate = unitySyncDelegate;
	}
	public static void setConfigurationDelegate(ConfigurationDelegate configurationDelegate){
		mConfigurationDelegate = configurationDelegate;
	}
	public static void setSplashDelegate(SplashDelegate splashDelegate){
		mSplashDelegate = splashDelegate;
	}
	public static void setCrossDevicePersistencyDelegate(CrossDevicePersistencyDelegate crossDevicePersistencyDelegate) {
		mCrossDevicePersistencyDelegate = crossDevicePersistencyDelegate;
	}

	private void setupConfigurationFetcher(JSONObject jsonObject) {
		if (jsonObject.has(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER) == false) {
			return;
		}

		try {
			JSONObject configurationFetcherJsonObject = jsonObject.getJSONObject(PSDK_SERVICE_PARAM_CONFIGURATION_FETCHER);

			if (mConfigurationFetcherParams == null) {
				// The config map is built once, but localConfig and extConfig below are reassigned
				// on each call.
				mConfigurationFetcherParams = new ConfigurationFetcherParams();
				mConfigurationFetcherParams.config = JsonObjectToMap(configurationFetcherJsonObject);
			}

			// Stores the whole root configuration, not only the fetcher section.
			mConfigurationFetcherParams.localConfig = jsonObject;

			// external configuration
			JSONObject externalConfigurationJsonObject = jsonObject.optJSONObject(PSDK_SERVICE_PARAM_EXT_CONFIGURATION);
			if (externalConfigurationJsonObject != null) {
				mConfigurationFetcherParams.extConfig = JsonObjectToMap(externalConfigurationJsonObject);
				if (mGlobalParams.googlePlayLicenceKey != null) {
					mConfigurationFetcherParams.extConfig.put("googlePlayLicenceKey", mGlobalParams.googlePlayLicenceKey);
				}
			} else {
				Log.v(TAG, "No External configuration section in configuration");
			}
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse configuration fetcher config - " + e.toString());
		}
	}

	/**
	 * Recursively copies each key; nested JSONObjects become nested maps, while every other value,
	 * including JSONArray and JSONObject.NULL, is stored as is. For example {"a":{"b":1},"c":[1]}
	 * becomes a map with a={b=1} and c holding the original JSONArray.
	 */
	public Map<String, Object> JsonObjectToMap(JSONObject jsonObject) throws JSONException {
		Map<String, Object> retMap = new HashMap<String, Object>();
		Iterator<String> iterator = jsonObject.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object object = jsonObject.get(key);

			if (object instanceof JSONObject) {
				retMap.put(key, JsonObjectToMap((JSONObject) object));
			} else {
				retMap.put(key, object);
			}
		}
		return retMap;
	}

	public void setLanguage(String language) {
	}

	public String getLanguage() {
		return mGlobalParams.language;
	}

	public void setLogLevel(final int logLevel) {
	}

	/**
	 * Returns null for a null activity, a failed setup or an interrupted wait; otherwise returns
	 * the shared instance that setup built on the UI thread.
	 */
	public static ServiceManager unityStart(final String config, final Activity activity) {
		if (activity == null) {
			Log.e(TAG, "unityStart:: null activity !!");
			return null;
		}

		// A one-slot list serves as a writable result box, since the anonymous Runnable can only
		// capture final variables.
		final ArrayList<ServiceManager> buf = new ArrayList<ServiceManager>();
		buf.add(null);

		final Runnable setupTask = new Runnable() {
			@Override
			public void run() {
				// Call Java setup function
				synchronized (this) {
					buf.set(0, ServiceManager.setup(config, activity));
					this.notify();
				}
			}
		};

		// run setup on the UI thread and block until it is done
		synchronized (setupTask) {
			activity.runOnUiThread(setupTask);

			try {
				setupTask.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				buf.set(0, null);
			}
		}

		Log.d(TAG, "unityStart return with " + String.valueOf(buf.get(0)));
		return buf.get(0);
	}

	/**
	 * Order matters: the instance and local storage must exist before the first-install flag is
	 * read, the fetcher must be parsed before cross device persistency, and wire only runs once
	 * every section parsed without a JSONException.
	 */
	private static ServiceManager setup(String config, Activity activity) {
		try {
			JSONObject jsonObject = new JSONObject(config);

			if (createServiceManager(jsonObject, activity) == false) return null;
			// The flag is true only on the run that first creates the key; every later setup sees
			// the key and stores false.
			if (!mLocalStorage.hasKey("psdkFirstInstall")) {
				mLocalStorage.setBoolean("psdkFirstInstall", true);
			} else {
				mLocalStorage.setBoolean("psdkFirstInstall", false);
			}
			Log.i(TAG, "PSDK VERSION " + PSDK_VERSION_VALUE);
			Log.d(TAG, "PSDK FULL VERSION " + PSDK_VERSION_VALUE + ".10");
			// setup services
			mServiceManager.setupConfigurationFetcher(jsonObject);
			mServiceManager.setupSplash(jsonObject);
			mServiceManager.setupCrossDevicePersistency(jsonObject);
			if (jsonObject.has(PSDK_SERVICE_PARAM_EXPERIMENT)) {
				mServiceManager.mExperimentJson = jsonObject.getJSONObject(PSDK_SERVICE_PARAM_EXPERIMENT);
			}
			// getJSONObject throws if "global" is not an object, and setup then returns null
			// without wiring.
			mServiceManager.mGlobalJson = jsonObject.getJSONObject(PSDK_SERVICE_PARAM_GLOBAL);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse the file psdk.json, exception: " + e.getMessage());
			return null;
		}

		// wire services
		if (mServiceManager.wire() == false) {
			return null;
		}
		
		return mServiceManager;
	}
	
	/**
	 * A missing "included" key means disabled; a value getBoolean cannot read as a boolean is
	 * logged and also yields false.
	 */
	private boolean isServiceIncluded(JSONObject jsonObject){
		if (jsonObject.has("included")) {
			try {
				return jsonObject.getBoolean("included");
			} catch (JSONException e) {
				Log.e(TAG, "failed to parse included flag, setting to false - " + e.toString());
			}
		}

		return false;
	}

	/**
	 * The "global" key is the only requirement for creating the instance; its contents are read by
	 * GlobalParams from the root object passed here.
	 */
	private static boolean createServiceManager(JSONObject jsonObject, Activity activity) throws JSONException {
		if (jsonObject.has(PSDK_SERVICE_PARAM_GLOBAL)) {
			setup(activity, jsonObject);
			return true;
		}

		Log.e(TAG, "failed to get global paramters from psdk.json, can't create ServiceManager");
		return false;
	}

	/**
	 * Returns false when creating either service throws, and setup then returns null to its
	 * caller.
	 */
	private boolean wire() {
		if (mWired){
			return true; // supports it get called multiple times
		}
		// init classes
		mWired = true;
		mDelegateSyncMgr = new DelegateSyncMgr(mGlobalParams.appInfo);
		TTPUtils.initAdvertisingId(mGlobalParams.appInfo.getActivity());

		// Splash is built before cross device persistency, so a splash failure also prevents the
		// persistency service from being created.
		try{
			// wire splash
			if (mSplashParams != null)
			{
				Log.d(TAG, "create and initialize SplashImpl object");
				createSplash();
			}

			if (mCrossDevicePersistencyParams != null)
				createCrossDevicePersistency();
		}
		catch(Exception e){
			Log.e(TAG, e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * The implementation is found by name at run time; its constructor must take exactly
	 * (Activity, String, JSONObject, Boolean, SplashDelegate) in that order, and each failure is
	 * logged and rethrown for wire to handle.
	 */
	private void createSplash() throws Exception {
		Class<?> splash;

		try {
			splash = Class.forName("com.privotec.publishingsdk.splash.SplashImpl");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file splash.jar included in the project?");
			throw(e);
		}
		
		Constructor<?> constructor;
		try {
			constructor = splash.getDeclaredConstructor(Activity.class, String.class, JSONObject.class, Boolean.class, SplashDelegate.class);
			// Allows a non-public constructor to be invoked.
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw(e);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw(e);
		}
		
		Object object;
		try {
			// The boolean is autoboxed to match the Boolean parameter type given to
			// getDeclaredConstructor.
			object = constructor.newInstance(mGlobalParams.activity, mGlobalParams.orientation, mSplashParams.splashJsonConfig, mSplashParams.isUnityGameEngine, mSplashDelegate);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw(e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			throw(e);
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw(e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw(e);
		}
		
		// A class that does not implement Splash throws ClassCastException here, which wire's
		// catch also turns into false.
		mSplash = (Splash)object;
	}
	
	/**
	 * Same pattern as createSplash, for a constructor taking (TTPAppInfo,
	 * CrossDevicePersistencyDelegate, JSONObject).
	 */
	private void createCrossDevicePersistency() throws Exception {
		Class<?> crossDevicePersistencyClass;

		try {
			crossDevicePersistencyClass = Class.forName("com.privotec.publishingsdk.CrossDevicePersistency.CrossDevicePersistencyImpl");
		} catch (ClassNotFoundException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", ClassNotFoundException: " + e.getMessage() + ". is the file psdkcdp.jar included in the project?");
			throw(e);
		}
		
		Constructor<?> constructor;
		try {
			constructor = crossDevicePersistencyClass.getDeclaredConstructor(TTPAppInfo.class, CrossDevicePersistencyDelegate.class, JSONObject.class);
			constructor.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", NoSuchMethodException: " + e.getMessage());
			throw(e);
		} catch (SecurityException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", SecurityException: " + e.getMessage());
			throw(e);
		}

		Object object;
		try {
			// Turns the stored map back into JSON; new JSONObject(Map) wraps nested maps produced
			// by JsonObjectToMap into nested JSONObjects.
			JSONObject jsonObject = new JSONObject(mCrossDevicePersistencyParams.config);
			
			object = constructor.newInstance(mGlobalParams.appInfo, mCrossDevicePersistencyDelegate, jsonObject);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", IllegalArgumentException: " + e.getMessage());
			throw(e);
		} catch (InvocationTargetException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InvocationTargetException: " + e.getMessage());
			e.printStackTrace();
			throw(e);
		} catch (InstantiationException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw(e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + ", InstantiationException: " + e.getMessage());
			throw(e);
		}
		
		mCrossDevicePersistency = (CrossDevicePersistency) object;
	}
	
	/**
	 * Reads the delegate at call time, so a delegate set after setup is still used; without one
	 * the message is dropped after logging.
	 */
	public void unitySyncMessage(String methodName, String parameterString){
		if (mUnitySyncDelegate != null) {
			mUnitySyncDelegate.sendSyncMessage(methodName, parameterString);
		} else {
			Log.e(TAG, "methodName - " + methodName + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");
		}
	}
	
	/**
	 * Returns null when no delegate is set, which callers cannot tell apart from a null reply from
	 * the delegate.
	 */
	public String unitySyncMessageWithReturn(String methodName, String parameterString){
		if (mUnitySyncDelegate != null) {
			return mUnitySyncDelegate.sendSyncMessageWithReturn(methodName, parameterString);
		} else {
			Log.e(TAG, "methodName - " + methodName + " called through unitySyncMessage, but UnitySyncDelegate was not sent.");
			return null;
		}
	}

	/**
	 * Null until wire has run, since the manager is created there.
	 */
	public InternalService getDelegateSync() {
		return mDelegateSyncMgr;
	}

	/**
	 * Null unless the section was included and wire created the service without error.
	 */
	public CrossDevicePersistency getCrossDevicePersistency(){
		return mCrossDevicePersistency;
	}

	public static String getPsdkVersion(){
		return PSDK_VERSION_VALUE;
	}
	
}
