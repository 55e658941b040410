/*
 * Sends messages to Unity through UnityPlayer.UnitySendMessage, addressed to either the
 * TTPluginsGameObject or the PsdkEventSystem game object. The constructor ignores its service map
 * and JSON arguments and only logs.
 */
package com.privotec.ttplugins.ttpunity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class TTPUnityMessengerImpl implements TTPUnityMessenger {

    private static final String TAG = TTPUnityMessengerImpl.class.getSimpleName();

    public TTPUnityMessengerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject json) {
        Log.d(TAG, "UnityMessenger start.");
    }

    @Override
    public void unitySendMessage(String methodName, String message) {
        UnityPlayer.UnitySendMessage("TTPluginsGameObject", methodName, message);
    }

    @Override
    public void unitySendMessagePsdkEventSystem(String methodName) {
        // Event-system messages take no payload, so an empty string is passed.
        UnityPlayer.UnitySendMessage("PsdkEventSystem", methodName, "");
    }
}
