/*
 * Builds a registry of plugin services for an Android app, keyed by interface or class, and hands
 * those services out through typed getters. setup must run first. It resolves configuration,
 * registers core helpers in a fixed order, then tries to load each optional module by reflection
 * and registers only the ones that can be constructed. Every service, core or optional, receives
 * the same ServiceMap, so objects built later can look up the ones registered before them, and the
 * map stays shared after setup. When loading ends, an initialization event is logged if analytics
 * is present, and each setup listener is called on its own thread.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.os.StrictMode;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager;
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils;
import com.privotec.ttplugins.ttpcore.common.TTPGameTimeManager;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPPopupNotifier;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.common.testmode.TTPConfigurationTestMode;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Banners;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.CrashTool;
import com.privotec.ttplugins.ttpcore.interfaces.CrossDevicePersistency;
import com.privotec.ttplugins.ttpcore.interfaces.CrossPromotion;
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;
import com.privotec.ttplugins.ttpcore.interfaces.GeoService;
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials;
import com.privotec.ttplugins.ttpcore.interfaces.NativeCampaign;
import com.privotec.ttplugins.ttpcore.interfaces.OpenAds;
import com.privotec.ttplugins.ttpcore.interfaces.PopupMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteFetcher;
import com.privotec.ttplugins.ttpcore.interfaces.RewardedAds;
import com.privotec.ttplugins.ttpcore.interfaces.RewardedInterstitials;
import com.privotec.ttplugins.ttpcore.interfaces.Social;
import com.privotec.ttplugins.ttpcore.interfaces.Stand;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPSetupListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
import com.privotec.ttplugins.ttpcore.rateus.TTPRateUs;
import com.privotec.ttplugins.ttpcore.unity.TTPUnityCoreDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the registry owner and as a TTPService itself, so it reports a version and, once
 * setup registers it, is listed among the map's services.
 */
public class TTPServiceManager implements TTPService
{
    public static final String TT_VERSION_KEY = "ttPluginsVersion";
    private static final String TT_VERSION_VAL = "4.1.0.70";
    private static final String TAG = TTPServiceManager.class.getSimpleName();
    /**
     * Chosen once in setup: the test-mode subclass when testMode is true, otherwise the normal
     * class; getConfiguration reads from it.
     */
    private TTPConfiguration mTtpConfiguration;
    /**
     * Holds the "global" section, or an empty object when that section is missing. It is passed to
     * every reflected service constructor and to the session and sign-in helpers.
     */
    private JSONObject mConfig;
    /**
     * Created inside setup and walked once at its end by notifyFinishedSetup.
     */
    private List<TTPSetupListener> mSetupListeners;
    /**
     * Created in setup; every getter reads it, so a getter called before setup fails on a null
     * map.
     */
    private ServiceMap mServiceMap;
    private TTPRateUs mTTPRateUs;

    /**
     * Fully qualified names of optional modules, resolved at runtime. A name whose class is not on
     * the classpath leaves its service unregistered, and the matching getter then returns null.
     */
    private class ClassPaths
    {
        static final String ANALYTICS = "com.privotec.ttplugins.analytics.TTPAnalytics";
        static final String CRASH_TOOL = "com.privotec.ttplugins.tt_plugins_crashtool.TTPCrashToolImpl";
        static final String PRIVACY_SETTINGS = "com.privotec.ttplugins.ttprivacysettings.TTPPrivacySettings";
        static final String REMOTE_CONFIG = "com.privotec.ttplugins.tt_plugins_remote_config.TTPRemoteConfig";
        static final String APPSFLYER = "com.privotec.ttplugins.tt_plugins_appsflyer.TTPAppsFlyerImpl";
        static final String BILLING = "com.privotec.tt_plugins_billing.TTPBilling";
        static final String POPUP_MGR = "com.privotec.ttplugins.tt_plugins_popupmgr.TTPPopupsMgrImpl";
        static final String ELEPHANT = "com.privotec.ttplugins.tt_plugins_elephant.TTPElephantImpl";
        static final String BANNERS = "com.privotec.ttplugins.tt_plugins_banners.TTPBanners";
        static final String INTERSTITIALS = "com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialImpl";
        static final String REWARDED_ADS = "com.privotec.ttplugins.tt_plugins_rewardedads.TTPRewardedAdsServiceImpl";
        static final String OPEN_ADS = "com.privotec.ttplugins.tt_plugins_openads.TTPOpenAdsImpl";
        static final String REWARDED_INTERSTITIALS = "com.privotec.ttplugins.tt_plugins_rewardedinterstitials.TTPRewardedInterstitialsImpl";
        static final String PROMOTION = "com.privotec.ttplugins.promotion.PromotionPageImpl";
        static final String CROSS_PROMOTION = "com.privotec.ttplugins.tt_plugins_crosspromotion.TTPCrossPromotionImpl";
        static final String NATIVE_CAMPAIGN = "com.privotec.ttplugins.tt_plugins_native_campaign.NativeCampaignImpl";
        static final String ECPM_SERVICE = "com.privotec.ttplugins.ecpm.TTPEcpmService";
        static final String UNITY_MESSENGER = "com.privotec.ttplugins.ttpunity.TTPUnityMessengerImpl";
        static final String SOCIAL = "com.privotec.ttplugins.tt_plugins_social.TTPSocial";
        static final String CROSS_DEVICE_PERSISTENCY= "com.privotec.ttplugins.crossdevicepersistency.TTPCrossDevicePersistencyImpl";
    }

    public void setup(Activity activity, boolean testMode)
    {
        // Captured first so that the logged time_from_setup covers the whole setup, including
        // reflective loading.
        long serviceManagerSetupStartTimeMilli = System.currentTimeMillis();
        TTPUtils.initAdvertisingId(activity);
        mSetupListeners = new ArrayList<>();
        mServiceMap = new ServiceMap();
        // Loaded before anything else because the core delegate, on-demand resources and activity
        // callbacks below all take this messenger; they receive null when it is missing.
        TTPUnityMessenger unityMessenger = getInstanceForClassName(ClassPaths.UNITY_MESSENGER);
        if (unityMessenger != null)
        {
            mServiceMap.put(TTPUnityMessenger.class, unityMessenger);
        } else
        {
            Log.e(TAG, "setup::TTPlugins missed TTPUnityMessenger implementation");
        }
        TTPAppInfo appInfo = new TTPAppInfo(activity);

        if (testMode)
        {
            Log.w(TAG, "WARNING: TTPlugins are set to TEST MODE. Local configurations may not apply.");
            mTtpConfiguration = new TTPConfigurationTestMode(appInfo);
        } else
        {
            mTtpConfiguration = new TTPConfiguration(appInfo);
        }

        // Must follow the configuration choice above, since getConfiguration reads
        // mTtpConfiguration.
        mConfig = getConfiguration("global");

        if (mConfig == null)
        {
            Log.w(TAG, "global config missing! TT Plugins will get default values for missing params.");
            mConfig = new JSONObject();
        }

        // Makes sure later readers always find a store value; an existing value is kept as it is.
        if (!mConfig.has("store" ))
        {
            try
            {
                mConfig.put("store","google");
            }
            catch (JSONException exception)
            {

            }
        }

        // Defaults apply when a key is absent: HTTPS on, strict mode off.
        boolean workWithHttps = mConfig.optBoolean("workWithHttps", true);
        boolean useStrictMode = mConfig.optBoolean("strictMode", false);
        // The policies only log violations through penaltyLog, so enabling them never stops the
        // app. Thread checks cover everything detectable; VM checks cover only leaked SQLite and
        // closable objects.
        if (useStrictMode)
        {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog().build());
        }

        TTPLocalStorage localStorage = new TTPLocalStorage(appInfo.getActivity());
        TTPHttpConnectorFactory httpConnectorFactory = new TTPHttpConnectorFactory(workWithHttps);
        TTPStartup startup = new TTPStartup();
        // Takes the global config and the local storage, so it must be built after both exist.
        TTPSessionMgr sessionMgr = new TTPSessionMgr(mConfig, localStorage);
        TTPUnityCoreDelegate ttpUnityCoreDelegate = new TTPUnityCoreDelegate(unityMessenger);

        // Registration order matters here: a helper that reads from the map in its constructor
        // sees only the entries put before it.
        mServiceMap.put(TTPConfiguration.class, mTtpConfiguration);
        mServiceMap.put(TTPServiceManager.class, this);
        mServiceMap.put(TTPStartup.class, startup);
        mServiceMap.put(TTPAppInfo.class, appInfo);
        mServiceMap.put(TTPLocalStorage.class, localStorage);
        // The core delegate joins the lifecycle manager before the activity callbacks are hooked
        // up, so it receives events from the very first callback.
        TTPAppLifeCycleMgr lifeCycleMgr = new TTPAppLifeCycleMgr(sessionMgr);
        lifeCycleMgr.register(ttpUnityCoreDelegate);
        // Callbacks are registered on the Application, so they fire for every activity of the app,
        // not only the one passed in.
        setActivityCallbacks(activity, lifeCycleMgr, unityMessenger);
        mServiceMap.put(TTPAppLifeCycleMgr.class, lifeCycleMgr);

        mServiceMap.put(TTPSessionMgr.class, sessionMgr);
        mServiceMap.put(TTPHttpConnectorFactory.class, httpConnectorFactory);

        // getAppLifeCycleMgr reads the map, so this line depends on the put a few lines above; if
        // moved before it, the game time manager would receive null.
        mServiceMap.put(TTPGameTimeManager.class, new TTPGameTimeManager(appInfo, getAppLifeCycleMgr()));
        mServiceMap.put(TTPFileUtils.class, new TTPFileUtils());
        // Gets the map itself rather than single services, so it can reach services registered
        // later in this method, optional ones included.
        mServiceMap.put(TTPConnectivityManager.class, new TTPConnectivityManager(appInfo.getActivity(), mServiceMap));
        mServiceMap.put(TTPOnDemandResources.class, new TTPOnDemandResources(appInfo.getActivity(), unityMessenger));

        mServiceMap.put(TTPUnityCoreDelegate.class, ttpUnityCoreDelegate);
        mServiceMap.put(PopupNotifier.class, new TTPPopupNotifier(ttpUnityCoreDelegate));
        // Like the connectivity manager, the geo service keeps the whole map and can see services
        // registered after it.
        mServiceMap.put(GeoService.class, new TTPGeoService(mServiceMap));

        TTPHouseInterstitialFactory.getInstance().init(mServiceMap);
        mTTPRateUs = new TTPRateUs(appInfo);

        // Runs after every core helper is registered, so optional modules can look those helpers
        // up in their constructors.
        setupExternalServices();

        // Read back from the map, so it is null when the analytics module was not loaded, and then
        // no event is sent.
        Analytics analytics = getAnalytics();
        if (analytics != null)
        {
            long serviceManagerSetupClosureTimeMilli = System.currentTimeMillis();
            JSONObject extras;
            try
            {
                extras = new JSONObject();
                // Elapsed milliseconds; for example, a start of 1000 and a closure of 1350 give a
                // time_from_setup of 350.
                extras.put("time_from_setup", serviceManagerSetupClosureTimeMilli - serviceManagerSetupStartTimeMilli);
                analytics.logEvent(6L, "ttplugins_initialized", extras, false, true);
            }
            catch (JSONException e)
            {
                Log.e(TAG, "failed to create complexEvent to log rewarded video onShow. exception -" + e.toString());
            }
        }

        // Listeners run on their own threads, so this line does not wait for them, and
        // startup.serviceManagerInitiated may run before, during or after their callbacks.
        notifyFinishedSetup();
        startup.serviceManagerInitiated();
    }

    private void setActivityCallbacks(Activity activity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger unityMessenger)
    {
        Log.d(TAG, "setActivityCallbacks::");
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new TTPActivityLifecycleCallbacks(activity, appLifeCycleMgr, unityMessenger));
    }

    /**
     * The list exists only once setup has begun. A listener added earlier hits a null list, and
     * one added after setup returns is never called, because notification happens once at the end
     * of setup. Since the manager is in the map, a service constructor can fetch it and add a
     * listener in time.
     */
    public void addSetupListener(TTPSetupListener l)
    {
        mSetupListeners.add(l);
    }

    /**
     * Tries each optional module in a fixed order and puts each success in the map right away, so
     * a later module's constructor can find an earlier one; analytics, for instance, is visible to
     * every module loaded after it. A module that fails to load is skipped and loading continues.
     */
    private void setupExternalServices()
    {
        Analytics analytics = getInstanceForClassName(ClassPaths.ANALYTICS);
        if (analytics != null)
        {
            mServiceMap.put(Analytics.class, analytics);
            // The same object is stored under two keys, so getPackageInfo lists it twice.
            mServiceMap.put(RemoteFetcher.class, analytics);
        }
        CrashTool crashTool = getInstanceForClassName(ClassPaths.CRASH_TOOL);
        if (crashTool != null)
        {
            mServiceMap.put(CrashTool.class, crashTool);
        }
        PrivacySettings privacySettings = getInstanceForClassName(ClassPaths.PRIVACY_SETTINGS);
        if (privacySettings != null)
        {
            mServiceMap.put(PrivacySettings.class, privacySettings);
            // One object again serves two keys, privacy settings and the ID provider.
            mServiceMap.put(TTIDProvider.class, privacySettings);
        }
        RemoteConfig remoteConfig = getInstanceForClassName(ClassPaths.REMOTE_CONFIG);
        if(remoteConfig != null)
        {
            mServiceMap.put(RemoteConfig.class, remoteConfig);
        } else {

            // When no remote config module exists, the core delegate is still told once, with
            // null, so it receives an update either way.
            TTPUnityCoreDelegate ttpUnityCoreDelegate = mServiceMap.getService(TTPUnityCoreDelegate.class);
            if(ttpUnityCoreDelegate != null)
            {
                ttpUnityCoreDelegate.onRemoteConfigUpdate(null);
            }
        }
        ECPMService ecpmService = getInstanceForClassName(ClassPaths.ECPM_SERVICE);
        if (ecpmService != null )
        {
            mServiceMap.put(ECPMService.class, ecpmService);
        }
        AppsFlyer appsFlyer = getInstanceForClassName(ClassPaths.APPSFLYER);
        if(appsFlyer != null)
        {
            mServiceMap.put(AppsFlyer.class, appsFlyer);
        }
        Billing billing = getInstanceForClassName(ClassPaths.BILLING);
        if (billing != null)
        {
            mServiceMap.put(Billing.class, billing);
        }
        PopupMgr popupMgr = getInstanceForClassName(ClassPaths.POPUP_MGR);
        if (popupMgr != null)
        {
            mServiceMap.put(PopupMgr.class, popupMgr);
        }
        Elephant elephant = getInstanceForClassName(ClassPaths.ELEPHANT);
        if (elephant != null)
        {
            mServiceMap.put(Elephant.class, elephant);
        }
        Banners banners = getInstanceForClassName(ClassPaths.BANNERS);
        if (banners != null)
        {
            mServiceMap.put(Banners.class, banners);
        }
        Interstitials interstitials = getInstanceForClassName(ClassPaths.INTERSTITIALS);
        if ((interstitials != null))
        {
            mServiceMap.put(Interstitials.class, interstitials);
        }
        RewardedAds rewardedAds = getInstanceForClassName(ClassPaths.REWARDED_ADS);
        if ((rewardedAds != null))
        {
            mServiceMap.put(RewardedAds.class, rewardedAds);
        }
        OpenAds openAds = getInstanceForClassName(ClassPaths.OPEN_ADS);
        if ((openAds != null))
        {
            mServiceMap.put(OpenAds.class, openAds);
        }
        RewardedInterstitials rewardedInterstitials = getInstanceForClassName(ClassPaths.REWARDED_INTERSTITIALS);
        if ((rewardedInterstitials != null))
        {
            mServiceMap.put(RewardedInterstitials.class, rewardedInterstitials);
        }
        Stand stand = getInstanceForClassName(ClassPaths.PROMOTION);
        if (stand != null)
        {
            mServiceMap.put(Stand.class, stand);
        }
        CrossPromotion crossPromotion = getInstanceForClassName(ClassPaths.CROSS_PROMOTION);
        if (crossPromotion != null)
        {
            mServiceMap.put(CrossPromotion.class, crossPromotion);
        }

        NativeCampaign nativeCampaign = getInstanceForClassName(ClassPaths.NATIVE_CAMPAIGN);
        if (nativeCampaign != null)
        {
            mServiceMap.put(NativeCampaign.class, nativeCampaign);
        }

        // Always created, unlike the modules around it, and placed before the social module so
        // that module's constructor can find it.
        TTPGoogleSignInService ttpGoogleSignInService = new TTPGoogleSignInService(mServiceMap, mConfig);
        mServiceMap.put(TTPGoogleSignInService.class, ttpGoogleSignInService);

        Social social = getInstanceForClassName(ClassPaths.SOCIAL);
        if (social != null)
        {
            mServiceMap.put(Social.class, social);
        }
        CrossDevicePersistency crossDevicePersistency = getInstanceForClassName(ClassPaths.CROSS_DEVICE_PERSISTENCY);
        if(crossDevicePersistency != null)
        {
            mServiceMap.put(CrossDevicePersistency.class, crossDevicePersistency);
        }
    }

    private void notifyFinishedSetup()
    {
        // Each listener receives the whole map on a new thread. Callbacks may run concurrently and
        // in any order, so a listener must not assume another one has finished.
        for (final TTPSetupListener l : mSetupListeners)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    l.onSetupComplete(mServiceMap);
                }
            }).start();
        }
    }


    // Optional services are loaded by reflection through a (ServiceMap, JSONObject) constructor;
    // returns null when the class is not bundled or cannot be created.
    @SuppressWarnings("unchecked")
    private <E> E getInstanceForClassName(String className)
    {
        Object theInstance = null;
        Class<?> theClass;
        try
        {
            // A missing class is the expected case for an unbundled module, which is why it gets
            // an info-level log and a null return.
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", ClassNotFoundException: " + e.getMessage());

            return null;
        }

        Constructor<?> theConstructor;
        try
        {
            // Only a constructor taking exactly (ServiceMap, JSONObject) is accepted;
            // setAccessible lets that constructor be non-public.
            theConstructor = theClass.getDeclaredConstructor(ServiceMap.class, JSONObject.class);
            theConstructor.setAccessible(true);
        } catch (NoSuchMethodException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", NoSuchMethodException: " + e.getMessage());

            return null;
        } catch (SecurityException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", SecurityException: " + e.getMessage());

            return null;
        }

        try
        {
            // The current map and global config are passed in, so the module sees every service
            // registered before it.
            theInstance = theConstructor.newInstance(mServiceMap, mConfig);
        } catch (IllegalArgumentException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", IllegalArgumentException: " + e.getMessage());

            // This is the only failure that propagates: it aborts setup instead of skipping the
            // module.
            throw e;
        } catch (InvocationTargetException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", InvocationTargetException: " + e.getMessage());
            return null;

        } catch (InstantiationException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", InstantiationException: " + e.getMessage());

            return null;
        } catch (IllegalAccessException e)
        {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +
                    ", InstantiationException: " + e.getMessage());

            return null;
        }
        // The cast is unchecked, so the loaded class must implement the type the caller assigns it
        // to, or a ClassCastException arises at that assignment.
        return (E) theInstance;
    }

    /**
     * May return null for a section that does not exist; setup handles that case for "global" by
     * substituting an empty object.
     */
    public JSONObject getConfiguration(String name)
    {
        return mTtpConfiguration.getConfiguration(name);
    }

    /**
     * Not null once setup has run; this is the same object handed to the services.
     */
    public JSONObject getGlobalConfiguration()
    {
        return mConfig;
    }

    /**
     * Like the other module getters, this returns null when the module was not loaded.
     */
    public Analytics getAnalytics()
    {
        return mServiceMap.getService(Analytics.class);
    }
    public Object getService(Class<?> serviceClass)
    {
        return mServiceMap.getService(serviceClass);
    }
    public PrivacySettings getPrivacySettings()
    {
        return mServiceMap.getService(PrivacySettings.class);
    }
    /**
     * getPromotion and getStand read the same map entry.
     */
    public Stand getPromotion()
    {
        return mServiceMap.getService(Stand.class);
    }
    public Stand getStand() { return mServiceMap.getService(Stand.class); }
    public Interstitials getInterstitials()
    {
        return mServiceMap.getService(Interstitials.class);
    }
    public OpenAds getOpenAds() { return mServiceMap.getService(OpenAds.class); }
    public CrossPromotion getCrossPromotion()
    {
        return mServiceMap.getService(CrossPromotion.class);
    }
    /**
     * Reads the same entry as getCDP.
     */
    public CrossDevicePersistency getCrossDevicePersistency() {return mServiceMap.getService(CrossDevicePersistency.class);}
    public RewardedAds getRewardedAds()
    {
        return mServiceMap.getService(RewardedAds.class);
    }
    public RewardedInterstitials getRewardedInterstitials()
    {
        return mServiceMap.getService(RewardedInterstitials.class);
    }
    public TTPAppLifeCycleMgr getAppLifeCycleMgr()
    {
        return mServiceMap.getService(TTPAppLifeCycleMgr.class);
    }
    public TTPSessionMgr getSessionMgr()
    {
        return mServiceMap.getService(TTPSessionMgr.class);
    }
    public TTPConfiguration getTtpConfiguration()
    {
        return mServiceMap.getService(TTPConfiguration.class);
    }

    public Billing getBilling()
    {
        return mServiceMap.getService(Billing.class);
    }

    public Banners getBanners()
    {
        return mServiceMap.getService(Banners.class);
    }

    public CrashTool getCrashTool() { return mServiceMap.getService(CrashTool.class); }

    public AppsFlyer getAppsFlyer()
    {
        return mServiceMap.getService(AppsFlyer.class);
    }

    public PopupMgr getPopUpMgr()
    {
        return mServiceMap.getService(PopupMgr.class);
    }

    public NativeCampaign getNativeCampaign()
    {
        return mServiceMap.getService(NativeCampaign.class);
    }

    public Social getSocial(){ return mServiceMap.getService(Social.class); }

    public CrossDevicePersistency getCDP(){return mServiceMap.getService(CrossDevicePersistency.class);}

    public TTPUnityMessenger getUnityMessenger()
    {
        return mServiceMap.getService(TTPUnityMessenger.class);
    }
    /**
     * Forwards to the lifecycle manager and returns false only when none is registered.
     */
    public boolean onBackPressed(){
        Log.d(TAG, "onBackPressed::");
        TTPAppLifeCycleMgr appLifeCycleMgr = mServiceMap.getService(TTPAppLifeCycleMgr.class);
        if(appLifeCycleMgr != null)
        {
            return appLifeCycleMgr.onBackPressed();
        }
        return false;
    }

    @Override
    public String getServiceVersion()
    {
        // Parses its version through TTPUtils; getTTPVersion returns the separate constant
        // instead.
        return TTPUtils.parseServiceVersion("4.1.0.70.3");
    }

    /**
     * Builds one line per registered object that implements TTPService, in the form "Service -
     * Name, Version - v" followed by a newline. This manager is included, objects stored under two
     * keys appear twice, and HashMap gives no fixed order.
     */
    public String getPackageInfo()
    {
        StringBuilder info = new StringBuilder();
        for(Object service: mServiceMap.services())
        {
            if(service instanceof TTPService)
            {
                info.append("Service -  ");
                info.append(service.getClass().getSimpleName());
                info.append(", Version - ");
                info.append(((TTPService) service).getServiceVersion());
                info.append("\n");
            }
        }
        return info.toString();
    }

    public TTPConnectivityManager getConnectivityManager()
    {
        return mServiceMap.getService(TTPConnectivityManager.class);
    }

    public RemoteConfig getRemoteConfig()
    {
        return mServiceMap.getService(RemoteConfig.class);
    }

    public TTPOnDemandResources getOnDemandResources() {return mServiceMap.getService(TTPOnDemandResources.class);}

    /**
     * Delegates to the rate-us helper created in setup; called before setup, it fails on a null
     * field.
     */
    public void ShowInAppReview()
    {
        mTTPRateUs.CheckAndShowRateUs();
    }

    /**
     * Relies on setup having registered the app info; without it, the call fails on null.
     */
    public Activity getActivity()
    {
        TTPAppInfo appInfo = mServiceMap.getService(TTPAppInfo.class);
        return appInfo.getActivity();
    }

    /**
     * Static, so it can be read without running setup.
     */
    public static String getTTPVersion()
    {
        return TT_VERSION_VAL;
    }

    /**
     * Thin wrapper over a HashMap from class key to service object. Each key holds one object, and
     * putting the same key again replaces the earlier entry.
     */
    public static class ServiceMap
    {
        private HashMap<Class<?>,Object> mServiceMap;

        /**
         * Wraps the given map without copying it, so changes made through either reference are
         * seen by both.
         */
        public ServiceMap(HashMap<Class<?>, Object> serviceMap)
        {
            mServiceMap = serviceMap;
        }

        ServiceMap()
        {
            mServiceMap = new HashMap<>();
        }

        /**
         * Package-private, so only code in this package can register services.
         */
        void put(Class<?> key, Object value)
        {
            mServiceMap.put(key, value);
        }

        /**
         * Returns null for an unregistered key. The result type is inferred from the caller and
         * the cast is unchecked, so a type mismatch surfaces as a ClassCastException in the
         * caller.
         */
        public <E> E getService(Class<?> key)
        {
            try
            {
                return (E)mServiceMap.get(key);
            } catch (Exception e)
            {
                Log.e(TAG + ".ServiceMap", "getService::returned object was not of correct type " + key);
                return null;
            }
        }

        /**
         * Returns a live view of the values; registering a service while iterating it makes the
         * iterator throw ConcurrentModificationException.
         */
        public Collection<Object> services()
        {
            return mServiceMap.values();
        }
    }
}
