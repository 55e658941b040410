/*
 * Wraps one activity so other services can read the package name, the installed version name and a
 * writable cache path without holding an activity of their own. Every answer comes from the
 * activity it was built with.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * The running activity and what the modules read about the app: its package name, version and
 * cache folder.
 */
public class TTPAppInfo
{
    private static final String TAG = TTPAppInfo.class.getSimpleName();
    /**
     * Set once; getActivity hands this same object on, for example to TTPHouseInterstitialFactory
     * when it builds an interstitial.
     */
    private final Activity mActivity;

    public TTPAppInfo(Activity activity)
    {
        mActivity = activity;
    }

    public Activity getActivity()
    {
        return mActivity;
    }

    /**
     * The external cache folder, or the internal one when there is none; absolute, no trailing "/".
     */
    public String getCacheDir()
    {
        File dir = mActivity.getExternalCacheDir();
        // Null when shared storage is not available at the moment, so the app-private folder is
        // used instead.
        if (dir == null)
        {
            dir = mActivity.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    public String getAppId()
    {
        return mActivity.getPackageName();
    }

    /**
     * The version name, or null when the package can't be read.
     */
    public String getAppVer()
    {
        try
        {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(TAG, "getAppVer: " + e.getMessage());
            return null;
        }
    }
}
