/*
 * Manages one promotion page, the "moreApps" location, from fetching its JSON to showing it in a
 * web view. On resume or reconnect, a single-thread executor downloads the JSON from the
 * configured server, or reads the cached content.json, and parses it into a fresh PromotionPage.
 * When that page reports its resources loaded, onPromotionLoaded copies the skin into the
 * location's cache folder, writes content.json and marks the location ready. showStand checks the
 * popup manager, connectivity, the shown flag and readiness, then opens TTPEmptyActivity.
 * showStandFromAnotherActivity starts the web view on that activity's UI thread. The ready set is
 * guarded by synchronized(this), and downloads are held back until remote configuration arrives
 * whenever RemoteConfig is enabled.
 */
package com.privotec.ttplugins.promotion;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import com.privotec.ttplugins.promotion.unity.TTPUnityPromotionDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.activities.TTPEmptyActivity;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.enums.TTPsourceType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.Stand;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPageImpl extends AppLifeCycleOptionalListener implements Stand,
        PromotionPage.Listener, TTPConnectivityManager.Listener, RemoteConfig.Listener, Elephant.Listener{
    /**
     * Middle part of the download URL, which is built as server domain + this path + store + "/" +
     * app id + query string.
     */
    private final static String STAND_SERVER_SUBPATH = "/stand/remote-config/v1/";
    /**
     * The only key setup puts into mPromotions, the location showStand and isStandReady always
     * use, and the name of its cache subfolder.
     */
    private final static String STAND_LOCATION_NAME = "moreApps";
    /**
     * Used as mServerDomain when the "promotion" configuration has no serverDomain value.
     */
    private final static String DEFAULT_DOMAIN_GATEWAY = "gateway.promo-sdk.example";
    /**
     * Remote config keys this object subscribes to; onRemoteConfigReady reads only disableAds.
     */
    private static final String[] mRemoteParameters = {"disableAds"};
    private static final Set<String> mRemoteParametersSet = new HashSet<>(Arrays.asList(mRemoteParameters));

    private static final String TAG = PromotionPageImpl.class.getSimpleName();

    /**
     * Notified in insertion order: the TTPUnityPromotionDelegate (when a messenger is registered)
     * before the popup listener, then anything added later.
     */
    private List<Stand.Listener> mListeners;
    private String mStore;
    private TTPAppInfo mAppInfo;
    /**
     * Maps a location name to its page; downloadPromotionPage replaces the entry with a new page
     * on every download, so callbacks look up the current instance here.
     */
    private Map<String, PromotionPage> mPromotions;
    /**
     * Locations whose content.json has been written; every read and write after creation happens
     * inside synchronized(this), because downloads run on the executor while show and lifecycle
     * calls come from other threads.
     */
    private Set<String> mReadyPromotionTypes;
    /**
     * One worker thread, so queued downloads run one at a time in submission order.
     */
    private ExecutorService mExecutionPool;

    /**
     * True from setup, when RemoteConfig is enabled, until onRemoteConfigReady; while true,
     * downloadPromotionPages returns without doing anything.
     */
    private boolean mWaitForRemote;

    private String mServerDomain;
    /**
     * Set once a show has been handed to the web view and cleared in onWebViewClosed; it refuses a
     * second show with ALREADY_SHOWN and stops onPromotionLoaded from touching files while the
     * page is on screen.
     */
    private boolean mShown;
    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private TTPAppLifeCycleMgr mAppLifeCycleMgr;
    private TTPLocalStorage mLocalStorage;
    private Analytics mAnalytics;
    private TTPSessionMgr mSessionManager;
    private PromotionPageWebView mWebView;
    /**
     * ETags from the latest server responses, kept in memory per location until onPromotionLoaded
     * saves the content and stores them as "ETag-<location>".
     */
    private Map<String, String> mEtags;
    private PrivacySettings mPrivacySettings;
    private TTIDProvider mTTIDProvider;
    /**
     * Holds the location passed to showStand until the web view closes.
     */
    private String mLocation;
    private ImpressionSender mImpressionSender;

    private AdUnitMgr mAdUnitMgr;
    /**
     * Cache root: "skins/<md5 of skin URL>" holds downloaded skins, and "<location>/" holds a copy
     * of the current skin, content.json and an empty marker file named by that md5.
     */
    private String mCacheDir;
    private TTPFileUtils mFileUtils;
    private TTPConnectivityManager mConnectivityManager;

    /**
     * Cleared when remote config sets disableAds; while false, downloadPromotionPages stops before
     * fetching anything.
     */
    private boolean mEnabled;

    private TTPServiceManager.ServiceMap mServiceMap;
    private PopupMgr mPopupMgr;
    private PopupNotifier mPopupNotifier;
    /**
     * Bridges stand events to the popup services: it tells the manager the stand is showing or
     * closed, and pauses or resumes other popups through the notifier.
     */
    private Stand.Listener mPopupMgrStandListener = new Stand.Listener() {

        @Override
        public void onWillShow() {
            if (null != mPopupMgr) {
                mPopupMgr.onShow(TTPsourceType.TTP_STAND);
            }

            if (null != mPopupNotifier) {
                mPopupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, PromotionPageImpl.this.getClass().getSimpleName());
            }
        }

        @Override
        public void onDidClose() {

            if (null != mPopupMgr) {
                mPopupMgr.onClose(TTPsourceType.TTP_STAND);
            }

            if (null != mPopupNotifier) {
                mPopupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, PromotionPageImpl.this.getClass().getSimpleName());
            }
        }

        @Override
        public void onDidFailShow(Stand.Listener.FailReason reason) {
            // POPUPS_MGR_DECLINED happens before onRequestShow is called, so only failures after a
            // granted request are reported back to the manager.
            if (reason != Stand.Listener.FailReason.POPUPS_MGR_DECLINED && null != mPopupMgr) {
                mPopupMgr.onShowFailed(TTPsourceType.TTP_STAND);
            }
        }

        @Override
        public void onFailLoading(String promotionType) {

        }

        @Override
        public void onLoaded() {

        }
    };
    /**
     * Time in milliseconds of the last "Impression" event; zero means none is open, and Close then
     * reports a duration of 0.
     */
    private long startEventTime;

    /**
     * Leaves every field null; setup must run before any other call, or for example addListener
     * throws on the null list.
     */
    PromotionPageImpl() {

    }

    public PromotionPageImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject promotionPageArgs) {
        setup(serviceMap, promotionPageArgs);
    }

    @Override
    public void addListener(Stand.Listener listener) {
        // No duplicate check, so a listener added twice receives each event twice.
        mListeners.add(listener);
    }

    /**
     * Of the services fetched here, the popup manager, notifier, analytics, TTID provider and
     * local storage are null-checked in places, while app info, the connectivity manager and
     * TTPConfiguration are used directly and must be registered.
     */
    private void initialize(TTPServiceManager.ServiceMap serviceMap, JSONObject promotionPageArgs) {
        mReadyPromotionTypes = new HashSet<>();
        mServiceMap = serviceMap;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAppLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        mHttpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        mSessionManager = serviceMap.getService(TTPSessionMgr.class);
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        mTTIDProvider = serviceMap.getService(TTIDProvider.class);
        mConnectivityManager = serviceMap.getService(TTPConnectivityManager.class);
        mPopupMgr = serviceMap.getService(PopupMgr.class);
        mPopupNotifier = serviceMap.getService(PopupNotifier.class);

        // Defaults to "google"; it becomes a path segment of the download URL and is passed to
        // each web view.
        mStore = promotionPageArgs.optString("store", "google");
        mShown = false;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        // Every cache path below is built by string concatenation on this root, which ends with a
        // slash.
        mCacheDir = mAppInfo.getCacheDir() + "/ttpsdk/promoPage/";
        mEtags = new HashMap<>();
        mImpressionSender = new ImpressionSender(mHttpConnectorFactory);

        mAdUnitMgr = new AdUnitMgr(mAppInfo, mServiceMap);

        mExecutionPool = Executors.newSingleThreadExecutor();
        mPromotions = new HashMap<>();
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        JSONObject promotionConfiguration = configuration.getConfiguration("promotion");
        // The "promotion" configuration object must exist, because optString is called on it
        // without a null check.
        mServerDomain = promotionConfiguration.optString("serverDomain", DEFAULT_DOMAIN_GATEWAY);

        mWaitForRemote = false;
        mEnabled = true;

        mListeners = new ArrayList<>();
    }

    /**
     * Final, so the fixed order below stays intact, while the package-private hooks
     * createFileUtils, createPromotionPage, executeRunnable and getWebView can still be
     * overridden.
     */
    final void setup(TTPServiceManager.ServiceMap serviceMap, JSONObject promotionPageArgs) {
        initialize(serviceMap, promotionPageArgs);

        // File utilities must exist before any callback can reach onPromotionLoaded or
        // downloadPromotionPage, which both write through them.
        mFileUtils = createFileUtils();
        mConnectivityManager.addListener(this);
        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycleMgr.register(this);

        // With enabled remote config, downloads wait for onRemoteConfigReady; otherwise the first
        // onResume starts them.
        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            mWaitForRemote = true;
            remoteConfig.addListener(this, mRemoteParametersSet);
        }

        // Seeds the location with an unparsed page, so downloadPromotions has a key to fetch; the
        // first download replaces it.
        PromotionPage promotion = createPromotionPage(mAppInfo, mAdUnitMgr);
        mPromotions.put(STAND_LOCATION_NAME, promotion);

        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            addListener(new TTPUnityPromotionDelegate(unityMessenger));
        }

        // Added after the Unity delegate, so the popup services hear each event after that
        // delegate does.
        addListener(mPopupMgrStandListener);
        Elephant elephant = serviceMap.getService(Elephant.class);
        if (null != elephant) {
            elephant.addListener(this);
        }
    }

    /**
     * Runs when a page reports its resources loaded; each failed step notifies onFailLoading and
     * leaves the location out of the ready set.
     */
    @Override
    public void onPromotionLoaded(String promotionType) {
        Log.e(TAG, "PromotionPageImpl::onLocationLoaded - " + promotionType);
        PromotionPage promotionPage = mPromotions.get(promotionType);
        if (promotionPage == null) {
            Log.e(TAG, "internal error - recieved onLocationLoaded for promotion page that is not in promotion page locations - " + promotionType);
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }
            return;
        }

        // While the page is on screen, its folder is left alone; the location stays not ready and
        // its ETag stays unsaved.
        if (mWebView != null && mWebView.isDisplayed() && mShown) {
            Log.v(TAG, "location already displayed. will not take any actions - " + promotionType);
            return;
        }
        JSONObject json = promotionPage.toJson();
        if (json == null) {
            Log.e(TAG, "failed to create json object for location - " + promotionType);
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }
            return;
        }
        String contentJsonString = json.toString();
        if (contentJsonString == null) {
            Log.e(TAG, "failed to create json string for location - " + promotionType);
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }
            return;
        }

        // The skin is copied first because createPromotionType clears the location folder when the
        // skin changes, which would delete a content.json written earlier.
        if (createPromotionType(promotionType) == false) {
            Log.e(TAG, "failed to create location folder with skin - " + promotionType);
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }
            return;
        }

        if (mFileUtils.saveStringToFile(mCacheDir + promotionType + "/" + "content.json", contentJsonString) == false) {
            Log.e(TAG, "failed to create content.json for location - " + promotionType);
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }

            return;
        }

        // The location counts as ready only once content.json is on disk.
        synchronized (this) {
            mReadyPromotionTypes.add(promotionType);
        }

        // Listeners hear onLoaded only while online, matching isPromotionReady's connectivity
        // check; offline, the ready set is updated silently.
        if(mConnectivityManager.isConnectedToTheInternet()){
            for (Stand.Listener listener : mListeners) {
                listener.onLoaded();
            }
        }

        // The ETag is persisted only after its content is in the cache, so the If-None-Match sent
        // next time always refers to content.json on disk.
        String eTag = mEtags.get(promotionType);
        if (eTag != null && !eTag.isEmpty() && mLocalStorage != null) {
            mLocalStorage.setString("ETag-" + promotionType, eTag);
            mEtags.remove(promotionType);
        }
    }

    /**
     * Removing the location lets the next downloadPromotions call fetch it again.
     */
    @Override
    public void onPromotionLoadFailed(String promotionType) {
        synchronized (this) {
            mReadyPromotionTypes.remove(promotionType);
        }

        for (Stand.Listener listener : mListeners) {
            listener.onFailLoading(promotionType);
        }
    }

    @Override
    public void onClick(String promotionType) {
        sendUiInteractionEvent("Click");
    }

    @Override
    public void onImpression(String impressionUrl) {
        mImpressionSender.sendImpression(impressionUrl);
    }

    TTPFileUtils createFileUtils() {
        return new TTPFileUtils();
    }

    /**
     * An unknown location counts as not on disk.
     */
    private boolean verifyPromotionPageOnDisk(String promotionType) {
        PromotionPage promotion = mPromotions.get(promotionType);
        return promotion != null ? promotion.verifyOnDisk() : false;
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.e(TAG, "PromotionPageImpl::onResume");
        Set<String> promotionTypes;
        synchronized (this) {
            // A copy is iterated because onPromotionLoadFailed, called in the loop, removes
            // entries from the real set.
            promotionTypes = new HashSet<>(mReadyPromotionTypes);
        }

        for (String promotionType : promotionTypes) {
            if (verifyPromotionPageOnDisk(promotionType) == false) {
                Log.e(TAG, "PromotionPageImpl::onResume promotion appears ready - " + promotionType + " although resources for this location are missing. failing location.");
                for (Stand.Listener listener : mListeners) {
                    listener.onFailLoading(promotionType);
                }
            }
            // Ready locations with a ready ad unit are announced again; the rest are dropped from
            // the ready set so the downloadPromotions call below refetches them.
            PromotionPage promotionPage = mPromotions.get(promotionType);
            if (promotionPage != null && promotionPage.isAdUnitReady()) {
                for (Stand.Listener listener : mListeners) {
                    listener.onLoaded();
                }
            }
            else {
                onPromotionLoadFailed(promotionType);
            }

        }
        // A new session asks the server; otherwise downloadPromotionPage reads only the cached
        // content.json.
        final boolean newSession = TTPSessionMgr.isNewSession(sessionState);
        downloadPromotions(newSession);
    }

    /**
     * Picks the not-ready locations under the lock on the calling thread, then does the network
     * and file work on the executor.
     */
    private void downloadPromotions(final boolean newSession) {
        final ArrayList<String> promotionsToDownload = new ArrayList<>();
        synchronized(this) {
            for (String promotionType : mPromotions.keySet()) {
                if (!mReadyPromotionTypes.contains(promotionType)) {
                    promotionsToDownload.add(promotionType);
                }
            }
        }

        executeRunnable(new Runnable() {
            @Override
            public void run() {
                downloadPromotionPages(promotionsToDownload, newSession);
            }
        });

    }

    /**
     * Package-private so an override can run the work another way.
     */
    void executeRunnable(Runnable runnable) {
        mExecutionPool.submit(runnable);
    }

    /**
     * Anything other than landscape, square or undefined included, is reported as portrait, so
     * downloadPromotionPage only ever sees these two values.
     */
    private String getOrientation() {
        int currentOrientation = mAppInfo.getActivity().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    /**
     * Width in dp: real metrics include system bars on API 17 and later; for example, 1080 px at
     * density 2.625 gives (int) 411.43 = 411.
     */
    @SuppressWarnings("deprecation")
    private int getDeviceWidth(){
        int width;

        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            width = metrics.widthPixels;
        }else{
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
        }

        return (int)(width / metrics.density);
    }

    /**
     * Same as the width; for example, 2340 px at density 2.625 gives (int) 891.43 = 891.
     */
    @SuppressWarnings("deprecation")
    private int getDeviceHeight(){
        int height;

        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            height = metrics.heightPixels;
        }else{
            mAppInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            height = metrics.heightPixels;
        }

        return (int)(height / metrics.density);
    }

    /**
     * A new connector per request, so getHeader reads the headers of that request alone.
     */
    private HttpConnector getConnector()
    {
        return mHttpConnectorFactory.createHttpConnector();
    }

    /**
     * Each call returns a new page that reports back to this object through
     * PromotionPage.Listener.
     */
    PromotionPage createPromotionPage(TTPAppInfo appInfo, AdUnitMgr adUnitMgr) {
        return new PromotionPage(mServiceMap, adUnitMgr, this);
    }

    /**
     * Makes the location folder hold the current skin. If the skin URL hashes to H and
     * "<location>/H" exists, nothing changes; otherwise the folder is cleared, "skins/H" is copied
     * in and an empty marker file "H" is written.
     */
    boolean createPromotionType(String promotionType) {
        PromotionPage page = mPromotions.get(promotionType);
        if (page == null) {
            Log.v(TAG, "unknown promotion type/location" + promotionType);
            return false;
        }

        String skinHash = TTPUtils.md5(page.getSkinUrl());

        if(mFileUtils.isFileExist(mCacheDir + promotionType + "/" + skinHash) == true){
            Log.v(TAG, "most current skin already exists in disk. will not download or change.");
            return true;
        }

        // Clearing first keeps files from an older skin out of the new copy.
        mFileUtils.clearDir(mCacheDir + promotionType);

        boolean success = mFileUtils.copyDirContent(mCacheDir + "skins/" + skinHash, mCacheDir + promotionType);
        if(success) {
            // The marker is written only after a successful copy, so a failed copy is retried next
            // time instead of being treated as current.
            mFileUtils.saveStringToFile(mCacheDir + promotionType + "/" + skinHash, "");
            return true;
        }

        Log.e(TAG, "failed to copy skin from skin folder to location folder.");
        return false;
    }

    /**
     * On reconnect, every location is queued with a server fetch, and already-ready ones only get
     * onLoaded. On disconnect, listeners hear that each ready location failed, but the set is
     * unchanged, so the next reconnect reports them loaded again.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {

            mExecutionPool.submit(new Runnable() {
                @Override
                public void run() {
                    downloadPromotionPages(new ArrayList<>(mPromotions.keySet()), true);
                }
            });
        } else {
            synchronized (this) {
                for (String promotionType : mReadyPromotionTypes) {
                    for (Stand.Listener listener : mListeners) {
                        listener.onFailLoading(promotionType);
                    }
                }
            }
        }
    }

    /**
     * Fetches the location's JSON from the server on a new session, or from cache otherwise,
     * parses it into a new page and starts that page's resource download.
     */
    private void downloadPromotionPage(String promotionType, boolean newSession) {
        String jsonObjectString = null;

        if(newSession){

            String orientation = getOrientation();
            int width = getDeviceWidth();
            int height = getDeviceHeight();


            // Orders the sizes to match the orientation whatever way the display reports them; for
            // example, portrait with 891x411 becomes width 411 and height 891.
            switch (orientation)
            {
                case "portrait":
                {
                    int shortSize = (width < height) ? width : height;
                    int longSize = (height > width) ? height : width;
                    width = shortSize;
                    height = longSize;
                    break;
                }
                case "landscape":
                {
                    int longSize = (width < height) ? height : width;
                    int shortSize = (height > width) ? width : height;
                    width = longSize;
                    height = shortSize;
                    break;
                }
                default:
                    Log.e(TAG, "orientation is not landscape or portrait, url will contain the current original width and height");
                    break;
            }

            // load the promotion page json, reusing the stored ETag if there is one
            HashMap<String, String> requestHeaders = null;
            // A stored ETag is sent as If-None-Match so the server can skip unchanged content.
            final String eTagLookupName = "ETag-" + promotionType;
            String eTagValue = mLocalStorage.getString(eTagLookupName);
            if (eTagValue != null) {
                requestHeaders = new HashMap<>(1);
                requestHeaders.put("If-None-Match", eTagValue);
            }

            HttpConnector connector = getConnector();
            // Example: <domain>/stand/remote-config/v1/google/<app
            // id>?orientation=portrait&deviceWidth=411&deviceHeight=891&ttPluginsVersion=<sdk
            // version>&osVersion=<API level>.
            String url = mServerDomain + STAND_SERVER_SUBPATH + mStore
                    + "/" + mAppInfo.getAppId()
                    + "?orientation=" + orientation + "&deviceWidth=" + width + "&deviceHeight=" + height + "&ttPluginsVersion=" + TTPServiceManager.getTTPVersion() + "&osVersion=" + Build.VERSION.SDK_INT;
            jsonObjectString = connector.startDownload(url, requestHeaders);
            // Held in memory only; onPromotionLoaded persists it once the content has been cached.
            String newEtag = connector.getHeader("ETag");
            if (newEtag != null) {
                mEtags.put(promotionType, newEtag);
            }
        }

        // Reached when the session is not new or the server gave no body.
        if (jsonObjectString == null) {
            jsonObjectString = mFileUtils.getStringFromFile(mCacheDir + promotionType + "/content.json");
            // An ETag held from an earlier download belongs to content that never reached the cache.
            mEtags.remove(promotionType);
        }

        if (jsonObjectString == null) {
            Log.e(TAG, "promotion page for type - " + promotionType + " was not found remotely or locally - will not display for this location.");
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }
            return;
        }

        // Registered before parsing, so onPromotionLoaded for this location finds this instance;
        // if parsing fails, the unparsed page stays registered.
        PromotionPage page = createPromotionPage(mAppInfo, mAdUnitMgr);
        mPromotions.put(promotionType, page);

        try {
            if (page.fromJson(new JSONObject(jsonObjectString)) == false) {
                throw new JSONException("fromJson failed");
            }
        } catch (JSONException e) {
            Log.e(TAG, "failed to parse content.json for type - " + promotionType + ". will not display this location. Exception - " + e.getMessage());
            for (Stand.Listener listener : mListeners) {
                listener.onFailLoading(promotionType);
            }
            return;
        }

        // If the page is on screen, the new page is parsed and registered but its resources are
        // not fetched, and the location stays not ready.
        if (mWebView != null && mWebView.isDisplayed()) {
            Log.w(TAG, "promotion type - " + promotionType + " - was asked to download but is already displayed on screen. will not download.");
            return;
        }

        // Its result reaches onPromotionLoaded or onPromotionLoadFailed through the listener
        // passed in createPromotionPage.
        page.startDownload(promotionType);
    }

    /**
     * Returns at once while remote config is pending or ads are disabled; ready locations only
     * re-announce onLoaded.
     */
    private void downloadPromotionPages(ArrayList<String> promotionTypes, boolean newSession) {
        if (mWaitForRemote || !mEnabled) {
            Log.v(TAG, "downloadPromotionPages:: will not continue - mWaitForRemote = " + mWaitForRemote + ", mEnabled = " + mEnabled);
            return;
        }

        // Iterates a copy of the list it was given.
        for (String promotionType : new ArrayList<>(promotionTypes)) {
            boolean ready;
            synchronized (this) {
                ready = mReadyPromotionTypes.contains(promotionType);
            }
            if (!ready) {
                downloadPromotionPage(promotionType, newSession);
            } else {
                for (Stand.Listener listener : mListeners) {
                    listener.onLoaded();
                }
            }
        }
    }

    /**
     * Sends a "uiInteraction" analytics event for the promotion popup, and times the span from
     * Impression to Close.
     */
    private void sendUiInteractionEvent(String uiAction) {

        Log.d(TAG, "sendUiInteractionEvent: " + uiAction);
        JSONObject addedEvent = new JSONObject();
        try {
            addedEvent.put("UIAction",uiAction);
            addedEvent.put("UILocation", "moreApps");
            addedEvent.put("UIName", "promotionPage");
            addedEvent.put("UIType", "Popup");

            // Example: Impression at 10,000 ms and Close at 73,500 ms give (73,500 - 10,000) /
            // 1000 = 63 seconds after integer division; a Close with no open Impression reports 0.
            if(uiAction.equals("Impression")){
                startEventTime = new DateTime().getMillis();
            }else if(uiAction.equals("Close")){
                long eventDuration = startEventTime != 0 ? (new DateTime().getMillis() - startEventTime) / 1000: 0;
                startEventTime = 0;
                addedEvent.put("eventDuration", eventDuration);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "sendUiInteractionEvent: " + uiAction + " addedEvent=" + addedEvent);
        if(mAnalytics != null) {
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_DELTA_DNA,
                    "uiInteraction",
                    addedEvent,
                    false, true);
        }
    }

    /**
     * Logged on each close with no parameters.
     */
    private void logUsageDurationEvent() {
        if (mAnalytics != null) {
            mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS,
                    "TT Stand Usage / Duration",
                    null,
                    false, true);        }
    }

    /**
     * The shown flag is cleared before listeners run, so a show requested from onDidClose is not
     * refused as ALREADY_SHOWN.
     */
    private void onWebViewClosed() {
        mShown = false;
        sendUiInteractionEvent("Close");
        logUsageDurationEvent();

        for (Stand.Listener listener : mListeners) {
            listener.onDidClose();
        }
        mLocation = null;
    }

    /**
     * A new web view for each show, whose close delegate leads back to onWebViewClosed.
     */
    PromotionPageWebView getWebView(PromotionPage promotionPage) {
        PromotionPageWebView webView = new PromotionWebViewForActivity(mStore,mAnalytics, mAppLifeCycleMgr);
        webView.setDelegate(new TTPFormWebView.TTFormDelegate() {

            @Override
            public void onClosed(JSONObject data) {
                onWebViewClosed();
            }
        });
        return webView;
    }

    /**
     * Ready means online, in the ready set and registered in mPromotions; isStandReady skips the
     * connectivity part.
     */
    private boolean isPromotionReady(String promotionType) {
        Log.e(TAG, "PromotionPageImpl::isPromotionReady - " + promotionType);

        if(!mConnectivityManager.isConnectedToTheInternet())
            return false;

        synchronized (this) {
            if (!mReadyPromotionTypes.contains(promotionType)) {
                return false;
            }

            PromotionPage page = mPromotions.get(promotionType);
            if (page == null) {
                Log.v(TAG, "unknown promotion type/location" + promotionType);
                return false;
            }

            return true;
        }
    }

    /**
     * Checks run in a fixed order: popup manager, connectivity, shown flag, readiness. Each
     * refusal reports one FailReason and returns false.
     */
    private boolean showPromotionType(String promotionType) {
        Log.e(TAG, "PromotionPageImpl::show - " + promotionType);
        TTPBreadCrumbs.writeBreadCrumb("PromotionPageImpl::showPromotionType promotionType: " + promotionType);

        // A refusal here comes before onRequestShow, which is why the popup listener does not
        // report it back to the manager.
        if (null != mPopupMgr && !mPopupMgr.shouldShow(TTPsourceType.TTP_STAND)) {
            for (Stand.Listener listener : mListeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.POPUPS_MGR_DECLINED);
            }

            return false;
        }

        if (null != mPopupMgr) {
            mPopupMgr.onRequestShow(TTPsourceType.TTP_STAND);
        }
        // From here on, the manager has recorded a request, so later failures reach it through
        // onShowFailed.
        if (!mConnectivityManager.isConnectedToTheInternet()) {
            for (Stand.Listener listener : mListeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.NETWORK_UNAVAILABLE);
            }
            return false;
        }

        if (mShown) {
            for (Stand.Listener listener : mListeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.ALREADY_SHOWN);
            }
            return  false;
        }

        if (!isPromotionReady(promotionType)) {
            for (Stand.Listener listener : mListeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.NOT_READY);
            }
            return false;
        }


        // True means the show was handed to TTPEmptyActivity, which receives this object and the
        // location, not that the page is already on screen.
        TTPEmptyActivity.openActivityForPromotion(mAppInfo.getActivity(), this, promotionType, mAppLifeCycleMgr);
        return true;

    }

    /**
     * Called with the activity that will host the page. The web view is built on the calling
     * thread and started on the activity's UI thread.
     */
    @Override
    public void showStandFromAnotherActivity(final Activity activity, final String promotionType) {

        Log.d(TAG, "showStandFromAnotherActivity::vokrut:");


        Log.d(TAG, "showStandFromAnotherActivity::vokrut:promotionType=" + promotionType + " promotionTypeTTPEmptyActivity=" + TTPEmptyActivity.getPromotionType());

        final PromotionPage promotionPage = mPromotions.get(promotionType);
        if (promotionPage == null) {
            Log.e(TAG, "show failed, promotion type '"  + promotionType + "' is unknown");
            for (Stand.Listener listener : mListeners) {
                listener.onDidFailShow(Stand.Listener.FailReason.PROMOTION_PATH_UNKNOWN);
            }
            return;
        }

        final String promotionPageUrl = promotionPage.getPromotionPagePath();

        // Replaces any earlier web view; onPromotionLoaded and downloadPromotionPage check this
        // one for isDisplayed.
        mWebView = getWebView(promotionPage);

        // The runnable may run later, so everything it needs is captured from fields and final
        // parameters.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mWebView != null) {

                    TTPGameTimeManager gameTimeManager = mServiceMap.getService(TTPGameTimeManager.class);

                    // "NA" is sent when no TTID provider is registered.
                    String ttidStr = "NA";
                    if (mTTIDProvider != null) {
                        ttidStr = mTTIDProvider.getTTID();
                    }

                    // onWillShow comes before the impression and the start, so other popups are
                    // paused before the page appears.
                    for (Stand.Listener listener : mListeners) {
                        listener.onWillShow();
                    }

                    sendUiInteractionEvent("Impression");

                    PromotionPageWebView.PromoInfo promoInfo = new PromotionPageWebView.PromoInfo(promotionType, ttidStr,
                            mAppLifeCycleMgr.getSessionNumber(),
                            gameTimeManager.getTotalGameTime());

                    mWebView.start(promotionPageUrl, activity, promoInfo, promotionPage);

                } else {
                    mShown = false;
                    for (Stand.Listener listener : mListeners) {
                        listener.onDidFailShow(Stand.Listener.FailReason.PROMOTION_PATH_UNKNOWN);
                    }
                }
            }
        });

        // Set right after posting, before the runnable runs, so a repeated show in between is
        // refused as ALREADY_SHOWN.
        mShown = true;
    }

    /**
     * The given location is only recorded; the page shown is always the moreApps one.
     */
    @Override
    public boolean showStand(String location) {
        mLocation = location;
        return showPromotionType(STAND_LOCATION_NAME);
    }

    /**
     * Unlike isPromotionReady, this ignores connectivity.
     */
    @Override
    public boolean isStandReady() {

        synchronized (this) {
            return mReadyPromotionTypes.contains(STAND_LOCATION_NAME);
        }
    }

    /**
     * A missing disableAds key keeps the current state. For example, with ads enabled,
     * {"disableAds":true} turns them off, and a later {} leaves them off. A null config only ends
     * the wait, and downloads then start as a new session.
     */
    @Override
    public void onRemoteConfigReady(JSONObject remoteConfig) {
        if (remoteConfig != null) {
            boolean disableAds = !mEnabled;
            disableAds = remoteConfig.optBoolean("disableAds", disableAds);
            mEnabled = !disableAds;
            if (disableAds) {
                Log.v(TAG,"disabling due to remote configuration");

            }
        }

        mWaitForRemote = false;
        downloadPromotions(true);
    }

    /**
     * Lets each page filter its ad units against the updated list of installed apps.
     */
    @Override
    public void onInstalledAppsUpdated() {
        for (PromotionPage promotionPage : mPromotions.values()) {
            promotionPage.filterInstalledAdUnits();
        }
    }

}
