/*
 * As application activity lifecycle callbacks, it filters events by object identity. Start,
 * resume, pause, stop and destroy of the one main activity go to the matching TTPAppLifeCycleMgr
 * methods. Resume and pause of every activity, the main one included, also go to the manager's
 * ad-show hooks by class name. Creation and saved-state events are ignored.
 */
package com.privotec.ttplugins.ttpcore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger;

/**
 * Feeds the main activity's lifecycle to TTPAppLifeCycleMgr, and every activity's resume and
 * pause to its ad-show listener.
 */
class TTPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Compared by reference, so a new instance of the same activity class, such as one recreated
     * after a configuration change, is not treated as the main activity.
     */
    private final Activity mMainActivity;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;

    TTPActivityLifecycleCallbacks(Activity mainActivity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger unityMessenger)
    {
        mMainActivity = mainActivity;
        mAppLifeCycleMgr = appLifeCycleMgr;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        if (activity == mMainActivity)
        {
            mAppLifeCycleMgr.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        if (activity == mMainActivity)
        {
            mAppLifeCycleMgr.onResume();
        }
        // Runs after the main activity's onResume branch, so the session state is updated before
        // the ad-show listener hears of the resume.
        mAppLifeCycleMgr.onActivityResumed(activity.getClass().getName());
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (activity == mMainActivity)
        {
            mAppLifeCycleMgr.onPaused();
        }
        // Same order as on resume: the session pause and the main listeners run first, then the
        // ad-show hook.
        mAppLifeCycleMgr.onActivityPaused(activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if (activity == mMainActivity)
        {
            mAppLifeCycleMgr.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (activity == mMainActivity)
        {
            mAppLifeCycleMgr.onDestroy();
        }
    }
}
