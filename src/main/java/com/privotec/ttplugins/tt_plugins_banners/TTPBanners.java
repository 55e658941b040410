/*
 * Manages an ad banner container over the activity's content view: when it shows, hides, pauses or
 * is disabled, and how often ads are requested. Show and hide calls, life-cycle and popup
 * callbacks, consent, no-ads purchases and remote config all become actions for the nested state
 * machine. Only real transitions drive the banners manager, the refresh timer and the Unity
 * delegate. Disable and pause reasons are kept as sets of source strings, so banners can return
 * only after each such source is cleared. Each ad request schedules the next, and a pause records
 * how much of that wait was used so resuming can finish it.
 */
package com.privotec.ttplugins.tt_plugins_banners;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.privotec.ttplugins.tt_plugins_banners.unity.TTPUnityBannersDelegate;
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPPopupNotifier;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.Banners;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TTPBanners extends AppLifeCycleOptionalListener implements TTPService, Banners,PopupNotifier.NotifyPopupListener, TTIDProvider.Listener,TTPNoAdsItemPurchased, RemoteConfig.Listener{
    /**
     * The PAUSED_ variants remember whether banners should be visible once every pause source has
     * resumed.
     */
    public enum BannerState {DISABLED, SHOWING, PAUSED_SHOWING, HIDING, PAUSED_HIDING}
    /**
     * Their toString names are the strings stored as disable sources in the machine, and NONE is
     * what the one-argument processAction passes.
     */
    public enum BannerDisableSource{CONSENT,NO_ADS,REMOTE,NONE};
    public enum BannerAction{SHOW,HIDE,ENABLE,DISABLE,PAUSE,RESUME}

    private static final String TAG = TTPBanners.class.getSimpleName();
    private static final String BANNERS_CONFIG_NAME = "banners";
    private static final String BANNERS_CONFIG_ALIGN_TO_TOP = "alignToTop";
    private static final String BANNERS_CONFIG_DISPLAY_TIME = "adDisplayTime";

    protected TTPAppInfo mAppInfo;
    protected PrivacySettings mPrivacySettings;

    protected TTPBannersDelegate mDelegate;

    protected FrameLayout mBannerLayout;
    protected RelativeLayout mRelativeLayout;
    protected ViewGroup mMainLayout;
    /**
     * Height in pixels, measured on the first draw after banners are shown; see
     * reportStatusChanged.
     */
    protected int mAdHeight;
    private boolean mAlignToTop;

    protected boolean mClickReported;

    protected BannerStateMachine mStateMachine;

    protected boolean mLandscape;

    /**
     * Set once the banners manager reports onInit; consent updates that arrive before that are
     * ignored.
     */
    private boolean mIsInit;
    /**
     * Remembers a show request that hit the DISABLED state, so that onInit or onConsentUpdate can
     * replay it once consent enables banners; hide() clears it.
     */
    private boolean mShowCalledWhileDisabled;
    private JSONObject mConfig;

    private TTPBannersManager mBannersManager;


    /**
     * At most one refresh is pending: scheduleAdRequest replaces the timer and
     * cancelAdRequestScheduling clears it.
     */
    protected Timer mTimer;
    /**
     * Seconds between ad refreshes: 30 unless the banners config or the remote config sets
     * adDisplayTime.
     */
    protected int mAdsDisplayTime;
    /**
     * Millisecond stamps of when the current refresh wait began and when it was paused; a pause
     * stamp of 0 means no pause since the last schedule.
     */
    protected long mScheduledTimerBegin = 0;
    protected long mScheduledTimerPause = 0;

    protected Analytics mAnalytics;

    /**
     * Runs no setup, so the state machine and the manager stay null until setup is called.
     */
    protected TTPBanners() {
    }


    public TTPBanners(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters) {
        Log.v(TAG, "Banners start.");
        setup(serviceMap, parameters);
    }


    protected void setup(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters) {
        mIsInit = false;
        mShowCalledWhileDisabled = false;
        mClickReported = false;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mPrivacySettings = serviceMap.getService(PrivacySettings.class);
        mAnalytics = serviceMap.getService(Analytics.class);

        // Popup pause and resume notices arrive through onPopupStatusChanged.
        TTPPopupNotifier popupNotifier = (TTPPopupNotifier) serviceMap.getService(PopupNotifier.class);
        if (popupNotifier != null) {
            popupNotifier.addPopupListener(this);
        }

        // The machine has to exist before any disable call below; it starts in HIDING.
        mStateMachine = new BannerStateMachine();

        TTPAppLifeCycleMgr appLifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        Billing billingService = serviceMap.getService(Billing.class);
        if (billingService != null){
            billingService.registerNoAdsItemPurchasedListener(this);
            boolean isNoAdsItemPurchased = billingService.isNoAdsItemPurchased();
            // The hide() inside disable makes no manager call here, because the machine is still
            // in HIDING and the banners manager is not created yet.
            if (isNoAdsItemPurchased) disable(BannerDisableSource.NO_ADS);
        }
        appLifeCycleMgr.register(this);

        Display display = mAppInfo.getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);


        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        mConfig = configuration.getConfiguration(BANNERS_CONFIG_NAME);

        // Only the exact string "landscape" selects landscape sizing in calculateBannerSize, and
        // it is set before initializeBannerView reads it.
        mLandscape = parameters.optString("orientation", "").equals("landscape");

        mAlignToTop = mConfig.optBoolean(BANNERS_CONFIG_ALIGN_TO_TOP, false);
        mAdsDisplayTime = mConfig.optInt(BANNERS_CONFIG_DISPLAY_TIME, 30);


        TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
        if (unityMessenger != null) {
            // With no Unity messenger there is no delegate, and status, ready and ILRD reports are
            // skipped.
            mDelegate = new TTPUnityBannersDelegate(unityMessenger);
        }

        // Registers for TTID callbacks, which onReceivedTTID only logs.
        if (mPrivacySettings != null) {
            ((TTIDProvider) mPrivacySettings).registerToTTID(this);
        }

        // Runs last because it reads mAlignToTop, mLandscape, mConfig and the delegate set above.
        initializeBannerView(serviceMap, parameters);

    }

    private void initializeBannerView(TTPServiceManager.ServiceMap serviceMap, JSONObject parameters) {
        // The fixed size is chosen from screen width, and the adaptive size also sets the
        // container height below; the manager is given both.
        AdSize defAdSize = calculateBannerSize(mAppInfo.getActivity());
        AdSize adaptiveAdSize = calculateAdaptiveBannerSize(mAppInfo.getActivity());
        mMainLayout = (ViewGroup) mAppInfo.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        mRelativeLayout = new RelativeLayout(mAppInfo.getActivity());

        // The container spans the full width and is exactly as tall as the adaptive banner.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, adaptiveAdSize.getHeightInPixels(mAppInfo.getActivity()));

        if (mAlignToTop) {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        mBannerLayout = new FrameLayout(mAppInfo.getActivity());
        mBannerLayout.setLayoutParams(relativeParams);
        mBannerLayout.setBackgroundColor(Color.BLACK);
        // Being clickable, the container takes taps on its own area instead of passing them to the
        // views beneath it.
        mBannerLayout.setClickable(true);

        // View changes run on the UI thread; the container starts GONE and becomes visible only
        // through the manager.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mMainLayout.addView(mRelativeLayout);
                mRelativeLayout.addView(mBannerLayout);
                mBannerLayout.setVisibility(View.GONE);
            }
        });

        // Banners start disabled for consent until onInit or onConsentUpdate enables the CONSENT
        // source; if NO_ADS already disabled them, CONSENT is just added to the set.
        disable(BannerDisableSource.CONSENT);
        mBannersManager = new TTPBannersManager(mConfig, parameters, serviceMap, mBannerLayout, adaptiveAdSize, defAdSize, new TTPBannersManager.Listener() {
            @Override
            public void onInit(boolean disableBannersDueToConsent) {
                Log.v(TAG, "onInit");
                mIsInit = true;
                // Enables banners unless the manager says consent is needed and it is still
                // UNKNOWN. If NO_ADS is also a source, ENABLE only removes CONSENT and the state
                // stays DISABLED.
                if (!disableBannersDueToConsent || mPrivacySettings == null || mPrivacySettings.getConsent() != ConsentType.UNKNOWN) {
                    Log.v(TAG, "onInit:: consent was already set - enabling");
                    mStateMachine.processAction(BannerAction.ENABLE, BannerDisableSource.CONSENT.toString());
                    // Replays a show that came while banners were disabled; show() returns false
                    // and sets the flag again if another disable source remains.
                    if (mShowCalledWhileDisabled) {
                        Log.v(TAG, "onInit:: show was called while disabled - showing");
                        show();
                    }
                }

            }

            @Override
            public void onRealAdsInit() {
                // Real ads are ready, so requestAd starts the refresh loop if banners are already
                // SHOWING.
                requestAd();
            }

            @Override
            public void onILRD(JSONObject jsonObject) {
                 if (mDelegate != null) {
                     mDelegate.onBannersILRD(jsonObject);
                 }
            }
        });

        // Without remote config, onRemoteConfigReady(null) still runs once on its own thread so
        // the manager gets a configuration call. The thread starts after mBannersManager is
        // assigned.
        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null) {
            remoteConfig.addListener(this);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    onRemoteConfigReady(null);
                }
            }).start();
        }


        // The ready notice goes out on a separate thread, after the container and the manager
        // exist.
        new Thread(new Runnable() {
            public void run() {
                if (mDelegate != null) {
                    mDelegate.onBannersReady();
                }
            }
        }).start();

    }

// PROTECTED METHODS:

    protected void reportStatusChanged(boolean status) {

        Log.v(TAG, "reportStatusChanged:: " + status);
        if (mDelegate != null) {
            // The height is only known after layout, so it is read in the next pre-draw pass and
            // reported once; a hide or pause reports 0 at once.
            if (status) {
                mBannerLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mAdHeight = mBannerLayout.getHeight();
                        mDelegate.onStatusChange(mAdHeight);
                        // unregister the listener so that it will only be called once.
                        mBannerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });
            } else {
                mDelegate.onStatusChange(0);
            }
        }
    }

    protected void requestAd() {
        // Nothing is requested or scheduled while consent is UNKNOWN, so the refresh loop stops
        // until a later call.
        if (mPrivacySettings != null && mPrivacySettings.getConsent() == ConsentType.UNKNOWN) return;

        // Requests only while SHOWING and after the manager's real ads are initialised; otherwise
        // the loop stops here until show, unpauseBanners or onRealAdsInit calls again.
        if (mStateMachine.getState() == BannerState.SHOWING && mBannersManager.areRealAdsInit()) {
            // Timer callbacks arrive on the timer's thread, so the request itself is posted to the
            // UI thread.
            mAppInfo.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A hide or pause may have come in since this was posted.
                    if (mStateMachine.getState() != BannerState.SHOWING) return;
                    Log.w(TAG, "requestAd:: requesting ad");
                    mBannersManager.request();
                    // Each request schedules the next; with the default of 30 seconds that is
                    // 30000 ms.
                    scheduleAdRequest(mAdsDisplayTime * 1000);
                }
            });

        } else {
            Log.w(TAG, "requestAd:: did not request ad. state = " + mStateMachine.getState().name());
        }
    }

    protected void scheduleAdRequest(int delayMillis) {
        Log.d(TAG, "scheduleAdRequest:: " + delayMillis);
        // Cancelling first keeps a single pending timer.
        if (mTimer != null) {
            Log.d(TAG, "scheduleAdRequest:: timer was not null");
            cancelAdRequestScheduling();
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Fires on the Timer's background thread; requestAd then moves the work to the UI
                // thread.
                requestAd();
            }
        }, delayMillis);

        // The start time is kept so unpauseBanners can compute the time left; a pause stamped
        // before it no longer counts.
        mScheduledTimerBegin = TTPUtils.nowInMillis();
        mScheduledTimerPause = 0;
    }

    /**
     * Leaves the begin and pause stamps alone, so unpauseBanners can still work out the time left
     * after pauseBanners cancels the timer.
     */
    protected void cancelAdRequestScheduling() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = null;
    }

    //END OF PROTECTED METHODS

    //BEGIN OF PUBLIC METHODS:


    public boolean hide() {
        // Clearing the pending show means a later consent enable will not show banners again.
        mShowCalledWhileDisabled = false;
        BannerState prevState = mStateMachine.getState();
        BannerState state = mStateMachine.processAction(BannerAction.HIDE);
        // Side effects run only on the transition into HIDING, and a repeated hide still returns
        // true. Any other result returns false, such as PAUSED_HIDING after a hide during a pause,
        // or DISABLED.
        if (state == BannerState.HIDING) {
            if (prevState != BannerState.HIDING) {
                cancelAdRequestScheduling();
                mBannersManager.hide();
                reportStatusChanged(false);
            }
            return true;
        } else {
            Log.w(TAG, "hide:: failed. state is " + state.name());
            return false;
        }

    }

    public boolean show() {

        Log.w(TAG, "show");
        BannerState prevState = mStateMachine.getState();
        BannerState state = mStateMachine.processAction(BannerAction.SHOW);

        TTPBreadCrumbs.writeBreadCrumb( TAG + " show " + "prevState: " + prevState.name() + " state " + state.name());
        // Only the transition into SHOWING shows the manager, starts the refresh loop and reports
        // the height. From PAUSED_HIDING the machine moves to PAUSED_SHOWING and false is
        // returned; the banner appears once the last pause source resumes.
        if (state == BannerState.SHOWING) {
            if (prevState != BannerState.SHOWING) {
                mBannersManager.show();
                requestAd();
                reportStatusChanged(true);
            } else {
                Log.v(TAG, "show:: called but banners are already displayed");
            }

            return true;
        } else {
            if (state == BannerState.DISABLED) {
                // Remembered so that a later consent enable can replay the show.
                mShowCalledWhileDisabled = true;
            }
            Log.w(TAG, "show called, but currently banners could not be shown. state = " + state.name());
            return false;
        }
    }

    public int getAdHeight() {
        // The stored height is the last one measured and is not reset on hide or pause, so 0 is
        // returned in every state other than SHOWING.
        if (mStateMachine.getState() == BannerState.SHOWING) {
            return mAdHeight;
        } else {
            return 0;
        }
    }


    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("4.1.0.70.7");
    }


    protected AdSize calculateBannerSize(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        float widthRatio = 1;
        if (mLandscape) {
            widthRatio = 0.7f;
        }
        // Works in dp: landscape uses 70% of the longer side and portrait the shorter side, then
        // the largest standard size narrower than that is picked. For 1080x2340 px at density 3,
        // portrait gives 360 dp, so BANNER. Landscape gives 0.7*2340/3 = 546 dp, which is wider
        // than FULL_BANNER's 468 but not LEADERBOARD's 728, so FULL_BANNER.
        float adWidth = widthRatio *  (mLandscape ? Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) : Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)) / displayMetrics.density;
        if (AdSize.LEADERBOARD.getWidth() < adWidth) {
            // Use the leaderboard format
            return AdSize.LEADERBOARD;
        } else if (AdSize.FULL_BANNER.getWidth() < adWidth) {
            // Use the fullbanner format
            return AdSize.FULL_BANNER;
        } else {
            // Use the banner format
            return AdSize.BANNER;
        }
    }

    protected AdSize calculateAdaptiveBannerSize(Activity activity){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        float widthPixels = displayMetrics.widthPixels;
        float density = displayMetrics.density;
        // Uses the real display width in the current orientation, truncated to whole dp; 1080 px
        // at density 2.75 gives 392 dp.
        int adWidth = (int) (widthPixels/ density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity.getApplicationContext(), adWidth );
    }


    // BEGIN INTERFACE IMPLEMENTATION

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.w(TAG, "TTPBanners::onResume: ");
        // The "background" source pairs this resume with the pause from onPaused; banners come
        // back only if no other pause source remains and they were meant to be showing.
        BannerState newState = mStateMachine.processAction(BannerAction.RESUME, "background");
        // getPreviousState holds the state before this action, so unpausing runs only on a real
        // change into SHOWING.
        if (newState == BannerState.SHOWING && mStateMachine.getPreviousState() != BannerState.SHOWING) {
            unpauseBanners();
        }
    }


    @Override
    public void onPaused() {
        Log.w(TAG, "onPaused: ");

        BannerState newState = mStateMachine.processAction(BannerAction.PAUSE, "background");
        // Runs only on entry into a paused state, from HIDING too, where it hides again, reports
        // height 0 and stamps the pause time.
        if ((newState == BannerState.PAUSED_SHOWING || newState == BannerState.PAUSED_HIDING) &&
                mStateMachine.getPreviousState() != BannerState.PAUSED_SHOWING &&
                mStateMachine.getPreviousState() != BannerState.PAUSED_HIDING) {
            pauseBanners();
        }
    }

    public void onPopupStatusChanged(PopupNotifier.Action action, String source) {

        Log.d(TAG, "requestBannerAction:: action = " + action.name() + ", current state = " + mStateMachine.getState().name() + ", source = " + source);
        // Any action other than RESUME counts as a pause, and the source string has to match
        // between pause and resume for that pause to clear.
        BannerAction bannerAction = (action == PopupNotifier.Action.RESUME) ? BannerAction.RESUME : BannerAction.PAUSE;
        BannerState newState = mStateMachine.processAction(bannerAction, source);
        if (newState == BannerState.SHOWING && mStateMachine.getPreviousState() != BannerState.SHOWING) {
            unpauseBanners();
        } else if ((newState == BannerState.PAUSED_SHOWING || newState == BannerState.PAUSED_HIDING) &&
                mStateMachine.getPreviousState() == BannerState.SHOWING) {
            pauseBanners();
        }
    }

    protected void unpauseBanners() {
        mBannersManager.show();
        reportStatusChanged(true);

        // Remaining wait is the display time minus the part used before the pause: 30 s, begun at
        // 1000 ms and paused at 21000 ms, gives 30000 - 20000 = 10000 ms. With no pause stamp, or
        // a wait that already ran out, the result is 0 or less and an ad is requested at once.
        long scheduleTime = (int) ((mScheduledTimerPause > 0) ? ((mAdsDisplayTime * 1000) - (mScheduledTimerPause - mScheduledTimerBegin)) : 0);

        Log.d(TAG, "unpauseBanners:: remaining time - " + scheduleTime);

        if (scheduleTime > 0) {
            scheduleAdRequest((int) scheduleTime);
        } else {
            requestAd();
        }
    }

    protected void pauseBanners() {
        Log.d(TAG, "pauseBanners called");
        // Stamped before cancelling, so unpauseBanners can measure how much of the wait was used.
        mScheduledTimerPause = TTPUtils.nowInMillis();
        cancelAdRequestScheduling();
        mBannersManager.hide();
        reportStatusChanged(false);
    }


    /*
    TTIDProvider.Listener
     */
    @Override
    public void onReceivedTTID(String ttid) {
        Log.w(TAG, "PrivacySettings::onReceivedTTID: " + ttid);
    }

    /*
    Consent handling
     */
    public void onConsentUpdate() {
        Log.v(TAG, "onConsentUpdate");
        // Does nothing before onInit; onInit then reads the consent itself.
        if (mIsInit) {
            Log.v(TAG, "onConsentUpdate:: banners are ready - enabling");
            mStateMachine.processAction(BannerAction.ENABLE, BannerDisableSource.CONSENT.toString());
            if (mShowCalledWhileDisabled) {
                Log.v(TAG, "onConsentUpdate:: show was called while disabled - showing");
                show();
            }
            // The manager is told after the state machine, whether or not banners are now enabled.
            mBannersManager.onConsentUpdate();
        }
    }

    /*
    NoAds handling (TTPNoAdsItemPurchased implementation)
     */
    @Override
    public void noAdsPurchased(boolean purchased) {
        if (purchased) {
            Log.v(TAG, "disabling due to noAds purchase");
            disable(BannerDisableSource.NO_ADS);
        } else {
            // Clearing NO_ADS matters only while DISABLED, because other states ignore ENABLE;
            // banners then return hidden.
            mStateMachine.processAction(BannerAction.ENABLE, BannerDisableSource.NO_ADS.toString());
        }
    }

    /*
    Remote Config
     */
    private void remoteDisable() {
        Log.v(TAG, "disabling due to remote configuration");
        disable(BannerDisableSource.REMOTE);
    }

    @Override
    public void onRemoteConfigReady(JSONObject params) {
        Log.d(TAG, "onRemoteConfigReady: parameters=" + params);

        if (params != null) {
            // A new display time is read when the next wait is scheduled or a paused wait is
            // resumed, not by the timer already running.
            mAdsDisplayTime = params.optInt(BANNERS_CONFIG_DISPLAY_TIME, mAdsDisplayTime);

            boolean disableAds = params.optBoolean("disableAds", false);
            String bannersAdMobKey = params.optString("bannersAdMobKey", "");
            // Either flag disables banners under the REMOTE source, and nothing in this method
            // enables that source again.
            if (disableAds || bannersAdMobKey.equals("disable")) {
                remoteDisable();
            }
        }

        // The manager gets the parameters even when they are null, which is the case when there is
        // no remote config service.
        mBannersManager.updateConfiguration(params);
    }


    private void disable(BannerDisableSource source) {
        // Hide runs first because a DISABLED machine ignores HIDE, which would leave the manager
        // visible and the timer running; it also clears a pending show.
        hide();
        mStateMachine.processAction(BannerAction.DISABLE, source.toString());
    }

    /**
     * Starts in HIDING. processAction records the current state as previous before acting, so
     * callers can spot a real transition. An action a state does not handle leaves it unchanged.
     */
    public class BannerStateMachine {
        private BannerState mState;
        private BannerState mPreviousState;
        /**
         * Every source here has to be enabled again before DISABLED can be left.
         */
        private Set<String> mDisableSources;
        /**
         * Kept while DISABLED too, so an enable lands in PAUSED_HIDING if any pause source
         * remains.
         */
        private Set<String> mPauseSources;

        public BannerStateMachine() {
            mState = BannerState.HIDING;
            mPreviousState = BannerState.HIDING;
            mDisableSources = new HashSet<>();
            mPauseSources = new HashSet<>();
        }

        public BannerState getState() {
            return mState;
        }

        public BannerState getPreviousState(){
            return mPreviousState;
        }

        /**
         * Replaces all disable sources with this one when moving to DISABLED, and leaves the
         * previous state as it was.
         */
        protected void setState(BannerState newState, BannerDisableSource source) {
            mDisableSources.clear();
            mState = newState;
            if (newState == BannerState.DISABLED) {
                mDisableSources.add(source.toString());
            }
        }

        /**
         * Records the previous state as processAction does, but leaves both source sets alone.
         */
        protected void setState(BannerState newState) {
            mPreviousState = mState;
            mState = newState;
        }

        // Actions taken by current state
        public BannerState processAction(BannerAction action) {
            // Show and hide come through here with source "NONE"; they never change the source
            // sets.
            return processAction(action, BannerDisableSource.NONE.toString());
        }


        public BannerState processAction(BannerAction action, String actionSource) {
            mPreviousState = mState;
            Log.e(TAG, "processAction:: action = " + action.name() + ", current state = " + mState.name() + ", source = " + actionSource);
            switch (mState) {
                // SHOW and HIDE are ignored while disabled, and leaving this state always lands in
                // a hidden state, so a show has to be repeated or replayed.
                case DISABLED:
                    if (action == BannerAction.ENABLE) {
                        mDisableSources.remove(actionSource);
                        // Disabled by CONSENT and NO_ADS, enabling CONSENT leaves NO_ADS in the
                        // set and the state stays DISABLED.
                        if (mDisableSources.isEmpty()) {
                            if (mPauseSources.isEmpty()) {
                                mState = BannerState.HIDING;
                            } else {
                                mState = BannerState.PAUSED_HIDING;
                            }
                        }
                    } else if (action == BannerAction.DISABLE) {
                        mDisableSources.add(actionSource);
                    } else if (action == BannerAction.PAUSE) {
                        // Pauses and resumes are still tracked while disabled, so enabling picks
                        // the right hidden state.
                        mPauseSources.add(actionSource);
                    } else if (action == BannerAction.RESUME) {
                        mPauseSources.remove(actionSource);
                    }

                    break;
                case SHOWING:
                    // SHOW, ENABLE and RESUME change nothing here.
                    switch (action) {
                        case DISABLE:
                            mState = BannerState.DISABLED;
                            mDisableSources.add(actionSource);
                            break;
                        case HIDE:
                            mState = BannerState.HIDING;
                            break;
                        case PAUSE:
                            mState = BannerState.PAUSED_SHOWING;
                            mPauseSources.add(actionSource);
                            break;
                    }
                    break;
                case HIDING:
                    // HIDE, ENABLE and RESUME change nothing here.
                    switch (action) {
                        case DISABLE:
                            mState = BannerState.DISABLED;
                            mDisableSources.add(actionSource);
                            break;
                        case PAUSE:
                            mState = BannerState.PAUSED_HIDING;
                            mPauseSources.add(actionSource);
                            break;
                        case SHOW:
                            mState = BannerState.SHOWING;
                            break;
                    }
                    break;
                case PAUSED_HIDING:
                    switch (action) {
                        case DISABLE:
                            mState = BannerState.DISABLED;
                            mDisableSources.add(actionSource);
                            break;
                        case PAUSE:
                            mPauseSources.add(actionSource);
                            break;
                        // SHOW while paused only records that banners should appear after the last
                        // resume.
                        case SHOW:
                            mState = BannerState.PAUSED_SHOWING;
                            break;
                        case RESUME:
                            mPauseSources.remove(actionSource);
                            if (mPauseSources.isEmpty()) {
                                mState = BannerState.HIDING;
                            }
                            break;
                    }
                    break;
                case PAUSED_SHOWING:
                    switch (action) {
                        case DISABLE:
                            mState = BannerState.DISABLED;
                            mDisableSources.add(actionSource);
                            break;
                        case PAUSE:
                            mPauseSources.add(actionSource);
                            break;
                        // HIDE while paused records that banners should stay hidden after the last
                        // resume.
                        case HIDE:
                            mState = BannerState.PAUSED_HIDING;
                            break;
                        case RESUME:
                            mPauseSources.remove(actionSource);
                            System.out.println("processAction:: devuser " + mPauseSources.size());
                            // Paused by "background" and by a popup source, resuming "background"
                            // keeps PAUSED_SHOWING until the popup source resumes too.
                            if (mPauseSources.isEmpty()) {
                                mState = BannerState.SHOWING;
                            }
                            break;
                    }
                    break;
            }

            Log.e(TAG, "processAction:: result state = " + mState.name());
            return mState;
        }
    }

}
