/*
 * Turns each banner event into one call on the Unity messenger, with no state kept between calls.
 * Readiness goes out with an empty payload. A status change goes out as a JSON object that holds
 * only "height". Impression-level revenue data goes out as the given JSON text.
 */
package com.privotec.ttplugins.tt_plugins_banners.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_banners.TTPBannersDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards banner events to Unity as named messages with JSON or empty string payloads.
 */
public class TTPUnityBannersDelegate implements TTPBannersDelegate {
    private static final String TAG = TTPUnityBannersDelegate.class.getSimpleName();
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityBannersDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onBannersReady() {
        Log.d(TAG, "onBannersReady");
        mUnityMessenger.unitySendMessage("OnBannersReady", "");
    }

    @Override
    public void onStatusChange(int height) {
        Log.d(TAG, "onStatusChange height: " + height);
        JSONObject msg = new JSONObject();

        try {
            // The banner's height in pixels; 0 when it is hidden.
            msg.put("height", height);
        }
        catch (JSONException e) {
        }

        mUnityMessenger.unitySendMessage("OnBannersStatusChanged", msg.toString());
    }

    @Override
    public void onBannersILRD(JSONObject jsonObject) {
        Log.d(TAG, "onBannersILRD");
        // A null object becomes an empty string rather than the text "null", so Unity always
        // receives a string it can test for emptiness.
        mUnityMessenger.unitySendMessage("OnBannersILRD", jsonObject != null ? jsonObject.toString() : "");
    }
}
