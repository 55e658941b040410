/*
 * Decides whether an AdMob banner, a house-ad banner or nothing fills one shared FrameLayout.
 * Provider load and fail callbacks, show and hide all become tasks on a single-thread executor.
 * Those tasks run chooseProvider, which records the choice, and displayBanner or hideBanner, which
 * post the actual view changes to the activity's UI thread. AdMob takes precedence: an AdMob load
 * always selects it, while house ads fill in only when AdMob is not the one displayed.
 * mCurrentlyDisplayed and mCurrentView carry state across these hops, and initialization is
 * reported to the listener once.
 */
package com.privotec.ttplugins.tt_plugins_banners;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.privotec.ttplugins.tt_plugins_banners.providers.TTPAdmobBannersProvider;
import com.privotec.ttplugins.tt_plugins_banners.providers.TTPBannersProvider;
import com.privotec.ttplugins.tt_plugins_banners.providers.TTPHouseAdsBannersProvider;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TTPBannersManager {
    private static final String TAG = TTPBannersManager.class.getSimpleName();
    private FrameLayout mBannerLayout;
    private TTPAdmobBannersProvider mAdmobProvider;
    private TTPHouseAdsBannersProvider mHouseAdsProvider;
    /**
     * Single worker thread, so queued refresh, choose, display and hide tasks run one at a time in
     * submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private Listener mListener;
    /**
     * Set by show and cleared by hide; provider load and fail callbacks are ignored while it is
     * false.
     */
    private boolean mShowing;
    private TTPAppInfo mAppInfo;
    /**
     * The view last attached by displayBanner; it is written only inside UI-thread runnables.
     */
    private View mCurrentView;
    /**
     * Guards onInit so that only the first provider init to arrive is reported through it.
     */
    private boolean mInitCalled = false;

    public interface Listener {
        void onInit(boolean realAdsInitialized);
        void onRealAdsInit();
        void onILRD(JSONObject ilrdInfo);
    }

    /**
     * NONE means no banner view should remain in the frame.
     */
    enum BannerProvider {
        ADMOB,
        HOUSEADS,
        NONE
    }

    /**
     * The last chosen provider, updated on the executor thread before the view actually changes on
     * the UI thread.
     */
    private BannerProvider mCurrentlyDisplayed = BannerProvider.NONE;

    /**
     * Both providers are built here with listeners that route back into this manager; house-ad
     * init reports realAdsInitialized=false and AdMob init reports true, while ILRD payloads pass
     * straight through to the manager's listener.
     */
    TTPBannersManager(JSONObject bannersConfig, JSONObject pluginConfig, TTPServiceManager.ServiceMap serviceMap, FrameLayout bannerLayout, AdSize admobAdSize, AdSize houseAdsAdSize, final Listener listener) {
        mListener = listener;
        mBannerLayout = bannerLayout;
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mHouseAdsProvider = new TTPHouseAdsBannersProvider(serviceMap, new TTPBannersProvider.Listener(){
            @Override
            public void onInit() {
                callOnInit(false);
            }

            @Override
            public void onLoad() {
                // Events arriving while hidden are dropped; show re-evaluates from isLoaded
                // instead.
                if (mShowing) {
                    queueRefreshView(BannerProvider.HOUSEADS, true);
                }
            }

            @Override
            public void onFailed() {
                if (mShowing) {
                    queueRefreshView(BannerProvider.HOUSEADS, false);
                }
            }

            @Override
            public void onILRD(JSONObject ilrdInfo) {
                mListener.onILRD(ilrdInfo);
            }
        }, houseAdsAdSize);
        mAdmobProvider = new TTPAdmobBannersProvider(bannersConfig, pluginConfig, serviceMap, new TTPBannersProvider.Listener() {
            @Override
            public void onInit() {
                callOnInit(true);
            }

            @Override
            public void onLoad() {
                if (mShowing) {
                    queueRefreshView(BannerProvider.ADMOB, true);
                }
            }

            @Override
            public void onFailed() {
                if (mShowing) {
                    queueRefreshView(BannerProvider.ADMOB, false);
                }
            }

            @Override
            public void onILRD(JSONObject ilrdInfo) {
                mListener.onILRD(ilrdInfo);
            }
        }, admobAdSize);
    }

    /**
     * Deferred to the executor so refreshView runs in order with the other queued choose, display
     * and hide tasks.
     */
    private void queueRefreshView(final BannerProvider bannerProvider, final boolean ready) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                refreshView(bannerProvider, ready);
            }
        });
    }

    /**
     * Picks the next provider from one provider's outcome. Example: AdMob fails while house ads
     * are loaded, so HOUSEADS is chosen; if house ads were not loaded, NONE clears the frame.
     */
    private void refreshView(BannerProvider bannerProvider, boolean ready) {
        Log.v(TAG, "refreshView:: bannerProvider - "+bannerProvider.name()+" mCurrentlyDisplayed = "+mCurrentlyDisplayed.name()+" ready = "+ready);

        if (bannerProvider == BannerProvider.ADMOB) {
            if (ready) {
                chooseProvider(BannerProvider.ADMOB);
            } else {
                if (mHouseAdsProvider.isLoaded()) {
                    chooseProvider(BannerProvider.HOUSEADS);
                } else {
                    chooseProvider(BannerProvider.NONE);
                }
            }
        }
        else if (bannerProvider == BannerProvider.HOUSEADS) {
            // House ads never replace a displayed AdMob banner
            if (mCurrentlyDisplayed != BannerProvider.ADMOB) {
                if (ready) {
                    chooseProvider(BannerProvider.HOUSEADS);
                } else {
                    // No AdMob fallback is tried when a house ad fails.
                    chooseProvider(BannerProvider.NONE);
                }
            }
        }
    }

    /**
     * Only the AdMob provider counts here; house ads never make this true.
     */
    public boolean areRealAdsInit() {
        return mAdmobProvider.isEnabledAndInit();
    }

    /**
     * Queued so choices made from show and hide run after any refresh or display already waiting
     * on the executor.
     */
    private void queueChooseProvider(final BannerProvider provider) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                chooseProvider(provider);
            }
        });
    }

    /**
     * Runs on the executor thread. Choosing the provider already recorded does nothing, so a
     * repeat AdMob load while ADMOB is current does not call displayBanner again.
     */
    private void chooseProvider(BannerProvider provider) {
        Log.v(TAG, "chooseProvider:: "+provider.name()+", current = "+mCurrentlyDisplayed.name());
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":chooseProvider:provider=" + provider);
        if (mCurrentlyDisplayed != provider) {
            switch (provider) {
                case ADMOB:
                    mCurrentlyDisplayed = BannerProvider.ADMOB;
                    // The display is queued rather than run inline, so it runs after this task;
                    // the other provider is told it is hidden.
                    queueDisplayBanner(mAdmobProvider);
                    mHouseAdsProvider.notifyHide();
                    break;

                case HOUSEADS:
                    mCurrentlyDisplayed = BannerProvider.HOUSEADS;
                    queueDisplayBanner(mHouseAdsProvider);
                    mAdmobProvider.notifyHide();
                    break;

                case NONE:
                    mCurrentlyDisplayed = BannerProvider.NONE;
                    // The view is taken off the layout on the UI thread, where it was added.
                    mAppInfo.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentView != null) {
                                mBannerLayout.removeView(mCurrentView);
                                mCurrentView = null;
                            }
                        }
                    });
                    // Both providers are told they are hidden, whichever one was current.
                    mAdmobProvider.notifyHide();
                    mHouseAdsProvider.notifyHide();
                    break;
            }
        }
    }

    /**
     * A second hop through the executor; displayBanner itself only posts the view swap to the UI
     * thread.
     */
    private void queueDisplayBanner(final TTPBannersProvider provider) {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                displayBanner(provider);
            }
        });
    }

    /**
     * On the UI thread: detaches the previous view, resetting house ads if it was theirs, calls
     * load, then attaches the provider's view centered at the provider's size and makes the frame
     * visible.
     */
    private void displayBanner(final TTPBannersProvider provider) {
        Log.v(TAG, "displayBanner:: " + provider.toString());
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":displayBanner provider: " + provider.getClass().getSimpleName());
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
           @Override
           public void run() {
               if (mCurrentView != null) {
                   mBannerLayout.removeView(mCurrentView);
                   // Compared by identity: only a house-ad view triggers reset, and an AdMob view
                   // is just detached.
                   if (mCurrentView == mHouseAdsProvider.getView()) {
                       mHouseAdsProvider.reset();
                   }
               }
               // The view is fetched only after load has been called on the provider.
               provider.load();
               final View view = provider.getView();
               // A null view is reported to the provider as a failure, and nothing is added to the
               // frame.
               if (view == null) {
                   provider.adFailedToLoad(true);
                   return;
               }

               // A view can have only one parent, and addView throws if the view is still attached
               // elsewhere, so it is detached first.
               if (view.getParent() != null) {
                   Log.d(TAG, "displayBanner::" + "remove view from parent view");
                   TTPBreadCrumbs.writeBreadCrumb(TAG + ":displayBanner:" + "remove view from parent view");
                   Log.d(TAG, "displayBanner::" + "child views in mBannerLayout before removing: " + mBannerLayout.getChildCount());
                   TTPBreadCrumbs.writeBreadCrumb(TAG + ":displayBanner" + "child views in mBannerLayout before removing: " + mBannerLayout.getChildCount());
                   ((ViewGroup) view.getParent()).removeView(view);
                   Log.d(TAG, "displayBanner::" + "child views in mBannerLayout after removing: " + mBannerLayout.getChildCount());
                   TTPBreadCrumbs.writeBreadCrumb(TAG + ":displayBanner" + "child views in mBannerLayout after removing: " + mBannerLayout.getChildCount());
               }

               FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(provider.getWidth(), provider.getHeight());
               layoutParams.gravity = Gravity.CENTER;
               view.setLayoutParams(layoutParams);

               mBannerLayout.addView(view);
               mCurrentView = view;

               // hideBanner may have set the frame to GONE, so it is made visible again each time
               // a banner is attached.
               mBannerLayout.setVisibility(View.VISIBLE);
               provider.notifyShow();
           }
        });
    }


    /**
     * Queued so the hide is ordered after any earlier display task.
     */
    private void queueHideBanner() {
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                hideBanner();
            }
        });
    }

    /**
     * Hides the frame and removes all of its children on the UI thread, while mCurrentView stays
     * set.
     */
    private void hideBanner() {
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":hideBanner: ");
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerLayout.setVisibility(View.GONE);
                if (mCurrentView != null) {
                    mBannerLayout.removeView(mCurrentView);
                }
                mBannerLayout.removeAllViews();
                // House ads are reset only when their view was the one shown.
                if (mCurrentView != null && mCurrentView == mHouseAdsProvider.getView()) {
                    mHouseAdsProvider.reset();
                }
            }
        });
    }

    /**
     * Marks the manager as showing so later callbacks take effect, then picks from what is already
     * loaded, AdMob first. Example: AdMob not loaded and a house ad loaded queues HOUSEADS.
     */
    void show() {
        Log.v(TAG, "show");
        TTPBreadCrumbs.writeBreadCrumb(TAG + ":show:");
        mShowing = true;
        if (mAdmobProvider.isLoaded()){
            queueChooseProvider(BannerProvider.ADMOB);
        } else {
            if (mHouseAdsProvider.isLoaded()) {
                queueChooseProvider(BannerProvider.HOUSEADS);
            } else {
                queueChooseProvider(BannerProvider.NONE);
            }
        }
    }

    /**
     * The hide is queued before NONE, so the executor first clears the frame and then records NONE
     * and notifies both providers; mShowing is cleared at once on the caller's thread.
     */
    void hide() {
        Log.v(TAG, "hide");
        queueHideBanner();
        mShowing = false;
        queueChooseProvider(BannerProvider.NONE);
    }

    /**
     * Only the AdMob provider is asked to request a banner.
     */
    void request() {
        mAdmobProvider.request();
    }

    /**
     * Configuration updates go to the AdMob provider only.
     */
    void updateConfiguration(JSONObject bannerConfig) {
        mAdmobProvider.updateConfiguration(bannerConfig);
    }

    /**
     * Returns the last view attached by displayBanner, which hideBanner may already have taken off
     * the frame.
     */
    View getCurrentView() {
        return mCurrentView;
    }

    /**
     * True when AdMob is loaded; otherwise this depends on the house-ad provider being loaded.
     */
    boolean isReady() {
        if (!mAdmobProvider.isLoaded()) {
            return mHouseAdsProvider != null && mHouseAdsProvider.isLoaded();
        }
        return true;
    }

    // onInit is reported once; onRealAdsInit on every AdMob init
    private void callOnInit(boolean realAdsInitialized) {
        // Example: house ads initialize first, giving onInit(false); a later AdMob init then only
        // calls onRealAdsInit.
        if (!mInitCalled) {
            mListener.onInit(realAdsInitialized);
            mInitCalled = true;
        }

        if (realAdsInitialized) {
            mListener.onRealAdsInit();
        }
    }

    /**
     * Consent changes are forwarded to AdMob only.
     */
    public void onConsentUpdate() {
        mAdmobProvider.onConsentUpdate();
    }
}
