/*
 * Holds the current eCPM estimate for five ad formats and refreshes them each time the app
 * resumes. The constructor gathers its dependencies, registers a resume listener and reads the
 * server domain from the "ecpm" configuration. On resume a background thread downloads JSON from
 * the domain, a fixed path and the app id. A parsed response updates the fields and stores each
 * value it contains, while a failed download or parse reloads the stored values instead. getECPM
 * reads whatever the last refresh wrote, which is 0 for every format until a refresh completes.
 */
package com.privotec.ttplugins.ecpm;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.TTPMonetizationType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPEcpmService implements ECPMService, TTPService {

	private static final String TAG = TTPEcpmService.class.getSimpleName();

	protected TTPLocalStorage mLocalStorage;
	protected Analytics mAnalytics;
	protected TTPHttpConnectorFactory httpConnectorFactory;
	protected TTPAppInfo mAppInfo;
	protected String mServerDomain;
	
	/**
	 * Each value stays 0 until the first resume finishes, because the constructor does not load
	 * the stored values.
	 */
	protected double bannerEcpm = 0;
	protected double interstitialEcpm = 0;
	protected double rewardedAdsEcpm = 0;
	protected double openAdsEcpm = 0;
	protected double rewardedInterEcpm = 0;
	
	/**
	 * The request URL is built by plain concatenation as domain + this path + app id, so a
	 * configured domain must end with "/"; for app id "x" the default gives DEFAULT_DOMAIN +
	 * "ecpms/google/x".
	 */
	private static final String DEFAULT_PATH = "ecpms/google/"; 
	public static final String DEFAULT_DOMAIN = "https://ttplugins.ttpsdk.info/";

	protected static final String CONFIG_KEY_SERVER_DOMAIN = "serverDomain";
	private static final String CONFIG_FILE_ECPM = "ecpm";

	/**
	 * Each of these names serves both as the key in the server's JSON and as the local storage
	 * key.
	 */
	static final String BANNERS_KEY = "bannersEcpmValue";
	static final String INTERSTITIAL_KEY = "interstitialEcpmValue";
	static final String REWARDED_ADS_KEY = "rewardedAdsEcpmValue";
	static final String OPEN_ADS_KEY = "openAdsEcpmValue";
	static final String REWARDED_INTER_KEY = "rewardedInterEcpmValue";
	static final String keySuffix = "EcpmValue";
	protected String[] services = { "banners", "interstitials", "rewardedAds", "openAds", "rewardedInter" };
	
	/**
	 * Package-private, and it leaves every dependency field null.
	 */
	TTPEcpmService() { }
	
	public TTPEcpmService(TTPServiceManager.ServiceMap aServices, JSONObject config) {
		Log.d(TAG, "Ecpm start.");
		mAppInfo = aServices.getService(TTPAppInfo.class);
		mLocalStorage = new TTPLocalStorage(mAppInfo.getActivity());
		mAnalytics = aServices.getService(Analytics.class);
		httpConnectorFactory = aServices.getService(TTPHttpConnectorFactory.class);
		TTPAppLifeCycleMgr appLifeCycleMgr = aServices.getService(TTPAppLifeCycleMgr.class);
		// Every app resume runs the refresh, and the session state passed in does not change the
		// request.
		appLifeCycleMgr.register(new AppLifeCycleOptionalListener() {
			@Override
			public void onResume(TTPSessionMgr.SessionState sessionState) {
				TTPEcpmService.this.onResume(sessionState);
			}
		});

		TTPConfiguration ttpConfiguration = aServices.getService(TTPConfiguration.class);
		JSONObject configJson = ttpConfiguration.getConfiguration(CONFIG_FILE_ECPM);
		// When the configuration has no "serverDomain" entry, optString falls back to
		// DEFAULT_DOMAIN.
		mServerDomain = configJson.optString(CONFIG_KEY_SERVER_DOMAIN, DEFAULT_DOMAIN);
	}

	public void onResume(final TTPSessionMgr.SessionState sessionState) {
		// A new thread is started for each resume so the blocking download stays off the calling
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String serverEndpoint = mServerDomain + DEFAULT_PATH + mAppInfo.getAppId();
				String data = httpConnectorFactory.createHttpConnector().startDownload(serverEndpoint);
				// A null download result counts as a failure and falls through to the cached
				// values.
				if (data != null) {
					Log.d(TAG, "onResume:data=" + data);
					JSONObject jsonConfig = createJsonObject(data);

					if (jsonConfig == null) {
						Log.e(TAG, "Failed to parse ECPM config");
						// The cache holds the values from the last successful parse, so a
						// malformed response leaves those values in effect.
						loadECPMValuesFromCache();
					} else {
						parseEcpmJson(jsonConfig);
					}
				} else {
					loadECPMValuesFromCache();
				}
			}
		}).start();
	}

	/**
	 * A key that was never stored reads as 0. Values come back at float precision because
	 * parseEcpmJson stores them as floats.
	 */
	private void loadECPMValuesFromCache() {
		bannerEcpm = mLocalStorage.getFloat(BANNERS_KEY, 0);
		interstitialEcpm = mLocalStorage.getFloat(INTERSTITIAL_KEY, 0);
		rewardedAdsEcpm = mLocalStorage.getFloat(REWARDED_ADS_KEY, 0);
		openAdsEcpm = mLocalStorage.getFloat(OPEN_ADS_KEY, 0);
		rewardedInterEcpm = mLocalStorage.getFloat(REWARDED_INTER_KEY, 0);
	}

	/**
	 * Only keys present in the response are updated. For example, {"bannersEcpmValue":1.25}
	 * changes the banner value and leaves the other four in memory and in storage as they were. A
	 * present value that cannot be read as a number becomes 0 and is stored as 0.
	 */
	protected void parseEcpmJson(JSONObject json) {
		if (json.has(BANNERS_KEY)) {
			bannerEcpm = json.optDouble(BANNERS_KEY, 0);
			// The field keeps the full double while storage keeps a float, so a later cache load
			// of 0.1 returns about 0.10000000149.
			mLocalStorage.setFloat(BANNERS_KEY, (float) bannerEcpm);
		}
		if (json.has(INTERSTITIAL_KEY)) {
			interstitialEcpm = json.optDouble(INTERSTITIAL_KEY, 0);
			mLocalStorage.setFloat(INTERSTITIAL_KEY, (float) interstitialEcpm);
		}
		if (json.has(REWARDED_ADS_KEY)) {
			rewardedAdsEcpm = json.optDouble(REWARDED_ADS_KEY, 0);
			mLocalStorage.setFloat(REWARDED_ADS_KEY, (float) rewardedAdsEcpm);
		}
		if (json.has(OPEN_ADS_KEY)) {
			openAdsEcpm = json.optDouble(OPEN_ADS_KEY, 0);
			mLocalStorage.setFloat(OPEN_ADS_KEY, (float) openAdsEcpm);
		}
		if (json.has(REWARDED_INTER_KEY)) {
			rewardedInterEcpm = json.optDouble(REWARDED_INTER_KEY, 0);
			mLocalStorage.setFloat(REWARDED_INTER_KEY, (float) rewardedInterEcpm);
		}
	}
	
	@Override
	public double getECPM(TTPMonetizationType aType) {
		double retVal = 0.0;
		switch (aType) {
		case TTP_INTERSTITIAL:
			retVal = interstitialEcpm;
			break;
		case TTP_RV:
			retVal = rewardedAdsEcpm;
			break;
		case TTP_BANNERS:
			retVal = bannerEcpm;
			break;		
		case TTP_OPEN_ADS:
			retVal = openAdsEcpm;
			break;
		case TTP_REWARDED_INTER:
			retVal = rewardedInterEcpm;
			break;
		default:
			break;
		}
		return retVal;
	}

	/**
	 * Returns null for malformed text; onResume treats null as a parse failure.
	 */
	private JSONObject createJsonObject(String json){
		JSONObject jsonConfig = null;

		try {
			jsonConfig = new JSONObject(json);
		} catch (JSONException e) {
			Log.e(TAG, "failed to parse json, exception: " + e.getMessage());
		}

		return jsonConfig;
	}

	@Override
	public String getServiceVersion() {
		return TTPUtils.parseServiceVersion("0.0.0.0.103");
	}
}
