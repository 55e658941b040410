/*
 * Makes sure the ad SDK's initialize runs once per process and passes its completion on to every
 * caller. The first caller starts it. Callers arriving before completion are queued under the
 * instance lock and are all told from the SDK's completion callback. Callers arriving after
 * completion get a callback posted to the main looper. mStarted and the list are only touched
 * under the lock, while mFinished is volatile so it can be read outside it.
 */
package com.privotec.ttplugins.adproviders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the ad SDK once per process. Every caller is told on the main thread when the start has
 * finished, also a caller that comes after it.
 */
public enum TTPAdProvidersInitializer {
    INSTANCE;

    private static final String TAG = TTPAdProvidersInitializer.class.getSimpleName();

    private final List<TTPInitAdmobListener> mListeners = new ArrayList<>();
    /**
     * Set by the first caller only, so callers arriving while the start is pending do not call
     * initialize a second time.
     */
    private boolean mStarted;
    private volatile boolean mFinished;

    void performOnce(Context context, final TTPInitAdmobListener listener) {
        // A calls, is queued and starts the SDK. B calls before completion, is queued and returns
        // at the mStarted check. On completion A and then B are told. C calls later and gets a
        // posted callback.
        synchronized (this) {
            if (!mFinished) {
                mListeners.add(listener);
                if (mStarted) {
                    return;
                }
                mStarted = true;
            }
        }
        // True here means the check inside the lock already saw mFinished, so this listener was
        // not queued and must be told separately.
        if (mFinished) {
            // Posted rather than called, so a late caller is told on the main thread and never
            // from inside its own performOnce call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.admobInitialized();
                }
            });
            return;
        }
        Log.d(TAG, "performOnce: initializing the ad SDK");
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                List<TTPInitAdmobListener> listeners;
                // Copied and cleared under the lock, so listeners run outside it. A caller
                // arriving from now on sees mFinished and takes the posted path instead of joining
                // a list that is never read again.
                synchronized (TTPAdProvidersInitializer.this) {
                    mFinished = true;
                    listeners = new ArrayList<>(mListeners);
                    mListeners.clear();
                }
                Log.d(TAG, "performOnce: ad SDK initialized");
                for (TTPInitAdmobListener l : listeners) {
                    l.admobInitialized();
                }
            }
        });
    }

    public boolean didFinishPerformOnce() {
        return mFinished;
    }
}
