/*
 * Registers one receiver for the system's connectivity-change broadcast as soon as it is built. On
 * each broadcast it checks the network again through TTPUtils and passes the result to every
 * listener added so far. Listeners live in a copy-on-write list, so one can be added while a
 * broadcast is being delivered without breaking the loop.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.TTPServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners each time the connection changes.
 */
public class TTPConnectivityManager
{
    private static final String TAG = TTPConnectivityManager.class.getSimpleName();
    private final Activity mActivity;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public interface Listener
    {
        void onConnectivityChanged(boolean isConnected);
    }

    public TTPConnectivityManager(Activity activity, TTPServiceManager.ServiceMap serviceMap)
    {
        mActivity = activity;
        mActivity.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Asked once per broadcast, so every listener gets the same answer even if the
                // network changes during the loop.
                boolean connected = isConnectedToTheInternet();
                Log.d(TAG, "onConnectivityChanged:: connected - " + connected);
                for (Listener listener : mListeners)
                {
                    listener.onConnectivityChanged(connected);
                }
            }
        }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    public void addListener(Listener listener)
    {
        mListeners.add(listener);
    }

    public boolean isConnectedToTheInternet()
    {
        return TTPUtils.isNetworkAvailable(mActivity);
    }
}
