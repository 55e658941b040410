/*
 * Shows a PromotionPage in the form web view and turns calls from the page into actions. start
 * builds the page URL from the show's info and the list of units to display. The mapped actions
 * route clicks and views to the PromotionPage, log an analytics event for each known unit, and on
 * a click open the unit's app or store page. mPromotionPage is set by start, so the mapped actions
 * rely on start having run before the page can call them.
 */
package com.privotec.ttplugins.promotion;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.privotec.ttplugins.ttpcore.common.TTPAppLauncher;
import com.privotec.ttplugins.ttpcore.common.TTPFormWebView;
import com.privotec.ttplugins.ttpcore.enums.TTPEvents;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The promotion page over an activity: the local skin page, given the show's info and the ids of
 * the ad units to list in its query. Besides "close", the page calls "adUnitClick" and
 * "adUnitView" with {"adUnitId": id}.
 */
public class PromotionPageWebView extends TTPFormWebView {

    private static final String TAG = PromotionPageWebView.class.getSimpleName();
    public static final String ACTION_AD_UNIT_CLICK = "adUnitClick";
    public static final String ACTION_AD_UNIT_VIEW = "adUnitView";

    /**
     * May be null, in which case no events are logged.
     */
    protected final Analytics mAnalytics;
    private PromotionPage mPromotionPage;

    /**
     * What the page is told about the show.
     */
    public static class PromoInfo {
        private final String mPromotionType;
        private final String mTtid;
        private final long mSessionNumber;
        private final long mTotalGameTime;

        public PromoInfo(String promotionType, String ttid, long sessionNumber, long totalGameTime) {
            mPromotionType = promotionType;
            mTtid = ttid;
            mSessionNumber = sessionNumber;
            mTotalGameTime = totalGameTime;
        }
    }

    public PromotionPageWebView(String store, Analytics analytics) {
        super(store);
        mAnalytics = analytics;
        // optString turns a missing adUnitId into "", which matches no unit, so the click only
        // logs an error.
        mapAction(ACTION_AD_UNIT_CLICK, new TTFormAction() {
            @Override
            public void doAction(JSONObject params) {
                onAdUnitClick(params.optString(AdUnit.AD_UNIT_ID));
            }
        });
        mapAction(ACTION_AD_UNIT_VIEW, new TTFormAction() {
            @Override
            public void doAction(JSONObject params) {
                // Only known units are logged, because an unknown id gives null here.
                AdUnit adUnit = mPromotionPage.onAdUnitView(params.optString(AdUnit.AD_UNIT_ID));
                if (adUnit != null) {
                    logAdUnitEvent(TTPEvents.Promotion.AD_UNIT_VIEW, adUnit);
                }
            }
        });
    }

    public boolean isDisplayed() {
        return mWebView != null;
    }

    /**
     * Query: promotionType, ttid, sessionNumber, totalGameTime (ms), adUnits (ids, comma
     * separated, in the order to list them).
     */
    public void start(String pageUrl, Activity activity, PromoInfo promoInfo, PromotionPage promotionPage) {
        mPromotionPage = promotionPage;
        // Units a (priority 1) and b (priority 2) give adUnits=a,b. With no showable units the
        // value is empty.
        StringBuilder adUnitIds = new StringBuilder();
        for (AdUnit adUnit : promotionPage.getAdUnitsToShow()) {
            adUnitIds.append(adUnitIds.length() > 0 ? "," : "").append(adUnit.getAdUnitId());
        }
        // Uri.Builder encodes each value and adds the parameters after any query pageUrl already
        // has.
        String url = Uri.parse(pageUrl).buildUpon()
                .appendQueryParameter("promotionType", promoInfo.mPromotionType)
                .appendQueryParameter("ttid", promoInfo.mTtid)
                .appendQueryParameter("sessionNumber", String.valueOf(promoInfo.mSessionNumber))
                .appendQueryParameter("totalGameTime", String.valueOf(promoInfo.mTotalGameTime))
                .appendQueryParameter("adUnits", adUnitIds.toString())
                .build().toString();
        start(url, activity);
    }

    /**
     * The local page reads content.json and the creatives beside it.
     */
    @Override
    protected void onWebViewCreated(WebView webView) {
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
    }

    /**
     * Opens the unit's app, or its store page, on the UI thread.
     */
    private void onAdUnitClick(String adUnitId) {
        final AdUnit adUnit = mPromotionPage.onAdUnitClick(adUnitId);
        if (adUnit == null) {
            return;
        }
        logAdUnitEvent(TTPEvents.Promotion.AD_UNIT_CLICK, adUnit);
        // The unit's own JSON supplies bundleId and url. A null here ends the click after it has
        // already been counted and logged.
        final JSONObject json = adUnit.toJson();
        // Read once, so the null check and the use on the UI thread see the same activity.
        final Activity activity = mActivity;
        if (json == null || activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String bundleId = json.optString("bundleId");
                String url = json.optString("url");
                // Empty strings become null, so OpenAppImpl never receives "" for a field the unit
                // lacks.
                new TTPAppLauncher().OpenAppImpl(mStore, bundleId.isEmpty() ? null : bundleId, url.isEmpty() ? null : url, activity);
            }
        });
    }

    private void logAdUnitEvent(String event, AdUnit adUnit) {
        if (mAnalytics == null) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            // A JSON error leaves params partly filled, and the event is still logged.
            params.put(AdUnit.AD_UNIT_ID, adUnit.getAdUnitId());
            params.put("adUnitType", adUnit.getType());
        } catch (JSONException e) {
            Log.e(TAG, "failed to build event params, exception: " + e.getMessage());
        }
        mAnalytics.logEvent(Analytics.ANALYTICS_TARGET_TT_ANALYTICS, event, params, false, true);
    }
}
