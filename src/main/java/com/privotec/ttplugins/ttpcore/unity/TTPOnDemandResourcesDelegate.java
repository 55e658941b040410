/*
 * Forwards on-demand resource results to Unity as small JSON strings through TTPUnityMessenger.
 * Each callback logs first, then sends only if a messenger was supplied; without one it logs an
 * error and the event is dropped.
 */
package com.privotec.ttplugins.ttpcore.unity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

public class TTPOnDemandResourcesDelegate {

    private static final String TAG = TTPOnDemandResourcesDelegate.class.getSimpleName();
    private TTPUnityMessenger mUnityMessenger;

    public TTPOnDemandResourcesDelegate(TTPUnityMessenger unityMessenger){
        this.mUnityMessenger = unityMessenger;
    }

    public void onInstalled(String bundleName){
        Log.v(TAG, "onInstalled:: " + bundleName);
        if(this.mUnityMessenger != null){
            // Example: bundle "levels" sends "OnODRInstalled" with {"bundleName":"levels"} as the
            // second argument; the name is inserted as is between quotes.
            this.mUnityMessenger.unitySendMessage("OnODRInstalled", "{\"bundleName\":\"" + bundleName + "\"}");
        }
        else{
            Log.e(TAG,"onInstalled:: mUnityMessenger null");
        }
    }

    public void onFailed(String bundleName, int errCode){
        Log.v(TAG, "onFailed:: " + bundleName + ", " + errCode);
        if(this.mUnityMessenger != null){
            // Example: bundle "levels" with errCode 3 gives {"bundleName":"levels",
            // "errorCode":3}; the code is written as an unquoted number.
            this.mUnityMessenger.unitySendMessage("OnODRFailed", "{\"bundleName\":\"" + bundleName + "\", \"errorCode\":" + errCode + "}");
        }
        else{
            Log.e(TAG,"onFailed:: mUnityMessenger null");
        }

    }
}
