package com.privotec.ttplugins.ttpcore.interfaces;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface Analytics {

    /**
     * NA and ANALYTICS_NA hold the same string, and ANALYTICS_VALUE_NOT_AVAILABLE below aliases it
     * too.
     */
    String NA           = "NA";
    String ANALYTICS_NA = "NA";

    /**
     * Targets are distinct powers of two, so they can be combined with bitwise OR. For example, 1
     * | 4 = 5 selects TT analytics and Firebase.
     */
    long ANALYTICS_TARGET_TT_ANALYTICS          = 1;
    long ANALYTICS_TARGET_DELTA_DNA             = 2;
    long ANALYTICS_TARGET_FIREBASE              = 4;

    /**
     * Internal targets cover only TT analytics, value 1.
     */
    long ANALYTICS_INTERNAL_TARGETS             = ANALYTICS_TARGET_TT_ANALYTICS;

    String ANALYTICS_VALUE_NOT_AVAILABLE        = ANALYTICS_NA;

    //shared rewarded ads and interstitials events
    String ANALYTICS_REWARDED_INTERSTITIALS_PARAM_COUNTER = "Times Per Session";
    /**
     * These keys equal the rewarded-ads keys below, so both event kinds report under identical
     * parameter names. Change them together.
     */
    String ANALYTICS_REWARDED_INTERSTITIALS_PARAM_ADID = "Unique Ad ID";
    String ANALYTICS_REWARDED_INTERSTITIALS_PARAM_ADISREADY = "Ad Is Ready";

    //rewarded ads events
    String ANALYTICS_REWARDEDADS_PARAM_ADISREADY = "Ad Is Ready";
    String ANALYTICS_REWARDEDADS_PARAM_COUNTER = "Times Per Session";
    String ANALYTICS_REWARDEDADS_PARAM_ADID = "Unique Ad ID";

    //Promotion events
    String ANALYTICS_PROMOTION_EVENT_IMPRESSION = "Impression";
    String ANALYTICS_PROMOTION_EVENT_CLICK = "Click";
    String ANALYTICS_PROMOTION_EVENT_CLOSE = "Close";

    //Location swap popups
    String ANALYTICS_LOCATION_MGR_EVENT_IMPRESSION = "Location Manager Pop Ups - Impression";
    String ANALYTICS_LOCATION_MGR_EVENT_CLICK = "Location Manager Pop Ups - Click";
    String ANALYTICS_LOCATION_MGR_EVENT_CLOSE = "Location Manager Pop Ups - Close";

    boolean didFetchComplete();

    void setFirebaseInstanceId(String id);

    String getFirebaseInstanceId();

    String getStringValue(String key);

    boolean getRemoteValue(String key, double timeout);

    boolean getRemoteDictionaryForKeys(String key, double timeout);

    boolean getRemoteDictionaryForKeys(Set<String> keys, double timeout, RemoteDictionaryRequestListener inListener);

    boolean getRemoteValue(String key, double timeout, RemoteValueRequestListener inListener);

    void addRemoteValueAnalyticsListener(RemoteValueReadyListener listener);

    void addExtras(JSONObject extras);

    void removeExtras(String key);


    void setTTIDProvider(TTIDProvider inTtidProvider);

    String getCustomerUserId();

    void forgetUser();

    enum AnalyticsType {
        AT_GAME,
        AT_PSDK
    }

    interface RemoteValueRequestListener{
        void oValueFetchComplete(String value);
    }

    /**
     * The first two callbacks carry a success flag, and onGotRemoteData carries the fetched JSON.
     */
    interface RemoteValueReadyListener{
        void onRemoteFetchCompleted(boolean initSuccess);
        void onRemoteValueProviderReady(boolean initSuccess);
        void onGotRemoteData(JSONObject data);
    }

    interface RemoteDictionaryRequestListener{
        void onDictionaryFetchComplete(JSONObject dic);
    }

    /**
     * log event with parameters
     * @param targets - the analytics targets to log to.
     * @param event - the event name to log.
     * @param parameters - parameters to log with the event
     * @param inSendToPSDK - for PSDK internal use.
     * @param includeSessionData - append session data to the parameters
     */
    void logEvent(long targets, String event, JSONObject parameters, boolean inSendToPSDK, boolean includeSessionData);

    /**
     * log event with parameters
     * @param targets - the analytics targets to log to.
     * @param event - the event name to log.
     * @param parameters - parameters to log with the event
     * @param inSendToPSDK - for PSDK internal use.
     */
    void logEvent(long targets, String event, JSONObject parameters, boolean inSendToPSDK);

    /**
     * Argument order differs from the overloads above: includeSessionData comes before
     * inSendToPSDK here, followed by includeCountryCode.
     */
    void logEvent(long targets, String event, JSONObject parameters, boolean includeSessionData,
                  boolean inSendToPSDK, boolean includeCountryCode);

    void endLogEvent(String event, Object value);

    void logAccumulatedRevenue();

    void setUserProperties(Map<String, String> props);

    void setUserProperties(String[] keys, String[] values);

    String getFirebaseCurrentConfig();

    interface DdnaListener {

        void ddnaIsReady(boolean isRegistered, String installId);
    }

    void getAndSendGeoCodeAsync();

    String getAdditionalEventParamsJson();

    String getGeoCode();

    void accumulateRevenue(float revenue);
}
