/*
 * Checks a store purchase token against a remote receipt server and reports the outcome to
 * analytics, AppsFlyer and a BillingDelegate. The constructor reads behaviour flags from the
 * purchaseValidation config and subscribes to TTID updates. validateReceiptAndReport turns away
 * bad input at once, then builds a Base64 receipt and posts it on a new thread.
 * sendAnalyticsAndNotify turns each server outcome into a receiptStatus event, extra events for
 * verified receipts and one delegate callback. Early rejections therefore reach the delegate on
 * the caller's thread, and server results reach it on the worker thread.
 */
package com.privotec.tt_plugins_billing;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;
import com.privotec.ttplugins.ttpcore.common.httpconnector.HttpConnector;
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer;
import com.privotec.ttplugins.ttpcore.interfaces.TTIDProvider;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.BillingDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.ValidationFailureReason;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPPurchaseValidation {
    /**
     * Used only for analytics: sendAnalyticsAndNotify maps it to the Status strings yes, no and no
     * response.
     */
    private enum ValidationStatus {
        RECEIPT_VALID,
        RECEIPT_INVALID,
        RECEIPT_UNKNOWN
    }

    private static final String TAG = TTPPurchaseValidation.class.getSimpleName();
    /**
     * Placed in delegate callbacks and event fields wherever a price, currency, product id or TTID
     * is null.
     */
    private static final String VALUE_NOT_AVAILABLE = "NA";

    private final static String TTP_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL = "timeoutInterval";
    private final static String TTP_PURCHASE_VALIDATION_ACTIVE = "active";
    private final static String TTP_PURCHASE_VALIDATION_ACCOUNT = "account";
    private final static String TTP_RESPONSE_IN_CASE_SERVER_FAILURE = "responseInCaseServerFailure";
    private final static String TTP_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE = "responseInCaseServiceNotActive";

    private TTPHttpConnectorFactory mHttpConnectorFactory;
    private Analytics mAnalyticsService;
    private final TTPAppInfo mAppInfo;
    private final String mStore;
    private final JSONObject mConfig;
    private boolean mResponseInCaseServerFailure;
    private boolean mActive;
    private float mTimeoutInterval;
    private boolean mResponseInCaseServiceNotActive;
    private String mAccount;
    private TTIDProvider mTtidProvider;
    private String mTtid;
    private AppsFlyer mAppsFlyer;

    public TTPPurchaseValidation(final TTPAppInfo appInfo, final String store, final JSONObject config, Analytics analyticsService, TTIDProvider ttidProvider, TTPHttpConnectorFactory connectorFactory, AppsFlyer appsFlyer)
    {
        mHttpConnectorFactory = connectorFactory;
        mAnalyticsService = analyticsService;
        mAppInfo = appInfo;
        mStore = store;
        mConfig = config;

        // When keys are absent, a server failure answers false, validation is active and an
        // inactive service answers true.
        mResponseInCaseServerFailure = mConfig.optBoolean(TTP_RESPONSE_IN_CASE_SERVER_FAILURE, false);
        mActive = mConfig.optBoolean(TTP_PURCHASE_VALIDATION_ACTIVE, true);
        // The timeout is in seconds and becomes milliseconds at post time, so 2.5 turns into 2500
        // ms.
        mTimeoutInterval = (float)mConfig.optDouble(TTP_PURCHASE_VALIDATION_SERVER_TIMEOUT_INTEVAL, 30.f);
        mResponseInCaseServiceNotActive = mConfig.optBoolean(TTP_RESPONSE_IN_CASE_SERVICE_NOT_ACTIVE, true);
        // A null account makes getServerUrl pick the default endpoint.
        mAccount = mConfig.optString(TTP_PURCHASE_VALIDATION_ACCOUNT, null);

        mTtidProvider = ttidProvider;
        if (mTtidProvider != null) {
            // Updates mTtid whenever the provider delivers a TTID; getTTID below seeds it with
            // whatever is already known.
            mTtidProvider.registerToTTID(new TTIDProvider.Listener() {
                @Override
                public void onReceivedTTID(String ttid) {
                    mTtid = ttid;
                }

                @Override
                public void onConsentUpdate() {
                }
            });

            mTtid = mTtidProvider.getTTID();
        }

        mAppsFlyer = appsFlyer;
    }

    public void validateReceiptAndReport(final BillingDelegate delegate, final String purchaseToken, final String price, final String currency, final String productId)
    {
        // Checks run in a fixed order and stop at the first hit: inactive, a store other than
        // google, empty product id, empty token. Only the inactive case answers with a
        // configurable verdict; the others always answer false.
        if (!mActive) {
            Log.e(TAG, "validateReceiptAndReport active = false. will not validate.");
            delegate.validationResponse((price != null) ? price : VALUE_NOT_AVAILABLE, (currency != null) ? currency : VALUE_NOT_AVAILABLE, (productId != null) ? productId : VALUE_NOT_AVAILABLE, mResponseInCaseServiceNotActive, ValidationFailureReason.NOT_ACTIVE, "not active");
            return;
        } else if (!mStore.equals("google")) {
            Log.e(TAG, "validateReceiptAndReport store = " + mStore + ",will not validate.");
            delegate.validationResponse((price != null) ? price : VALUE_NOT_AVAILABLE, (currency != null) ? currency : VALUE_NOT_AVAILABLE, (productId != null) ? productId : VALUE_NOT_AVAILABLE, false, ValidationFailureReason.STORE_MISMATCH, "store mismatch");
            return;
        } else if (productId == null || productId.isEmpty()) {
            Log.e(TAG, "validateReceiptAndReport missing in productId - will not validate.");
            delegate.validationResponse((price != null) ? price : VALUE_NOT_AVAILABLE, (currency != null) ? currency : VALUE_NOT_AVAILABLE, VALUE_NOT_AVAILABLE, false, ValidationFailureReason.PRODUCT_ID_MISSING, "product id missing");
            return;
        } else if (purchaseToken == null || purchaseToken.isEmpty()) {
            Log.e(TAG, "validateReceiptAndReport missing in purchaseToken - will not validate.");
            delegate.validationResponse((price != null) ? price : VALUE_NOT_AVAILABLE, (currency != null) ? currency : VALUE_NOT_AVAILABLE, productId, false, ValidationFailureReason.PURCHASE_TOKEN_MISSING, "purchase token missing");
            return;
        }

        String encoded = null;

        try {
            // Builds a receipt JSON whose json field is itself a string of escaped JSON holding
            // the package name, product id and token, with empty order id and signature and zero
            // times; the values are inserted as they are.
            String raw = "{\"json\":\"{\\\"orderId\\\": \\\"\\\",\\\"packageName\\\":\\\"" + mAppInfo.getAppId() + "\\\",\\\"productId\\\":\\\"" + productId + "\\\",\\\"purchaseTime\\\":0,\\\"purchaseState\\\":0,\\\"purchaseToken\\\":\\\"" + purchaseToken + "\\\"}\",\"signature\":\"\",\"developerPayload\":\"\"}";
            // NO_WRAP keeps the Base64 output on one line; the UTF-8 decoding is the only step
            // that can throw the caught exception.
            encoded = new String(Base64.encode(raw.getBytes(), 0, raw.length(), Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - err: " + e.getLocalizedMessage());
        }

        // Reached only when the encoding step threw; it is answered as an internal error with no
        // analytics event.
        if (encoded == null) {
            Log.e(TAG, "validateReceiptAndReport failed to encode purchaseToken - will not validate.");
            delegate.validationResponse((price != null) ? price : VALUE_NOT_AVAILABLE, (currency != null) ? currency : VALUE_NOT_AVAILABLE, productId, false, ValidationFailureReason.INTERNAL_ERROR, "failed to encode purchase token");
            return;
        }

        final String encodedReceipt = encoded;

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpConnector httpConnector = mHttpConnectorFactory.createHttpConnector();
                    final JSONObject dataJson = new JSONObject();
                    dataJson.put("receipt", encodedReceipt);
                    dataJson.put("platform", "Android");
                    dataJson.put("iapBundleId", productId);
                    dataJson.put("appBundleId", mAppInfo.getAppId());
                    // A fresh random nonce per request; the reply must return its hash in
                    // nonce_alt.
                    final String nonce = UUID.randomUUID().toString();
                    dataJson.put("nonce", nonce);
                    // The TTID is read from the field at send time, so an update delivered after
                    // construction is used.
                    dataJson.put("ttID", mTtid != null ? mTtid : VALUE_NOT_AVAILABLE);
                    if (mAnalyticsService != null) {
                        // ddnaUserId is added only when analytics exists and returns a non-null
                        // customer user id.
                        final String userId = mAnalyticsService.getCustomerUserId();
                        if (userId != null) {
                            dataJson.put("ddnaUserId", userId);
                        }
                    }
                    Log.v(TAG, "Dana dataJson: " + dataJson.toString());
                    // Worked timeout: the default 30 seconds becomes 30000 ms for postData.
                    final Pair<Integer, String> httpConnectionStatusCodeRawData = httpConnector.postData(getServerUrl(), dataJson.toString(), (int)(mTimeoutInterval * 1000.f), false);
                    // A null result or any status other than 200 counts as no response, and the
                    // user gets the configured server-failure verdict.
                    if (httpConnectionStatusCodeRawData == null || httpConnectionStatusCodeRawData.first != 200) {
                        Log.e(TAG, "validateReceiptAndReport Error from validation service code: " + ((httpConnectionStatusCodeRawData != null) ? httpConnectionStatusCodeRawData.first : "none"));
                        sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN, mResponseInCaseServerFailure, price, currency, productId, delegate, false, ValidationFailureReason.SERVER_CONNECTION_ERROR, "service code: " + ((httpConnectionStatusCodeRawData != null) ? httpConnectionStatusCodeRawData.first : "none"));
                        return;
                    } else {
                        JSONObject rawData = new JSONObject(httpConnectionStatusCodeRawData.second);
                        Log.v(TAG, "validateReceiptAndReport Recevied receponse form validation service: " + rawData.toString());
                        // getString throws when nonce_alt is missing, which lands in the JSON
                        // catch below as an unknown status rather than an invalid one.
                        final String nonceAlt = rawData.getString("nonce_alt");
                        final String nonceHash = TTPUtils.SHA256("tt-" + nonce);

                        // The reply is accepted only if nonce_alt equals TTPUtils.SHA256 of "tt-"
                        // plus the nonce that was sent; a mismatch counts as an invalid receipt
                        // and is answered false.
                        if (nonceAlt == null || nonceHash == null || !nonceAlt.equals(nonceHash)) {
                            Log.e(TAG, "validateReceiptAndReport response did not come from authenticate server");
                            sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID, false, price, currency, productId, delegate, false, ValidationFailureReason.SERVER_ERROR, "response did not come from authenticate server");
                        } else if (rawData.getBoolean("verified")) {
                            Log.v(TAG, "validateReceiptAndReport: verified");
                            sendAnalyticsAndNotify(ValidationStatus.RECEIPT_VALID, true, price, currency, productId, delegate, true, ValidationFailureReason.NONE, "NA");
                            return;
                        } else {
                            String err = rawData.optString("error", "NA");
                            Log.e(TAG, "validateReceiptAndReport verification failed err: " + err);
                            sendAnalyticsAndNotify(ValidationStatus.RECEIPT_INVALID, false, price, currency, productId, delegate, false, ValidationFailureReason.SERVER_ERROR, err);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "failed to validate purchase due to internal error");
                    e.printStackTrace();

                    // A parsing failure in the request or the reply is treated like a server
                    // failure, so the configured verdict applies.
                    sendAnalyticsAndNotify(ValidationStatus.RECEIPT_UNKNOWN, mResponseInCaseServerFailure, price, currency, productId, delegate, false, ValidationFailureReason.INTERNAL_ERROR, "json parsing exception");
                }

                // Reached after the invalid, unauthenticated and JSON-error paths, since only the
                // non-200 and verified branches return early.
                Log.e(TAG, "validateReceiptAndReport reciept invalid, validation failed");
            }
        });

        thread.start();
    }

    private String getServerUrl()
    {
        String url;

        // Account names are compared case-insensitively against three known values; any other
        // value, or no account, uses the default endpoint.
        if(mAccount != null) {
            if(mAccount.equalsIgnoreCase("PrivoTec")) {
                url = "https://primary-rvs.example/check";
            } else if(mAccount.equalsIgnoreCase("Coco Play")) {
                url = "https://second-rvs.example/check";
            } else if(mAccount.equalsIgnoreCase("Sunstorm")) {
                url = "https://third-rvs.example/check";
            } else {
                url = "https://default-rvs.example/check";
            }
        } else {
            url = "https://default-rvs.example/check";
        }

        Log.d(TAG, "getServerUrl return " + url);
        return url;
    }


    private void sendAnalyticsAndNotify(ValidationStatus validationStatus, boolean userResponse, final String price, final String currency, final String productID, BillingDelegate delegate, boolean sendValidPurchaseEvent, ValidationFailureReason reason, String errorMessage) {
        Log.d(TAG, "sendAnalyticsAndNotify: validationStatus=" + validationStatus + " userResponse=" + userResponse + " price=" + price + " currency=" + currency + " productId=" + productID + " sendValidPurchaseEvent=" + sendValidPurchaseEvent);
        // Without an analytics service no events are sent, not even the AppsFlyer purchase report,
        // but the delegate is still notified.
        if (mAnalyticsService != null) {
            String validationStatusStr;
            switch (validationStatus) {
                case RECEIPT_VALID:
                    validationStatusStr = "yes";
                    break;
                case RECEIPT_INVALID:
                    validationStatusStr = "no";
                    break;
                case RECEIPT_UNKNOWN:
                    validationStatusStr = "no response";
                    break;
                default:
                    validationStatusStr = "unknown";
                    break;
            }

            reportPurchaseStatus(price, currency, productID, validationStatusStr);

            // Only the verified path passes true, so a valid receipt produces receiptStatus, then
            // the reportValidPurchase event, the AppsFlyer report and the transaction event.
            if (sendValidPurchaseEvent) {
                reportValidPurchase(price, currency, productID);
            }
        }

        // Each path into this method ends in exactly one delegate call, which carries the raw
        // price and currency; here these may be null, unlike in the early rejections.
        delegate.validationResponse(price, currency, productID, userResponse, reason, errorMessage);
    }

    public void reportValidPurchase(String price, String currency, String productID) {
        // The report step also sends price and currency to AppsFlyer before the transaction event
        // is logged.
        report("reportValidPurchase", price, currency, productID);

        if (mAnalyticsService != null) {
            try {
                final JSONObject transactionEventData = new JSONObject();
                transactionEventData.put("price", (price == null) ? VALUE_NOT_AVAILABLE : price);
                transactionEventData.put("currency", (currency == null) ? VALUE_NOT_AVAILABLE : currency);
                transactionEventData.put("productID", (productID == null) ? VALUE_NOT_AVAILABLE : productID);
                transactionEventData.put("geo", (mAnalyticsService.getGeoCode()!=null) ? mAnalyticsService.getGeoCode() : VALUE_NOT_AVAILABLE);

                // Logged with id 4 under the name transaction, while the receiptStatus and report
                // events use id 1.
                mAnalyticsService.logEvent(4L, "transaction", transactionEventData, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void reportPurchaseStatus(final String price, final String currency, final String productID, final String status) {
        // Public, so callers can log a status event directly; it does nothing without an analytics
        // service.
        if (mAnalyticsService == null)
            return;

        try {
            final JSONObject eventData = new JSONObject();
            eventData.put("Purchase sum", (price == null) ? VALUE_NOT_AVAILABLE : price);
            eventData.put("Currency code", (currency == null) ? VALUE_NOT_AVAILABLE : currency);
            eventData.put("Product ID", (productID == null) ? VALUE_NOT_AVAILABLE : productID);
            eventData.put("Geo", (mAnalyticsService.getGeoCode()!=null) ? mAnalyticsService.getGeoCode() : VALUE_NOT_AVAILABLE);
            eventData.put("Status", status);
            mAnalyticsService.logEvent(1L, "receiptStatus", eventData, false, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the two methods above, this one reaches AppsFlyer even when no analytics service is
     * set, because the AppsFlyer call sits outside the analytics check.
     */
    public void report(String eventName, String price, String currency, String productID)
    {
        Log.d(TAG, "report: eventName=" + eventName + " price=" + price + " currency=" + currency + " productID=" + productID);
        try
        {
            if(mAnalyticsService != null)
            {
                final JSONObject eventData = new JSONObject();
                eventData.put("Purchase sum", (price != null) ? price : VALUE_NOT_AVAILABLE);
                eventData.put("Currency code", (currency != null) ? currency : VALUE_NOT_AVAILABLE);
                eventData.put("Product ID", (productID != null) ? productID : VALUE_NOT_AVAILABLE);
                eventData.put("Geo", (mAnalyticsService.getGeoCode()!=null) ? mAnalyticsService.getGeoCode() : VALUE_NOT_AVAILABLE);
                mAnalyticsService.logEvent(1L, eventName, eventData, false, true);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "report: " + e.getLocalizedMessage());
        }

        if (mAppsFlyer != null) {
            // Price and currency reach AppsFlyer unchanged, so nulls are passed through.
            mAppsFlyer.reportPurchase(price, currency);
        }
    }
}
