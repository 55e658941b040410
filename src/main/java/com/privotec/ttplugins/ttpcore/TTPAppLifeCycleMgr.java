/*
 * Fans lifecycle events out to every registered Listener in registration order. It also passes
 * activity resumes and pauses to at most one AdShowListener, which is set and cleared around an ad
 * show. On resume it first gets the session state from TTPSessionMgr and hands that one value to
 * every listener. On pause it tells TTPSessionMgr before the listeners. Back presses stop at the
 * first listener that handles them, while activity results reach every listener.
 */
package com.privotec.ttplugins.ttpcore;

import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the main activity's lifecycle to the registered listeners, with the session state that
 * TTPSessionMgr gives each resume.
 */
public class TTPAppLifeCycleMgr
{
    private static final String TAG = TTPAppLifeCycleMgr.class.getSimpleName();
    private final TTPSessionMgr mSessionMgr;
    /**
     * Copy-on-write, so registering from inside a callback neither throws nor joins the round in
     * progress.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * A single slot: a second registerAdShowListener replaces the first, and
     * unregisterAdShowListener clears whichever listener is set.
     */
    private AdShowListener mAdShowListener;

    public interface Listener
    {
        boolean onBackPressed();

        void onStart();

        void onResume(TTPSessionMgr.SessionState sessionState);

        void onPaused();

        void onStop();

        void onDestroy();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Told of every activity's resume and pause while an ad shows.
     */
    public interface AdShowListener
    {
        void onResume(String activityClassName);

        void onPaused(String activityClassName);
    }

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr)
    {
        mSessionMgr = sessionMgr;
    }

    public void register(Listener listener)
    {
        mListeners.add(listener);
    }

    public void registerAdShowListener(AdShowListener listener)
    {
        mAdShowListener = listener;
    }

    public void unregisterAdShowListener()
    {
        mAdShowListener = null;
    }

    public long getSessionNumber()
    {
        return mSessionMgr.getSessionNumber();
    }

    /**
     * Offers the press to the listeners in order; the first that takes it ends the round.
     */
    public boolean onBackPressed()
    {
        for (Listener listener : mListeners)
        {
            if (listener.onBackPressed())
            {
                return true;
            }
        }
        return false;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;
        for (Listener listener : mListeners)
        {
            // The non-short-circuit |= calls every listener even after one has handled the result.
            // Example: returns of false, true and false give true, with all three listeners
            // called.
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    void onStart()
    {
        for (Listener listener : mListeners)
        {
            listener.onStart();
        }
    }

    void onResume()
    {
        // Asked once per resume, so every listener gets the same state even if TTPSessionMgr would
        // answer differently on a second call.
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        Log.d(TAG, "onResume::" + sessionState);
        for (Listener listener : mListeners)
        {
            listener.onResume(sessionState);
        }
    }

    void onPaused()
    {
        // The session manager is told before the listeners, so the pause is already recorded when
        // they run.
        mSessionMgr.onPaused();
        for (Listener listener : mListeners)
        {
            listener.onPaused();
        }
    }

    void onStop()
    {
        for (Listener listener : mListeners)
        {
            listener.onStop();
        }
    }

    void onDestroy()
    {
        for (Listener listener : mListeners)
        {
            listener.onDestroy();
        }
    }

    void onActivityResumed(String activityClassName)
    {
        // Read into a local once, so an unregister between the null check and the call cannot
        // cause a NullPointerException.
        AdShowListener listener = mAdShowListener;
        if (listener != null)
        {
            listener.onResume(activityClassName);
        }
    }

    void onActivityPaused(String activityClassName)
    {
        AdShowListener listener = mAdShowListener;
        if (listener != null)
        {
            listener.onPaused(activityClassName);
        }
    }
}
