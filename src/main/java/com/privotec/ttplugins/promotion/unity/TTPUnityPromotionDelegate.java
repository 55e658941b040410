/*
 * Turns promotion callbacks into messages for Unity through the given messenger. Load results go
 * as a JSON object under OnPromotionLoaded. A failed show and a close both send OnPromotionClosed
 * with an empty payload.
 */
package com.privotec.ttplugins.promotion.unity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.Stand;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityPromotionDelegate implements Stand.Listener {

    private static final String TAG = TTPUnityPromotionDelegate.class.getSimpleName();
    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityPromotionDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    public void onLoaded() {
        Log.d(TAG, "OnLoaded");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("loaded", true);
        }
        catch (JSONException ex) {
        }
        mUnityMessenger.unitySendMessage("OnPromotionLoaded", jsonObject.toString());
    }

    public void onFailLoading(String error) {
        Log.d(TAG, "onFailedLoading error: " + error);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("loaded", false);
            // A null error is sent as an empty string, so a failed load always carries an "error"
            // key next to "loaded": false.
            jsonObject.put("error", (error == null) ? "" : error);
        }
        catch (JSONException ex) {
        }
        mUnityMessenger.unitySendMessage("OnPromotionLoaded", jsonObject.toString());
    }

    public void onDidFailShow(Stand.Listener.FailReason reason) {
        Log.d(TAG, "onShowFailed");
        // The failure reason is not sent, so the Unity side gets the same close message as
        // onDidClose.
        mUnityMessenger.unitySendMessage("OnPromotionClosed", "");
    }

    public void onWillShow() {
        // Only logged; nothing is sent to Unity when the promotion is about to show.
        Log.d(TAG, "onShown");
    }

    public void onDidClose() {
        Log.d(TAG, "onClosed");
        mUnityMessenger.unitySendMessage("OnPromotionClosed", "");
    }
}
