/*
 * Each TTPRVDelegate method logs and passes a fixed action name to broadcast. broadcast builds the
 * intent and sends it through this app's LocalBroadcastManager. Nothing is stored between calls.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_rewardedads.TTPRVDelegate;

import org.json.JSONObject;

/**
 * Turns each rewarded video event into an in-process local broadcast. The action and the "message"
 * extra are the same event name. The ad network and close data are not passed on, so receivers
 * learn only which event happened.
 */
public class TTPNativeRVDelegate implements TTPRVDelegate {
    private static final String TAG = TTPNativeRVDelegate.class.getSimpleName();

    /**
     * Used only to look up the LocalBroadcastManager instance on each send.
     */
    private Context mContext;

    public TTPNativeRVDelegate(Context context){
        mContext = context;
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // A receiver can read the event name from either the intent's action or this extra; the
        // two always hold the same value.
        intent.putExtra("message", action);
        // The broadcast stays inside this app's process. Receivers must register with
        // LocalBroadcastManager on the same action string.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void adIsReady() {
        Log.d(TAG,"adIsReady");
        broadcast("onRewardedAdIsReady");
    }

    @Override
    public void adIsNotReady() {
        Log.d(TAG,"adIsNotReady");
        broadcast("onRewardedAdIsNotReady");
    }

    @Override
    public void adWillShow(String adProvider) {
        Log.d(TAG,"adWillShow");
        broadcast("onRewardedAdWillShow");
    }

    @Override
    public void onClosedWithResult(JSONObject eventCallbackData) {
        Log.d(TAG,"onClosedWithResult");
        // The close data, including "shouldReward", is dropped, so a receiver of
        // onRewardedAdClosed cannot tell from this broadcast whether to reward.
        broadcast("onRewardedAdClosed");
    }

    @Override
    public void onShowFailed() {
        Log.d(TAG,"onShowFailed");
        // A failed show gets its own action, unlike the Unity delegate, which reports it as a
        // close.
        broadcast("onRewardedAdShowFailed");
    }
}
