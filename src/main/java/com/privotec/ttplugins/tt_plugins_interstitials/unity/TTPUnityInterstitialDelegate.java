/*
 * Forwards interstitial callbacks to Unity through TTPUnityMessenger, sending each event under a
 * Unity-side method name with a JSON or empty-string payload. Load success and load failure share
 * OnInterstitialLoaded and are told apart by the "loaded" flag. A show failure is reported as
 * OnInterstitialClosed. Clicks are only logged.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPUnityInterstitialDelegate implements TTPInterstitialDelegate{
    private static final String TAG = TTPUnityInterstitialDelegate.class.getSimpleName();
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityInterstitialDelegate(TTPUnityMessenger unityMessenger){
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onLoaded() {
        Log.d(TAG,"OnLoaded");
        JSONObject msg = new JSONObject();

        // A failed put is ignored, so the message may go out as an empty JSON object.
        try {
            msg.put("loaded",true);
        }
        catch (JSONException e){
        }

        mUnityMessenger.unitySendMessage("OnInterstitialLoaded",msg.toString());
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG,"onFailedLoading error: " + error);
        JSONObject msg = new JSONObject();

        try {
            msg.put("loaded",false);
            // A null error becomes an empty string, so the "error" field is always present on
            // failure.
            msg.put("error", (error != null ? error : ""));
        }
        catch (JSONException e){
        }

        mUnityMessenger.unitySendMessage("OnInterstitialLoaded", msg.toString());
    }

    @Override
    public void onShown(String adNetwork) {
        Log.d(TAG,"onShown");
        // The ad network name is not forwarded; Unity receives an empty payload.
        mUnityMessenger.unitySendMessage("OnInterstitialShown", "");
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG,"onShowFailed error: " + error);
        //There is no separate message for this, it called OnInterstitialClosed
        mUnityMessenger.unitySendMessage("OnInterstitialClosed", "");
    }

    @Override
    public void onClosed(JSONObject data) {
        Log.d(TAG, "onClosed");
        // With null close data Unity gets an empty string instead of JSON.
        mUnityMessenger.unitySendMessage("OnInterstitialClosed", data != null ? data.toString() : "" );
    }

    @Override
    public void onClicked() {
        // No Unity message is sent for clicks.
        Log.d(TAG,"onClicked");
    }
}
