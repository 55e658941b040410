/*
 * Declares the attribution reporting calls: event logging with JSON parameters, purchase reports
 * with an optional currency, and per-view or accumulated ad revenue.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface AppsFlyer {

    boolean logEvent(String event, JSONObject params);

    void reportPurchase(final String sku, final String price);

    void reportPurchase(final String sku, final String price, final String currency);

    void reportAdView(float revenue, String adId, String unitId);

    void reportAccumulatedAdRevenue(float revenue);
}
