/*
 * Adds one-shot analytics logging for purchase-campaign transactions. Parameters preloaded
 * beforehand are sent with the event when the transaction succeeds and analytics exists, and they
 * are discarded either way.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ServiceManager;

import org.json.JSONObject;

public class InAppPurchaseInternal extends InAppPurchase {

    private static final String TAG = InAppPurchaseInternal.class.getSimpleName();


    protected JSONObject preloadedPurchaseEventParams;

    public InAppPurchaseInternal()
    {

    }

    public void preLoadPurchaseParams(JSONObject params)
    {
        preloadedPurchaseEventParams = params;
    }

    @Override
    public void purchaseCampaignCompleteTransaction(boolean success)
    {
        if (ServiceManager.instance().getAnalytics() != null && success && preloadedPurchaseEventParams != null)
        {
            // log the event
            ServiceManager.instance().getAnalytics().logEvent(2L, "purchaseCampaignCompleteTransaction", preloadedPurchaseEventParams, false, true);
        }

        // Cleared after a failure too, so parameters must be preloaded again before each
        // transaction.
        preloadedPurchaseEventParams = null;
    }
}
