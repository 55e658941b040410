/*
 * Answers package lookups through the activity's package manager. It also relays system
 * package-added broadcasts to every added listener, through a receiver registered in the
 * constructor. The activity comes from the TTPAppInfo service, so that service must already be in
 * the map when this class is built.
 */
package com.privotec.ttplugins.tt_plugins_elephant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;
import com.privotec.ttplugins.ttpcore.interfaces.Elephant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The installed-apps module the service manager loads by name: answers whether a package is
 * installed on this device, and tells its listeners when one is added.
 */
public class TTPElephantImpl implements Elephant
{
    private final Activity mActivity;
    /**
     * Copy-on-write, so onReceive iterates a snapshot: adding a listener during a delivery neither
     * throws nor reaches that delivery.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    TTPElephantImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config)
    {
        mActivity = ((TTPAppInfo) serviceMap.getService(TTPAppInfo.class)).getActivity();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Package-added broadcasts carry a package: data URI, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        mActivity.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                for (Listener listener : mListeners)
                {
                    listener.onInstalledAppsUpdated();
                }
            }
        }, filter);
    }

    @Override
    public void addListener(Listener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public boolean isLocalApp(String packageName)
    {
        try
        {
            // Flags of 0 ask for no extra package data; only whether the lookup throws
            // NameNotFoundException decides the answer.
            mActivity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
