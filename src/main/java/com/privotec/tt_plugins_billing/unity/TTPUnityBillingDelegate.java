/*
 * Forwards a purchase validation result to Unity: it logs the result, puts "NA" for missing
 * strings and false for a missing validity flag, packs the fields into JSON and sends it as
 * "OnValidateResponse" through the constructor's messenger.
 */
package com.privotec.tt_plugins_billing.unity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.delegates.BillingDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.ValidationFailureReason;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityBillingDelegate implements BillingDelegate {

    private static final String TAG = TTPUnityBillingDelegate.class.getSimpleName();
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityBillingDelegate(TTPUnityMessenger messenger) {
        mUnityMessenger = messenger;
    }

    @Override
    public void validationResponse(String price, String currency, String pid,
                                   Boolean isValid,
                                   ValidationFailureReason failureReason,
                                   String platformErrInfo) {

        Log.d(TAG, "validationResponse: price=" + price + " currency=" + currency + " productId=" + pid + " status=" + isValid);

        // These defaults keep every string key in the message even when the caller passes null.
        String strPrice = (price != null) ? price : "NA";
        String strCurrency = (currency != null) ? currency : "NA";
        String strProductId = (pid != null) ? pid : "NA";
        boolean bIsValid = (isValid != null) ? isValid.booleanValue() : false;
        String strPlatformErrInfo = (platformErrInfo != null) ? platformErrInfo : "NA";

        JSONObject jsonMsg = new JSONObject();
        try {
            jsonMsg.put("price", strPrice);
            jsonMsg.put("currency", strCurrency);
            jsonMsg.put("productId", strProductId);
            jsonMsg.put("valid", bIsValid);
            // This field has no default, and org.json drops a key whose value is null, so a null
            // reason leaves "failureReason" out of the message.
            jsonMsg.put("failureReason", failureReason);
            jsonMsg.put("error", strPlatformErrInfo);
        } catch (JSONException e) {
            // The message is still sent, with whatever fields were put before the failure.
            Log.e(TAG, "validationResponse::failed to assemble json message");
        }

        // With no messenger, the result is only logged and then dropped.
        if (null != mUnityMessenger) {
            mUnityMessenger.unitySendMessage("OnValidateResponse", jsonMsg.toString());
        }
    }
}
