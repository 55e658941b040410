/*
 * Turns each interstitial callback into an in-process broadcast. Every method logs, builds an
 * Intent whose action and "message" extra both equal the event name, and sends it through
 * LocalBroadcastManager for the stored context. Receivers in the same app register for these
 * action names. The callback arguments are not put on the intents, so receivers learn only which
 * event happened.
 */
package com.privotec.ttplugins.tt_plugins_interstitials.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.privotec.ttplugins.tt_plugins_interstitials.TTPInterstitialDelegate;

import org.json.JSONObject;

public class TTPNativeInterstitialDelegate implements TTPInterstitialDelegate {
    private static final String TAG = TTPNativeInterstitialDelegate.class.getSimpleName();

    /**
     * Used only to look up the LocalBroadcastManager on each send.
     */
    private Context mContext;

    public TTPNativeInterstitialDelegate(Context context){
        mContext = context;
    }

    @Override
    public void onLoaded() {
        Log.d(TAG,"onLoaded");
        // Receivers filter on this action string, so renaming it silently disconnects any receiver
        // registered for the old name.
        Intent loadedIntent = new Intent("onInterstitialLoaded");
        loadedIntent.putExtra("message", "onInterstitialLoaded");
        // LocalBroadcastManager delivers only to receivers registered in this app's process, never
        // to other apps.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(loadedIntent);
    }

    @Override
    public void onFailedLoading(String error) {
        Log.d(TAG,"onFailedLoading");
        Intent failedLoadingIntent = new Intent("onInterstitialFailedLoading");
        failedLoadingIntent.putExtra("message", "onInterstitialFailedLoading");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(failedLoadingIntent);
    }

    @Override
    public void onShown(String adNetwork) {
        Log.d(TAG,"onShown");
        Intent shownIntent = new Intent("onInterstitialShown");
        shownIntent.putExtra("message", "onInterstitialShown");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(shownIntent);
    }

    @Override
    public void onShowFailed(String error) {
        Log.d(TAG,"onShowFailed");
        Intent shownFailedIntent = new Intent("onInterstitialShowFailed");
        shownFailedIntent.putExtra("message", "onInterstitialShowFailed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(shownFailedIntent);
    }

    @Override
    public void onClosed(JSONObject data) {
        Log.d(TAG,"onClosed");
        Intent closedIntent = new Intent("onInterstitialClosed");
        closedIntent.putExtra("message", "onInterstitialClosed");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(closedIntent);
    }

    @Override
    public void onClicked() {
        Log.d(TAG,"onClicked");
        Intent clickedIntent = new Intent("onInterstitialClicked");
        clickedIntent.putExtra("message", "onInterstitialClicked");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(clickedIntent);
    }
}
