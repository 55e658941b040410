/*
 * Base class for banner ad providers. The constructor takes the app info, analytics and session
 * services from a service map and asks calculateAdSize for the ad's size in dp. It then converts
 * that size to pixel width and height for the activity's display. Subclasses override the empty
 * load, request, getView, isLoaded and adFailedToLoad hooks and report back through Listener.
 * notifyShow and notifyHide keep mShowing current, while logAnalytics and the adShow helpers build
 * JSON parameters and pass them to Analytics when that service is present.
 */
package com.privotec.ttplugins.tt_plugins_banners.providers;

import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.ECPMService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TTPBannersProvider {

    private static final String TAG = TTPBannersProvider.class.getSimpleName();
    //region Constants
    //permanent analytics parameters
    static final String ANALYTICS_PARAM_ADPROVIDER = "adProvider";
    //endregion Constants

    //region Members

    Analytics mAnalytics;
    private ECPMService mEcpm;
    TTPAppInfo mAppInfo;
    TTPSessionMgr mSessionMgr;
    Listener mListener;
    protected String mAdNetwork;
    boolean mLoaded;
    boolean mShowing;
    /**
     * Calculated sizes are in dp as returned by calculateAdSize; mWidth and mHeight hold the same
     * sizes in pixels.
     */
    int mCalculatedWidth;
    int mCalculatedHeight;
    private int mWidth;
    private int mHeight;

    //endregion Members

    //region Constructors

    TTPBannersProvider(TTPServiceManager.ServiceMap serviceMap, Listener listener, AdSize adSize) {
        mListener = listener;

        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        mEcpm = serviceMap.getService(ECPMService.class);
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);

        // Any exception, such as missing app info, activity or ad size, is only printed, so the
        // size fields keep 0 and getWidth and getHeight return 0.
        try {
            // setTo copies the resource metrics into a separate object, so the conversion below
            // works on a snapshot.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            displayMetrics.setTo(mAppInfo.getActivity().getResources().getDisplayMetrics());
            Pair<Integer, Integer> sizes = calculateAdSize(adSize);
            mCalculatedWidth = sizes.first;
            mCalculatedHeight = sizes.second;
            // convert dp to pixels
            mWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCalculatedWidth, displayMetrics);
            // For BANNER at density 2.0, 320x50 dp becomes 640x100 px; the int cast drops any
            // fraction.
            mHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCalculatedHeight, displayMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //endregion Constructors

    //region Methods

    //region Public Methods

    public void load() {

    }

    public void request() {

    }

    public View getView() {
        return null;
    }

    public boolean isLoaded() {
        return false;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public void notifyShow() {
        mShowing = true;
    }
    public void notifyHide() {
        mShowing = false;
    }

    public void adFailedToLoad(boolean isViewNull) {

    }

    //endregion Public Methods

    Pair<Integer, Integer> calculateAdSize(AdSize adSize) {
        int width;
        int height;
        // These checks compare references to the AdSize constants, so any other instance takes the
        // else branch and supplies its own width and height.
        if (adSize == AdSize.BANNER) {
             width = 320;
             height = 50;
        }
        else if (adSize == AdSize.FULL_BANNER) {
             width = 468;
             height = 60;
        }
        else if (adSize == AdSize.LEADERBOARD) {
            width = 728;
            height = 90;
        }
        else {
            // Adaptive and custom sizes give their own dp values, like the fixed ones above.
             width = adSize.getWidth();
             height = adSize.getHeight();
        }
        return new Pair<>(width, height);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    void logAnalytics(String event, JSONObject params) {
        try {
            // The toString round-trip copies the params, so adding "location" never changes the
            // caller's object.
            JSONObject analyticsParams = params != null ? new JSONObject(params.toString()) : new JSONObject();

            if (mAnalytics != null) {

                // Request events keep whatever location the caller passed; every other event has
                // location forced to "NA".
                if (!event.equals("Banner Ad Request")) {
                    analyticsParams.put("location", "NA");
                }
                mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, event, analyticsParams, false, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new object built from a copy of extraParameters plus fixed ad-show fields, or null
     * if building the JSON fails.
     */
    JSONObject getAdShowEventParameters(JSONObject extraParameters, boolean bannerAdShown) {
        JSONObject parameters;
        try {
            if (extraParameters != null) {
                parameters = new JSONObject(extraParameters.toString());
            } else {
                parameters = new JSONObject();
            }

            // These puts overwrite any same-named keys from extraParameters; only bannerShown
            // varies, and the other ad-type counters are always 0.
            parameters.put("adType", "BANNERS");
            parameters.put("adProvider", mAdNetwork != null ? mAdNetwork : "admob-unknown");
            parameters.put("rvShown", 0);
            parameters.put("interShown", 0);
            parameters.put("bannerShown", bannerAdShown ? 1 : 0);
            parameters.put("openAdShown", 0);
            parameters.put("rewardedInterShown", 0);
            parameters.put("location", "NA");
            parameters.put("sessionIndex", mSessionMgr.getSessionNumber());
            return parameters;
        } catch (JSONException e) {
            Log.e(this.getClass().getSimpleName(), "failed to create params for adShow event. exception - " + e.toString());
            return null;
        }
    }

    void sendAdShowEventHouseAds() {
        // House-ad shows send bannerShown 0 with no extra parameters, unlike the AdMob path, which
        // sends bannerShown 1.
        sendAdShowEvent(6L, getAdShowEventParameters(null, false));
    }

    void sendAdShowEventAdmob(long targets, JSONObject extraParameters) {
        sendAdShowEvent(targets, getAdShowEventParameters(extraParameters, true));
    }

    /**
     * When no Analytics service was supplied, the event is dropped without any log entry.
     */
    private void sendAdShowEvent(long targets, JSONObject params) {
        if (mAnalytics == null) {
            return;
        }

        mAnalytics.logEvent(targets, "adShow", params, false, true);
    }

    //endregion Methods

    public interface Listener {
        void onInit();
        void onILRD(JSONObject jsonObject);
        void onLoad();
        void onFailed();
    }
}
