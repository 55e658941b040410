/*
 * Relays core events to Unity through TTPUnityMessenger: a new session seen on resume, remote
 * config updates, and popups being shown or closed. It extends AppLifeCycleOptionalListener, so of
 * the lifecycle callbacks only onResume does anything, and as a popup listener it maps PAUSE to a
 * shown message and RESUME to a closed one. Only onResume checks the messenger for null; the other
 * methods call it directly, so they need a messenger supplied at construction.
 */
package com.privotec.ttplugins.ttpcore.unity;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.interfaces.PopupNotifier;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

public class TTPUnityCoreDelegate extends AppLifeCycleOptionalListener implements PopupNotifier.NotifyPopupListener{

    private final static String TAG = TTPUnityCoreDelegate.class.getSimpleName();
    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityCoreDelegate(TTPUnityMessenger messenger){
        mUnityMessenger = messenger;
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState){
        // Only sessions that TTPSessionMgr counts as new send OnNewTTPSession, with an empty
        // payload; a resume inside an existing session sends nothing.
        if (TTPSessionMgr.isNewSession(sessionState)){
            if (mUnityMessenger != null){
                mUnityMessenger.unitySendMessage("OnNewTTPSession", "");
            }
        }
    }

    public void onRemoteConfigUpdate(JSONObject data)
    {
        Log.d(TAG, "onRemoteConfigUpdate");
        // A null config is sent as an empty string rather than the text "null".
        mUnityMessenger.unitySendMessage("OnRemoteConfigUpdate", (data != null) ? data.toString() : "");
    }

    public void onPopupShown()
    {
        Log.d(TAG, "onPopupShown");
        mUnityMessenger.unitySendMessage("OnPopupShown", "");
    }

    public void onPopupClosed()
    {
        Log.d(TAG, "onPopupClosed");
        mUnityMessenger.unitySendMessage("OnPopupClosed", "");
    }

    public void onPopupStatusChanged(final PopupNotifier.Action action, String source)
    {
        // action must be non-null, since its name is logged before any comparison.
        Log.d(TAG, "onPopupStatusChanged::action = " + action.name() + ", source = " + source);
        // Actions other than PAUSE and RESUME are only logged, with no message sent.
        if (action == PopupNotifier.Action.PAUSE)
        {
            onPopupShown();
        }
        else if (action == PopupNotifier.Action.RESUME)
        {
            onPopupClosed();
        }
    }
}
