package com.privotec.ttplugins.analyticsagents.firebase.unity;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards installation ids to Unity as a JSON object.
 */
public class FirebaseUnityListener {
    private final TTPUnityMessenger mUnityMessenger;

    /**
     * Constructor
     *
     * @param messenger is the unity interface
     */
    public FirebaseUnityListener(TTPUnityMessenger messenger) {
        mUnityMessenger = messenger;
    }

    /**
     * inform unity that the installation id was received.
     *
     * @param id the installation id.
     */
    public void onReceivedInstallationId(String id) {
        // Without a messenger the id is dropped silently.
        if (mUnityMessenger == null) {
            return;
        }

        JSONObject message = new JSONObject();

        try {
            message.put("installationId", id);
        } catch (JSONException e) {
            // A failed put is only logged. The message is still sent, possibly as an empty object.
            e.printStackTrace();
        }

        mUnityMessenger.unitySendMessage("OnReceivedInstallationId", message.toString());
    }
}
