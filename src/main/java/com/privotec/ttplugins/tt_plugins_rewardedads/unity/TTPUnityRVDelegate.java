/*
 * Maps five rewarded video events onto three Unity messages. Readiness goes out as
 * OnRewardedAdsLoaded with a "loaded" flag. The show goes out as OnRewardedAdsShown with an empty
 * payload. Both a normal close and a failed show go out as OnRewardedAdsClosed. No state is kept
 * between calls.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.unity;

import android.util.Log;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRVDelegate;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards rewarded video events to Unity as named messages with JSON or empty string payloads.
 */
public class TTPUnityRVDelegate implements TTPRVDelegate {
    private static final String TAG = TTPUnityRVDelegate.class.getSimpleName();
    private TTPUnityMessenger mUnityMessenger;

    public TTPUnityRVDelegate(TTPUnityMessenger unityMessenger){
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void adIsReady() {
        Log.d(TAG,"adIsReady");
        sendLoaded(true);
    }

    @Override
    public void adIsNotReady() {
        Log.d(TAG,"adIsNotReady");
        // Not ready reuses the OnRewardedAdsLoaded message, so Unity tells the two apart by "loaded".
        sendLoaded(false);
    }

    private void sendLoaded(boolean loaded) {
        // Produces {"loaded":true} or {"loaded":false}, depending on which readiness event called
        // it.
        JSONObject msg = new JSONObject();

        try {
            msg.put("loaded", loaded);
        }
        catch (JSONException e){
        }

        mUnityMessenger.unitySendMessage("OnRewardedAdsLoaded", msg.toString());
    }

    @Override
    public void adWillShow(String adProvider) {
        // adProvider is not sent, so Unity learns only that the show began.
        Log.d(TAG,"adWillShow");
        mUnityMessenger.unitySendMessage("OnRewardedAdsShown", "");
    }

    @Override
    public void onClosedWithResult(JSONObject eventCallbackData) {
        Log.d(TAG,"onClosedWithResult");
        // The close data passes through as given, so Unity reads "shouldReward" from whatever the
        // caller put in it; null becomes an empty string.
        mUnityMessenger.unitySendMessage("OnRewardedAdsClosed", eventCallbackData != null ? eventCallbackData.toString() : "");
    }

    @Override
    public void onShowFailed() {
        Log.d(TAG,"onShowFailed");
        //There is no separate message for this, it calls OnRewardedAdsClosed without a reward
        JSONObject msg = new JSONObject();

        try {
            // Produces {"shouldReward":false}, the same shape as a real close, so Unity can handle
            // a failed show and an unrewarded close by one path.
            msg.put("shouldReward", false);
        }
        catch (JSONException e){
        }

        mUnityMessenger.unitySendMessage("OnRewardedAdsClosed", msg.toString());
    }
}
