/*
 * Billing service that tracks the no-ads purchase flag and hands receipt validation to a
 * TTPPurchaseValidation. The constructor pulls its collaborators from the service map once. The
 * flag is restored from local storage, written back on every change and pushed to registered
 * TTPNoAdsItemPurchased listeners. Validation results go to a TTPUnityBillingDelegate, which
 * exists only when a TTPUnityMessenger service is registered.
 */
package com.privotec.tt_plugins_billing;

import com.privotec.tt_plugins_billing.unity.TTPUnityBillingDelegate;
import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.Billing;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.BillingDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import java.util.HashSet;

import org.json.JSONObject;

public class TTPBilling implements Billing, TTPService {
    private TTPPurchaseValidation mPurchaseValidation;
    private HashSet<TTPNoAdsItemPurchased> mListeners = new HashSet<TTPNoAdsItemPurchased>();
    private boolean mNoAdsWasPurchased;
    private BillingDelegate mDelegate;
    private TTPLocalStorage mLocalStorage;

    public TTPBilling(TTPServiceManager.ServiceMap services, JSONObject params)
    {
        setup(services, params);
    }

    private void setup(TTPServiceManager.ServiceMap services, JSONObject params) {
        TTPAppInfo appInfo = (TTPAppInfo)services.getService(TTPAppInfo.class);
        TTPConfiguration config = (TTPConfiguration)services.getService(TTPConfiguration.class);
        Analytics analyticsService = (Analytics)services.getService(Analytics.class);
        // The TTID provider is looked up under the PrivacySettings key and cast to TTIDProvider,
        // so the object registered there must implement both.
        TTIDProvider ttidProvider = (TTIDProvider)services.getService(PrivacySettings.class);
        TTPHttpConnectorFactory connectorFactory = (TTPHttpConnectorFactory)services.getService(TTPHttpConnectorFactory.class);
        TTPUnityMessenger unityMessenger = (TTPUnityMessenger)services.getService(TTPUnityMessenger.class);

        // Without a messenger, mDelegate stays null and is passed as such to every
        // validateReceiptAndReport call.
        if (unityMessenger != null) {
            mDelegate = new TTPUnityBillingDelegate(unityMessenger);
        }

        mLocalStorage = (TTPLocalStorage) services.getService(TTPLocalStorage.class);
        if (mLocalStorage != null) {
            mNoAdsWasPurchased = mLocalStorage.getBoolean("noAdsWasPurchased", false);
        } else {
            mNoAdsWasPurchased = false;
        }

        JSONObject billingConfig = config.getConfiguration("billing");
        final JSONObject defaultConfig = new JSONObject();
        // A missing purchaseValidation key gives an empty object, so every TTPPurchaseValidation
        // default applies: active, a 30-second timeout and no account.
        final JSONObject billingServiceConfig = billingConfig.has("purchaseValidation") ? billingConfig.optJSONObject("purchaseValidation") : defaultConfig;
        // The store defaults to "google" when params has no store key; any other value makes every
        // validation stop with a store mismatch.
        mPurchaseValidation = new TTPPurchaseValidation(appInfo, params.optString("store", "google"), billingServiceConfig ,analyticsService, ttidProvider, connectorFactory, (AppsFlyer)services.getService(AppsFlyer.class));
    }

    @Override
    public void validateReceiptAndReport(String purchaseToken, String price, String currency, String productId) {
        mPurchaseValidation.validateReceiptAndReport(mDelegate, purchaseToken, price, currency, productId);
    }

    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("4.1.0.1.1");
    }

    @Override
    public void setNoAdsItemPurchased(boolean value) {
        // Only a real change is stored and announced, so setting the same value twice notifies
        // nobody.
        if (mNoAdsWasPurchased != value) {
            mNoAdsWasPurchased = value;
            if (mLocalStorage != null) {
                mLocalStorage.setBoolean("noAdsWasPurchased", value);
            }

            //notify listeners
            for (TTPNoAdsItemPurchased listener : mListeners) {
                listener.noAdsPurchased(value);
            }
        }
    }

    @Override
    public boolean isNoAdsItemPurchased() {
        return mNoAdsWasPurchased;
    }

    @Override
    public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) {
        // Listeners are held in a HashSet, so adding the same listener twice keeps one entry. Each
        // listener hears only later changes, not the current value.
        mListeners.add(listener);
    }
}
