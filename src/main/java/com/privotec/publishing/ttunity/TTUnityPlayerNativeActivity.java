package com.privotec.publishing.ttunity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privotec.ttplugins.ttpunity.TTPUnityMainActivity;
import com.unity3d.player.UnityPlayer;

public class TTUnityPlayerNativeActivity extends TTPUnityMainActivity {
    private static final String TAG = TTUnityPlayerNativeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * An activity that is already running gets new intents here instead of through onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace the stored intent so later getIntent() calls return the newest one.
        setIntent(intent);
    }

    // Notify the PSDK event system when the activity resumes
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        psdkUnitySendMessage("OnNativeAndroidResume", "");
    }

    // Notify the PSDK event system when the activity starts
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart");
        psdkUnitySendMessage("OnNativeAndroidStart", "");
    }

    // Override to catch when user has pressed back
    @Override
    public void onBackPressed() {
        // The base class handles the press first. The Unity notification is sent afterwards.
        super.onBackPressed(); // Call the base class method first.
        Log.v(TAG, "onBackPressed");
        psdkUnitySendMessage("OnNativeAndroidBackPressed", "");
    }

    /**
     * Every lifecycle notification goes to the Unity object "PsdkEventSystem". Each caller passes
     * an empty payload, so the method name alone tells Unity which event happened.
     */
    private void psdkUnitySendMessage(String method, String msg){
        UnityPlayer.UnitySendMessage("PsdkEventSystem", method, msg);
    }
}
