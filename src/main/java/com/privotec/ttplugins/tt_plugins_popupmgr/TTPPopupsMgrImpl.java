/*
 * Decides whether a full-screen ad of a given TTPsourceType may show now, and tracks which one is
 * on screen. Settings come from the local "popupsMgr" configuration and from remote config; remote
 * config is also saved and re-applied at the next start. updateParamsForNewSession turns the
 * per-session maps into flat values whenever config arrives or a new session begins. Callers query
 * shouldShow or shouldShowStatus, then report onRequestShow or onShow, onDidShow, and onClose or
 * onShowFailed; these set the showing source, the show counter and the timestamps that later
 * checks read. While an ad is visible, its on-screen time is measured across activity pause and
 * resume and logged when it closes.
 */
package com.privotec.ttplugins.tt_plugins_popupmgr;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is the service, the popup manager and the remote config listener, so config callbacks
 * and show callbacks read and write the same fields.
 */
public class TTPPopupsMgrImpl implements TTPService, PopupMgr, RemoteConfig.Listener
{
    private static final String TAG = TTPPopupsMgrImpl.class.getSimpleName();


    private static final String TTP_POPUP_MGR_CONFIG_FILE       = "popupsMgr";
    private static final String TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE = "NA";


    private static final String TTP_FIRST_POPUP_AT_SESSION             = "firstPopupAtSession";
    private static final String TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION = "sessionTimeToFirstPopupBySession";
    private static final String TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION = "gameTimeToFirstPopupBySession";
    private static final String TTP_POPUPS_INTERVALS_BY_SESSION        = "popupsIntervalsBySession";
    private static final String TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION        = "resetPopupTimerOnAppOpenBySession";
    private static final String TTP_TIME_BETWEEN_RV_AND_INTER          = "timeBetweenRvAndInterBySession";
    private static final String TTP_CACHE_ADS_ON_SHOW                  = "cacheAdsOnShow";

    private static final String TTP_LEVEL_TO_FIRST_POPUP               = "levelToFirstPopup";
    private static final String TTP_LOCATIONS_TO_DISABLE               = "locationsToDisable";

    /**
     * Keys registered with remote config in the constructor. readAndUpdateParamsFromConfig also
     * reads cacheAdsOnShow from any object it is given.
     */
    private static final String[] mRemoteParameters =
            {
                TTP_FIRST_POPUP_AT_SESSION,
                TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION,
                TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION,
                TTP_LEVEL_TO_FIRST_POPUP,
                TTP_POPUPS_INTERVALS_BY_SESSION,
                TTP_LOCATIONS_TO_DISABLE,
                TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION,
                TTP_TIME_BETWEEN_RV_AND_INTER,
            };
    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));


    /**
     * Storage key for the highest level reported through setLevel. The constructor reads it back,
     * so the level gate still holds after a restart.
     */
    private static final String TTP_PERSISTENCY_CURRENT_LEVEL    = "ttpCurrentLevel";




    private final List<Listener> mListeners;
    private final TTPLocalStorage mLocalStorage;

    /**
     * Source currently on screen or requested, with TTP_NONE meaning idle. shouldShowStatus
     * declines most requests while it is anything else, and onDidClose always sets it back to
     * TTP_NONE.
     */
    private TTPsourceType         mCurrentlyShowingSource;

    private int                   mFirstPopupAtSession;
    private int                   mCurrentLevel;
    private int                   mLevelToFirstPopup;
    private int                   mGameTimeToFirstPopup;
    private int                   mSessionTimeToFirstPopup;
    /**
     * Intervals in effect for this session, chosen by how many interstitial and open-ad closes
     * have happened. After k shows, entry k-1 applies, and the last entry repeats for every later
     * show.
     */
    private JSONArray             mPopupsIntervals;
    /**
     * Per-session maps are keyed by the first session number a value applies from. A map is null
     * when the config lacks its key, and then the matching flat field keeps its current value.
     */
    private TreeMap<Integer, Integer>      mGameTimeToFirstPopupBySession;
    private TreeMap<Integer, Integer>      mSessionTimeToFirstPopupBySession;
    private TreeMap<Integer, JSONArray>    mPopupsIntervalsBySession;
    private TreeMap<Integer, Boolean>      mResetPopupTimerOnAppOpenBySession;
    private TreeMap<Integer, Integer>      mTimeBetweenRvAndInterBySession;
    private JSONArray             mLocationsToDisable;
    /**
     * Counts interstitial and open-ad closes in this session. It is set back to 0 when a new
     * session starts.
     */
    private int                   mShowCount;
    /**
     * Time of the last interstitial close, or of an open-ad close when the reset flag is on. A
     * value of -1 means none yet this session, and the interval check is then skipped.
     */
    private long                  mLastDisplayTime;
    private int                   mTimeBetweenRvAndInter;
    private boolean               mResetPopupTimerOnAppOpen;
    /**
     * Time of the last rewarded or rewarded-interstitial close, with -1 meaning none. Unlike
     * mLastDisplayTime, it is not cleared when a new session starts.
     */
    private long                  mRvLastDisplayTime;

    private final TTPSessionMgr mSessionMgr;
    private final TTPGameTimeManager mGameTimeManager;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private final Analytics mAnalytics;
    private boolean mCacheAdsOnShow;

    /**
     * True from onDidShow until onDidClose. shouldSendRevenue and shouldTrackAdShow both read it.
     */
    private boolean mAdShowing = false;
    private String mAdLocation;
    private String mAdProvider;
    /**
     * Milliseconds of visible ad time added up by pauseTrackingAdShow. Only sendAdShowTimeEvent
     * clears it.
     */
    private long mTrackedAdShowTime;
    private boolean mAdShowTimeTrackingStarted;
    /**
     * Activity class bound by the first lifecycle event after tracking starts; events from other
     * activities are ignored. An empty string means no activity is bound yet.
     */
    private String mAdShowActivityClassName;
    private boolean mAdShowActivityPaused;
    private long mAdShowStartTimestamp;

    /**
     * Reads the local config, restores the saved level, and registers for lifecycle and remote
     * config updates. The defaults set here stay in force until updateParamsForNewSession runs.
     * That happens when a saved remote config exists, when new remote config arrives, or on a
     * resume into a new session.
     */
    public TTPPopupsMgrImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject params)
    {
        Log.d(TAG, "PopupsMgr start.");

        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);

        JSONObject config = configuration.getConfiguration(TTP_POPUP_MGR_CONFIG_FILE);

        Log.d(TAG, "PopupsMgr start:config=" + config);

        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);

        mLocalStorage = new TTPLocalStorage(appInfo.getActivity());

        // The level is stored as a long and narrowed to int here.
        mCurrentLevel = (int)mLocalStorage.getLong(TTP_PERSISTENCY_CURRENT_LEVEL, 0L);

        mFirstPopupAtSession = config.optInt(TTP_FIRST_POPUP_AT_SESSION, 0);

        mLevelToFirstPopup = config.optInt(TTP_LEVEL_TO_FIRST_POPUP, 0);

        mSessionTimeToFirstPopupBySession   = getIntegerTreeMapFromJson(config.optJSONObject(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION));
        mGameTimeToFirstPopupBySession      = getIntegerTreeMapFromJson(config.optJSONObject(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION));
        mTimeBetweenRvAndInterBySession     = getIntegerTreeMapFromJson((config.optJSONObject(TTP_TIME_BETWEEN_RV_AND_INTER)));
        mResetPopupTimerOnAppOpenBySession  = getBooleanTreeMapFromJson(config.optJSONObject(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION));
        mPopupsIntervalsBySession           = getJsonArrayTreeMapFromJson(config.optJSONObject(TTP_POPUPS_INTERVALS_BY_SESSION));
        mCacheAdsOnShow                     = config.optBoolean(TTP_CACHE_ADS_ON_SHOW, false);

        mAnalytics = serviceMap.getService(Analytics.class);
        // This call must come after mAnalytics is assigned, because the method returns early when
        // mAnalytics is null.
        sendPopUpManagerBuildConfigEvent(config);

        mLocationsToDisable = config.optJSONArray(TTP_LOCATIONS_TO_DISABLE);

        // set default values

        mPopupsIntervals = new JSONArray();
        // Default intervals of 15 and 30, in the units of TTPUtils.now. The first gap after one
        // show is 15, and every later gap is 30.
        mPopupsIntervals.put(15);
        mPopupsIntervals.put(30);

        // These flat values do not come from the per-session maps read above. Only
        // updateParamsForNewSession copies map values into them.
        mTimeBetweenRvAndInter = 0;
        mResetPopupTimerOnAppOpen = true;

        mGameTimeToFirstPopup = 0;
        mSessionTimeToFirstPopup = 0;

        mShowCount = 0;
        mLastDisplayTime = -1L;
        mRvLastDisplayTime = -1L;

        Log.d(TAG, "PopupMgr start time btw RV and inter: " + mTimeBetweenRvAndInter);
        Log.d(TAG, "PopupMgr start reset app open: " + mResetPopupTimerOnAppOpen);


        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mAppLifeCycleMgr.register(new AppLifeCycleOptionalListener()
        {
            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState)
            {
                Log.d(TAG, String.format("onResume for state:%s", sessionState));
                // Only a new session resets the counter and the timer. A plain resume keeps
                // mShowCount and mLastDisplayTime, so intervals carry on across trips to the
                // background.
                if (TTPSessionMgr.isNewSession(sessionState))
                {
                    Log.d(TAG, "onResume");
                    mShowCount = 0;
                    mLastDisplayTime = -1L;
                    // This call changes nothing while mSessionMgr is still null, which is the case
                    // until its assignment below.
                    updateParamsForNewSession();
                }
            }
        });

        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        // When remote config is absent, only the local and saved config apply.
        if (null != remoteConfig)
        {
            remoteConfig.addListener(this, mRemoteParametersSet);
        }

        // Must be set before the saved config is read below. readAndUpdateParamsFromConfig ends in
        // updateParamsForNewSession, which needs the session number.
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);
        mGameTimeManager = serviceMap.getService(TTPGameTimeManager.class);
        mCurrentlyShowingSource = TTPsourceType.TTP_NONE;

        mListeners = new ArrayList<>();

        // read prev config

        String previousConfigStr = mLocalStorage.getString("TTPPopupsMgrConfig");
        // Re-applies the last remote config saved by onRemoteConfigReady, so its values hold
        // before fresh remote config arrives. Malformed JSON is logged and skipped, and the local
        // values stay.
        if (previousConfigStr != null && !previousConfigStr.isEmpty())
        {
            try
            {
                readAndUpdateParamsFromConfig(new JSONObject(previousConfigStr));
            }
            catch (JSONException e)
            {
                Log.w(TAG, "could not find persistent config");
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs each per-session object as a string, or "NA" when it is absent or not an object, so the
     * event always carries all five keys. The first-popup session and level settings are not
     * included.
     */
    public void sendPopUpManagerBuildConfigEvent(JSONObject config)
    {
        if(mAnalytics == null)
        {
            return;
        }


        JSONObject popupsIntervalsObject = config.optJSONObject(TTP_POPUPS_INTERVALS_BY_SESSION);
        JSONObject timeBetweenRvAndInterObject = config.optJSONObject(TTP_TIME_BETWEEN_RV_AND_INTER);
        JSONObject sessionTimeToFirstPopupBySession = config.optJSONObject(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION);
        JSONObject gameTimeToFirstPopupBySession = config.optJSONObject(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION);
        JSONObject resetPopupTimerOnAppOpenBySession = config.optJSONObject(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION);

        JSONObject params = new JSONObject();
        try
        {
            params.put(TTP_POPUPS_INTERVALS_BY_SESSION, popupsIntervalsObject != null ? popupsIntervalsObject.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_TIME_BETWEEN_RV_AND_INTER, timeBetweenRvAndInterObject != null ? timeBetweenRvAndInterObject.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION, sessionTimeToFirstPopupBySession != null ? sessionTimeToFirstPopupBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION, gameTimeToFirstPopupBySession != null ? gameTimeToFirstPopupBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);
            params.put(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION, resetPopupTimerOnAppOpenBySession != null ? resetPopupTimerOnAppOpenBySession.toString() : TTP_POPUP_MGR_BUILD_CONFIG_EVENT_NA_VALUE);

            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "PopUpManagerBuildConfig", params, false, true);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "failed to create params for PopUpManagerBuildConfig  event. exception - " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public String getServiceVersion()
    {
        return TTPUtils.parseServiceVersion("0.0.0.0.109");
    }


    /**
     * The string overloads convert with TTPsourceType.fromString and pass on to the typed
     * versions.
     */
    public void onShow(String source)
    {
        onShow(TTPsourceType.fromString(source));
    }

    public void onClose(String source)
    {
        onClose(TTPsourceType.fromString(source));
    }

    public boolean shouldShow(String source) { return shouldShow(TTPsourceType.fromString(source)); }

    @Override
    public void addListener(Listener listener)
    {
        // onDidClose notifies listeners after every close. Duplicates are not filtered, so a
        // listener added twice is called twice.
        mListeners.add(listener);
    }


    /**
     * read json and take relevant parameters
     */
    public void readAndUpdateParamsFromConfig(JSONObject parameters)
    {
        // Only keys present in parameters replace current values; absent keys keep whatever local
        // or earlier config set. A present per-session key whose value is not an object gives a
        // null map, which leaves that flat value as it is.
        Log.v(TAG, "readAndUpdateParamsFromConfig:: " + parameters.toString());

        mFirstPopupAtSession = parameters.optInt(TTP_FIRST_POPUP_AT_SESSION, mFirstPopupAtSession);
        mLevelToFirstPopup = parameters.optInt(TTP_LEVEL_TO_FIRST_POPUP, mLevelToFirstPopup);

        if (parameters.has(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION))
        {
            mSessionTimeToFirstPopupBySession = getIntegerTreeMapFromJson(parameters.optJSONObject(TTP_SESSION_TIME_TO_FIRST_POPUP_BY_SESSION));
        }
        if (parameters.has(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION))
        {
            mGameTimeToFirstPopupBySession = getIntegerTreeMapFromJson(parameters.optJSONObject(TTP_GAME_TIME_TO_FIRST_POPUP_BY_SESSION));
        }
        if (parameters.has(TTP_TIME_BETWEEN_RV_AND_INTER))
        {
            mTimeBetweenRvAndInterBySession = getIntegerTreeMapFromJson(parameters.optJSONObject(TTP_TIME_BETWEEN_RV_AND_INTER));
        }
        if (parameters.has(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION))
        {
            mResetPopupTimerOnAppOpenBySession = getBooleanTreeMapFromJson(parameters.optJSONObject(TTP_RESET_POPUP_TIMER_ON_APP_OPEN_BY_SESSION));
        }
        if (parameters.has(TTP_POPUPS_INTERVALS_BY_SESSION))
        {
            mPopupsIntervalsBySession = getJsonArrayTreeMapFromJson(parameters.optJSONObject(TTP_POPUPS_INTERVALS_BY_SESSION));
        }
        if (parameters.has(TTP_LOCATIONS_TO_DISABLE))
        {
            // The value is read as a string and parsed again, so both a JSON array and a string
            // holding one are accepted. On a parse error the previous list is kept.
            String locations = parameters.optString(TTP_LOCATIONS_TO_DISABLE);
            try
            {
                mLocationsToDisable = new JSONArray(locations);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Incorrect parameter " + TTP_LOCATIONS_TO_DISABLE + ": " + locations);
            }
        }
        mCacheAdsOnShow = parameters.optBoolean(TTP_CACHE_ADS_ON_SHOW, mCacheAdsOnShow);

        // Resolves the per-session maps against the current session number, so new values take
        // effect at once.
        updateParamsForNewSession();
    }

    /**
     * Uses the one-argument status check, so locationsToDisable is not consulted here.
     */
    @Override
    public boolean shouldShow(TTPsourceType source)
    {
        return shouldShowStatus(source) == ShouldShowStatus.SHOULD_SHOW;
    }

    @Override
    public ShouldShowStatus shouldShowStatus(TTPsourceType source, String location)
    {
        // Disabled locations are checked before every other rule. Matching is exact string
        // equality, so a null location never matches.
        if (mLocationsToDisable != null)
        {
            for (int i = 0; i < mLocationsToDisable.length(); ++i)
            {
                if (mLocationsToDisable.optString(i).equals(location))
                {
                    return ShouldShowStatus.DECLINED_DISABLED_LOCATION;
                }
            }
        }
        return shouldShowStatus(source);
    }

    /**
     * Checks run in a fixed order, and the first one that fails decides the status. Sources other
     * than interstitials and open ads pass as soon as nothing is showing.
     */
    private ShouldShowStatus shouldShowStatus(TTPsourceType source)
    {
        // Two pairs pass regardless of any later rule: an open ad over a loading screen, and a
        // rewarded interstitial over its own popup.
        Log.d(TAG, "shouldShowStatus source: " + source.toString() + " currently showing source:" + mCurrentlyShowingSource.toString());
        // check if we want ad over loading screen
        if (mCurrentlyShowingSource==TTPsourceType.TTP_LOADING_SCREEN && source==TTPsourceType.TTP_OPENADS)
        {
            return ShouldShowStatus.SHOULD_SHOW;
        }
        if (mCurrentlyShowingSource==TTPsourceType.TTP_REWARDED_INTERSTITIAL_POPUP && source==TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        {
            return ShouldShowStatus.SHOULD_SHOW;
        }
        if (mCurrentlyShowingSource != TTPsourceType.TTP_NONE)
        {
            Log.d(TAG, "shouldShow return NONE because already showing something else");
            return ShouldShowStatus.DECLINED_ALREADY_SHOWING;
        }
        // Only interstitials wait for session time and for the gap after a rewarded ad; open ads
        // skip both of these checks.
        if (source == TTPsourceType.TTP_INTERSTITIAL)
        {
            // check sessionTimeToFirstPopup
            if (mGameTimeManager != null && mGameTimeManager.getTotalSessionTimeInSecs() < mSessionTimeToFirstPopup)
            {
                Log.d(TAG, "shouldShow return NONE for source " + source.toString() + " since session accumulate time: " + mGameTimeManager.getTotalSessionTimeInSecs() + " < sessionTimeToFirstPopup: " + mSessionTimeToFirstPopup);
                return ShouldShowStatus.DECLINED_SESSION_TIME_TO_FIRST_POPUP;
            }
            // check timeBetweenRvAndInter
            if (mRvLastDisplayTime != -1L)
            {
                // Example: with mTimeBetweenRvAndInter at 30, an RV closed at 100 and now at 120,
                // the elapsed 20 is below 30, so the interstitial is declined. With the default of
                // 0 this check never declines.
                long now = TTPUtils.now();
                long timePassSinceLastRVDisplay = now - mRvLastDisplayTime;
                if (timePassSinceLastRVDisplay < mTimeBetweenRvAndInter)
                {
                    Log.d(TAG, "shouldShow return NONE for source " + source.toString() + " since timePassSinceLastRVDisplay: " + (int)timePassSinceLastRVDisplay  + " < timeBetweenRvAndInter: " + mTimeBetweenRvAndInter);
                    return ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER;
                }
            }
        }
        // Gates shared by interstitials and open ads: session count, game time, level, then the
        // gap since the last counted display. A missing session or game-time manager skips its
        // gate.
        if (source == TTPsourceType.TTP_INTERSTITIAL || source == TTPsourceType.TTP_OPENADS)
        {
            // check firstPopupAtSession
            if (mSessionMgr != null && mSessionMgr.getSessionNumber() < mFirstPopupAtSession)
            {
                Log.d(TAG, "shouldShow return NONE for source " + source.toString() + " since session count: " + mSessionMgr.getSessionNumber() + " < firstPopupAtSession: " + mFirstPopupAtSession);
                return ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP;
            }

            // check game time to first popup
            if (mGameTimeManager != null && mGameTimeManager.getTotalGameTimeInSecs() < mGameTimeToFirstPopup)
            {
                Log.d(TAG, "shouldShow return false for source " + source.toString() + " since game accumulate time: " + mGameTimeManager.getTotalGameTimeInSecs() + " < gameTimeToFirstPopup: " + mGameTimeToFirstPopup);
                return ShouldShowStatus.DECLINED_GAME_TIME_TO_FIRST_POPUP;
            }

            // check level to first popup
            if (mCurrentLevel < mLevelToFirstPopup)
            {
                Log.d(TAG, "shouldShow return false for source - " + source.toString() + " since current level is : " + mCurrentLevel + " < mLevelToFirstPopup = " + mLevelToFirstPopup);
                return ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP;
            }

            // check time passed since last full screen
            if (mLastDisplayTime != -1L)
            {
                // The index picks the gap for the current show count. With intervals of 15 and 30,
                // count 1 uses 15, count 2 or more uses 30, and count 0 uses the first entry. An
                // empty array gives index 0, opt(-1) returns null, and the gap is 0.
                long now = TTPUtils.now();
                long timePassSinceLastPopupDisplay = now - mLastDisplayTime;
                int intervalIndex = 1;

                if (mShowCount > 0)
                {
                    intervalIndex = Math.min(mShowCount, mPopupsIntervals.length());
                }

                int timeBetweenPopup = 0;
                Object value = mPopupsIntervals.opt(intervalIndex - 1);
                // Only Integer entries count. Any other type, such as a decimal, leaves the gap at
                // 0 and lets the show through.
                if (value instanceof Integer)
                {
                    timeBetweenPopup = (int) value;
                }

                // Declines while the elapsed time is strictly below the gap; an elapsed time equal
                // to the gap passes.
                if (timeBetweenPopup > timePassSinceLastPopupDisplay)
                {
                    Log.d(TAG, "shouldShow return false for source " + source.toString() + " since timePassSinceLastPopupDisplay: "  + (int)timePassSinceLastPopupDisplay + " < timeBetweenPopup: " + timeBetweenPopup);
                    return ShouldShowStatus.DECLINED_TIME_BETWEEN_POPUPS;
                }
            }
        }

        return ShouldShowStatus.SHOULD_SHOW;
    }

    @Override
    public void onShow(TTPsourceType source)
    {
        onShow(source, null, null);
    }

    @Override
    public void onShow(TTPsourceType source, String location, String adProvider)
    {
        Log.d(TAG, "onShow source: " + source.toString());
        // Location and provider are kept for shouldTrackAdShow and the adDisplayTime event, and
        // sendAdShowTimeEvent clears them. The one-argument overload passes a null provider, so no
        // display time is tracked for that show.
        mAdLocation = location;
        mAdProvider = adProvider;
        onWillShow(source);
    }

    void onWillShow(TTPsourceType source)
    {
        Log.d(TAG, "onWillShow:source= " + source.toString() + " mAdShowing=" + mAdShowing);
        // Overwrites any source already set, including one set by onRequestShow.
        mCurrentlyShowingSource = source;
    }

    @Override
    public void onDidShow(TTPsourceType source)
    {
        Log.d(TAG, String.format("onDidShow:mCurrentlyShowingSource=%s source=%s mAdShowing=%s",
                mCurrentlyShowingSource.toString(), source.toString(), mAdShowing));
        // Must be set before startTrackingAdShow, because shouldTrackAdShow requires it to be
        // true.
        mAdShowing = true;
        // Keeps a source already set by onShow or onRequestShow, and fills it only when idle.
        if (mCurrentlyShowingSource==TTPsourceType.TTP_NONE)
        {
            mCurrentlyShowingSource = source;
        }
        startTrackingAdShow();
    }

    @Override
    public void onRequestShow(TTPsourceType source)
    {
        // mark so we will know we are showing something
        mCurrentlyShowingSource = source;
    }

    @Override
    public void onShowFailed(TTPsourceType source)
    {
        // A failure reported for a different source only logs, so it cannot free a slot held by
        // another ad.
        if (mCurrentlyShowingSource != source)
        {
            Log.e(TAG, "ERROR: onShowFailed for:" + source.toString() + " but was currently showing:" + mCurrentlyShowingSource.toString());
        }
        else
        {
            mCurrentlyShowingSource = TTPsourceType.TTP_NONE;
        }
    }

    @Override
    public void onClose(TTPsourceType source)
    {
        // Runs the two close phases in order; onWillClose has an empty body.
        onWillClose(source);
        onDidClose(source);
    }

    void onWillClose(TTPsourceType source)
    {
    }

    void onDidClose(TTPsourceType source)
    {
        Log.d(TAG, "onDidClose:source=" + source.toString() + " mAdShowing=" + mAdShowing);
        mAdShowing = false;
        // If tracking is running and not paused, the last visible stretch is added before the
        // event is sent. If the ad was already paused, that stretch was counted at pause time, and
        // adding it again would count it twice.
        if (mAdShowTimeTrackingStarted)
        {
            if (!mAdShowActivityPaused)
            {
                pauseTrackingAdShow();
            }
            sendAdShowTimeEvent();
        }
        // update counter
        Log.d(TAG, "onDidClose source: " + source.toString() + " reset AppOpen: " + mResetPopupTimerOnAppOpen);
        // The counter and timers use the closing source even when it differs from
        // mCurrentlyShowingSource; the mismatch is only logged.
        updateCounter(source);

        updateIntervalTimer(source);
        if (mCurrentlyShowingSource != source)
        {
            Log.e(TAG, "ERROR: got close for:" + source.toString() + "  but was currently showing:" + mCurrentlyShowingSource.toString());
        }

        // The source is cleared in every case, then every listener is told that all popups have
        // closed.
        mCurrentlyShowingSource = TTPsourceType.TTP_NONE;
        for (Listener listener : mListeners)
        {
            listener.onAllPopupsClosed();
        }
    }

    private void updateCounter(TTPsourceType source)
    {
        Log.d(TAG, "updateCounter::source: " + source.toString());
        // Only interstitials and open ads raise the show count that picks the next interval.
        if (source == TTPsourceType.TTP_INTERSTITIAL || source == TTPsourceType.TTP_OPENADS)
        {
            ++mShowCount;
        }
    }

    private void updateIntervalTimer(TTPsourceType source)
    {
        Log.d(TAG, "updateIntervalTimer::source: " + source.toString() + " reset AppOpen: " + mResetPopupTimerOnAppOpen);
        // An interstitial close always restarts the interval, and a rewarded close sets the
        // separate RV timer. An open-ad close restarts the interval only when
        // mResetPopupTimerOnAppOpen is on. Any other source changes nothing.
        if (source == TTPsourceType.TTP_INTERSTITIAL)
        {
            Log.d(TAG, "updateIntervalTimer::source: update lastDisplayTime");
            mLastDisplayTime = TTPUtils.now();
        }
        else if (source == TTPsourceType.TTP_RV || source == TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        {
            Log.d(TAG, "updateIntervalTimer::source: update rvLastDisplayTime");
            mRvLastDisplayTime = TTPUtils.now();
        }
        else if (source == TTPsourceType.TTP_OPENADS)
        {
            updateIntervalTimerWithToggle(source, "AppOpen", mResetPopupTimerOnAppOpen);
        }
    }

    private void updateIntervalTimerWithToggle(TTPsourceType source, String description, boolean toggle)
    {
        Log.d(TAG, "updateIntervalTimerWithToggle::source: " + source.toString() + " reset: " + toggle);

        if (toggle)
        {
            Log.d(TAG, "time was reset because " + description + " ended");
            mLastDisplayTime = TTPUtils.now();
        }
        else
        {
            Log.d(TAG, "time was not reset because the flag was off!");
        }
    }


    @Override
    public void setLevel(int level)
    {
        Log.d(TAG, "setLevel " + level);
        // The level only rises. A lower or equal value is ignored and not written, so a level
        // already reached is never lowered.
        if (level > mCurrentLevel)
        {
            mCurrentLevel = level;
            mLocalStorage.setLong(TTP_PERSISTENCY_CURRENT_LEVEL, level);
        }
    }

    // RemoteConfig

    @Override
    public void onRemoteConfigReady(JSONObject parameters)
    {
        Log.d(TAG, "onRemoteConfigReady:");
        // Null parameters are ignored. Non-null parameters are applied and then saved whole, and
        // the constructor reads them back at the next start.
        if (parameters != null)
        {
            Log.d(TAG, "onRemoteConfigReady:parameters=" + parameters);
            readAndUpdateParamsFromConfig(parameters);

            mLocalStorage.setString("TTPPopupsMgrConfig" , parameters.toString());
        }
    }

    /**
     * For each non-null map, takes the value for the greatest session key not above the current
     * session number, and restores the default when there is none. A null map leaves its flat
     * field unchanged. Nothing happens without a session manager.
     */
    private void updateParamsForNewSession()
    {
        Log.d(TAG, "updateParamsForNewSession:");
        if (mSessionMgr == null)
        {
            return;
        }
        long sessionNumber = mSessionMgr.getSessionNumber();
        Log.d(TAG, "updateParamsForNewSession:sessionNumber=" + sessionNumber);
        // check popups intervals by session
        if (mPopupsIntervalsBySession != null)
        {
            Integer key = getKeyForDictionaryOnSessionNumberBasis(mPopupsIntervalsBySession, sessionNumber);
            // A key of 0 means no key fits, so a config key of 0 or below is never selected and
            // the default applies instead.
            if (key > 0)
            {
                mPopupsIntervals = mPopupsIntervalsBySession.get(key);
            }
            else
            {
                // no config, set default values
                mPopupsIntervals = new JSONArray();
                mPopupsIntervals.put(15);
                mPopupsIntervals.put(30);
            }
        }
        // check session time to first popup by session
        if (mSessionTimeToFirstPopupBySession != null)
        {
            Integer key = getKeyForDictionaryOnSessionNumberBasis(mSessionTimeToFirstPopupBySession, sessionNumber);
            if (key > 0)
            {
                mSessionTimeToFirstPopup = mSessionTimeToFirstPopupBySession.get(key);
            }
            else
            {
                // no config, set default values
                mSessionTimeToFirstPopup = 0;
            }
        }
        // check game time to first popup by session
        if (mGameTimeToFirstPopupBySession != null)
        {
            Integer key = getKeyForDictionaryOnSessionNumberBasis(mGameTimeToFirstPopupBySession, sessionNumber);
            if (key > 0)
            {
                mGameTimeToFirstPopup = mGameTimeToFirstPopupBySession.get(key);
            }
            else
            {
                // no config, set default values
                mGameTimeToFirstPopup = 0;
            }
        }
        // check timeBetweenRvAndInter by session
        if (mTimeBetweenRvAndInterBySession != null)
        {
            Integer key = getKeyForDictionaryOnSessionNumberBasis(mTimeBetweenRvAndInterBySession, sessionNumber);
            if (key > 0)
            {
                mTimeBetweenRvAndInter = mTimeBetweenRvAndInterBySession.get(key);
            }
            else
            {
                // no config, set default values
                mTimeBetweenRvAndInter = 0;
            }
        }
        // check resetPopupTimerOnAppOpenBySession by session
        if (mResetPopupTimerOnAppOpenBySession != null)
        {
            Integer key = getKeyForDictionaryOnSessionNumberBasis(mResetPopupTimerOnAppOpenBySession, sessionNumber);
            if (key > 0)
            {
                mResetPopupTimerOnAppOpen = mResetPopupTimerOnAppOpenBySession.get(key);
            }
            else
            {
                // no config, set default values
                mResetPopupTimerOnAppOpen = true;
            }
        }
    }

    /**
     * TreeMap iterates its keys in ascending order, so the loop stops at the first key above
     * sessionNumber and returns the last key at or below it. Example: keys 1, 5 and 10 with
     * session 7 return 5, and session 0 returns 0.
     */
    private <T> Integer getKeyForDictionaryOnSessionNumberBasis(TreeMap<Integer, T> dictionary, long sessionNumber)
    {
        Integer key = 0;
        for (Integer sessionFrom : dictionary.keySet())
        {
            if (sessionNumber < sessionFrom)
            {
                break;
            }
            key = sessionFrom;
        }
        return key;
    }

    /**
     * Keys that are not integers are skipped with a log, and values that are not ints become 0.
     * The result is null only for a null object; an empty object gives an empty map, which leads
     * to the default values.
     */
    private TreeMap<Integer, Integer> getIntegerTreeMapFromJson(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }
        TreeMap<Integer, Integer> treeMap = new TreeMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext();)
        {
            String key = it.next();
            if (!TTPUtils.isInteger(key))
            {
                Log.e(TAG, "getIntegerTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }
            int sessionFrom = Integer.parseInt(key);
            treeMap.put(sessionFrom, json.optInt(key, 0));
        }
        return treeMap;
    }

    /**
     * Works like the integer version, except that values which are not booleans become true, the
     * same default as mResetPopupTimerOnAppOpen.
     */
    private TreeMap<Integer, Boolean> getBooleanTreeMapFromJson(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }
        TreeMap<Integer, Boolean> treeMap = new TreeMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext();)
        {
            String key = it.next();
            if (!TTPUtils.isInteger(key))
            {
                Log.e(TAG, "getBooleanTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }
            int sessionFrom = Integer.parseInt(key);
            treeMap.put(sessionFrom, json.optBoolean(key, true));
        }
        return treeMap;
    }

    /**
     * Each value is read as a string and parsed as an array, so both an array and a string holding
     * one work. Entries that fail to parse are skipped.
     */
    private TreeMap<Integer, JSONArray> getJsonArrayTreeMapFromJson(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }
        TreeMap<Integer, JSONArray> treeMap = new TreeMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext();)
        {
            String key = it.next();
            if (!TTPUtils.isInteger(key))
            {
                Log.e(TAG, "getJsonArrayTreeMapFromJson: incorrect session number in config: " + key);
                continue;
            }
            String strJsonArray = json.optString(key);
            try
            {
                JSONArray jsonArray = new JSONArray(strJsonArray);
                int sessionFrom = Integer.parseInt(key);
                treeMap.put(sessionFrom, jsonArray);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "getJsonArrayTreeMapFromJson: incorrect array in session config: " + key);
            }
        }
        return treeMap;
    }


    @Override
    public boolean shouldSendRevenue()
    {
        // Revenue is reported only when no ad is on screen and no source holds the slot. That
        // excludes the time between onRequestShow and onDidShow.
        Log.d(TAG, String.format("shouldSendRevenue:mAdShowing=%s source=%s", mAdShowing, mCurrentlyShowingSource));
        return (!mAdShowing && (mCurrentlyShowingSource == TTPsourceType.TTP_NONE));
    }

    @Override
    public boolean cacheAdsOnShow()
    {
        Log.d(TAG, String.format("cacheAdsOnShow:%s", mCacheAdsOnShow));
        return mCacheAdsOnShow;
    }

    // AdShow Time Tracking
    private void startTrackingAdShow()
    {
        // Starts the first timed stretch at once using the wall clock in milliseconds, then binds
        // to the first activity that reports a lifecycle event.
        Log.d(TAG, "startTrackingAdShow::");
        if (shouldTrackAdShow())
        {
            mAdShowTimeTrackingStarted = true;
            mAdShowActivityPaused = false;
            mAdShowStartTimestamp = System.currentTimeMillis();
            Log.d(TAG, "startTrackingAdShow::mAdShowStartTimestamp=" + mAdShowStartTimestamp);
            mAdShowActivityClassName = "";
            mAppLifeCycleMgr.registerAdShowListener(new TTPAppLifeCycleMgr.AdShowListener()
            {
                @Override
                public void onResume(String activityClassName)
                {
                    Log.d(TAG, "AdShow::onResume:" + activityClassName);
                    // The first resume only binds the activity, because timing already started in
                    // startTrackingAdShow.
                    if (mAdShowActivityClassName.isEmpty())
                    {
                        mAdShowActivityClassName = activityClassName;
                        return;
                    }
                    if (!mAdShowActivityClassName.equals(activityClassName))
                    {
                        return;
                    }
                    resumeTrackingAdShow();
                }

                @Override
                public void onPaused(String activityClassName)
                {
                    Log.d(TAG, "AdShow::onPaused:" + activityClassName);
                    // The first pause binds the activity and then goes on to close the running
                    // stretch.
                    if (mAdShowActivityClassName.isEmpty())
                    {
                        mAdShowActivityClassName = activityClassName;
                    }
                    if (!mAdShowActivityClassName.equals(activityClassName))
                    {
                        return;
                    }
                    pauseTrackingAdShow();
                }
            });
        }
    }

    private void pauseTrackingAdShow()
    {
        // Adds the time since the last start or resume. Example: shown at 0 ms, paused at 4000,
        // resumed at 10000 and closed at 13500 gives 4000 + 3500 = 7500 ms.
        long trackedPeriod = System.currentTimeMillis() - mAdShowStartTimestamp;
        mTrackedAdShowTime += trackedPeriod;
        mAdShowActivityPaused = true;
        Log.d(TAG, "pauseTrackingAdShow::tracked period=" + trackedPeriod + "; total time=" + mTrackedAdShowTime);
    }

    private void resumeTrackingAdShow()
    {
        mAdShowStartTimestamp = System.currentTimeMillis();
        mAdShowActivityPaused = false;
        Log.d(TAG, "resumeTrackingAdShow::mAdShowStartTimestamp=" + mAdShowStartTimestamp);
    }

    private boolean shouldTrackAdShow()
    {
        Log.d(TAG, String.format("shouldTrackAdShow, source=%s location=%s adProvider=%s",
                mCurrentlyShowingSource, mAdLocation, mAdProvider));
        boolean show = false;

        if (mCurrentlyShowingSource == TTPsourceType.TTP_INTERSTITIAL ||
                mCurrentlyShowingSource == TTPsourceType.TTP_RV ||
                mCurrentlyShowingSource == TTPsourceType.TTP_OPENADS ||
                mCurrentlyShowingSource == TTPsourceType.TTP_REWARDED_INTERSTITIAL)
        {
            // Tracking needs a provider from the three-argument onShow and mAdShowing from
            // onDidShow. No other source types are ever tracked.
            show = (mAdProvider != null) && mAdShowing;
        }

        return show;
    }

    private void sendAdShowTimeEvent()
    {
        Log.d(TAG, "sendAdShowTimeEvent::");

        // No event is sent without analytics or when no time was tracked, but the reset below
        // still happens.
        if (mAnalytics != null && mTrackedAdShowTime > 0)
        {
            try
            {
                JSONObject params = new JSONObject();
                params.put("location", mAdLocation);
                params.put("adProvider", mAdProvider);
                params.put("adType", mCurrentlyShowingSource);
                // Milliseconds are divided by 1000 with truncation, so 7500 ms is logged as 7.
                params.put("adTime", mTrackedAdShowTime / 1000);
                params.put("sessionIndex", mSessionMgr != null ? mSessionMgr.getSessionNumber() : 0L);
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_FIREBASE, "adDisplayTime", params, false, false);

            }
            catch (JSONException e)
            {
                Log.e(TAG, "failed to create params for sendAdShowTimeEvent event. exception - " + e);
                e.printStackTrace();
            }
        }

        // reset and unregister
        mAdLocation = null;
        // These fields are reset whether or not an event was sent, so the next ad starts from zero
        // and no longer gets this ad's lifecycle listener.
        mAdProvider = null;
        mTrackedAdShowTime = 0L;
        mAdShowActivityClassName = "";
        mAppLifeCycleMgr.unregisterAdShowListener();

    }
}
