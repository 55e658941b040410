/*
 * Keeps one TTPServiceManager in a static field, created and set up on the first onCreate of the
 * process, so a re-created activity reuses it. Activity results go to its lifecycle manager after
 * the base class handles them. The back press goes to the service manager instead of the base
 * class.
 */
package com.privotec.ttplugins.ttpunity;

import android.content.Intent;
import android.os.Bundle;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's main activity: sets up the plug-ins once per process and hands them the back press
 * and activity results. Unity's C# side reaches the services through getServiceManager().
 */
public class TTPUnityMainActivity extends UnityPlayerActivity
{
    private static TTPServiceManager sServiceManager;

    public static TTPServiceManager getServiceManager()
    {
        return sServiceManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A later instance of the activity in the same process skips setup and keeps the existing
        // manager.
        if (sServiceManager == null)
        {
            sServiceManager = new TTPServiceManager();
            sServiceManager.setup(this, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        sServiceManager.getAppLifeCycleMgr().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Offered to the plug-ins only: the game itself hears OnNativeAndroidBackPressed and decides.
     */
    @Override
    public void onBackPressed()
    {
        // super is not called, so the base class's default back handling doesn't run here.
        sServiceManager.onBackPressed();
    }
}
