/*
 * Tracks the prerequisites that must be fulfilled before the plugins are ready and tells listeners
 * when readiness is gained or lost. Each Prerequisite registers itself as pending when
 * constructed, and prerequisiteFulfilled removes it. When the pending set empties after
 * serviceManagerInitiated has run, the ready flag is set and every listener gets onReady.
 * Recurring prerequisites are kept apart so resetPSDKReady can refill the pending set after
 * notifying onNotReady.
 */
package com.privotec.ttplugins.ttpcore;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class TTPStartup {
    private boolean mIsTTPluginsReady = false;
    private Set<Prerequisite> mPrerequisitesForReady = new HashSet<>();
    /**
     * Copied back into the pending set by resetPSDKReady; the Prerequisite constructor registers
     * with recurring false, so only direct register calls add here.
     */
    private Set<Prerequisite> mRecurringPrerequisitesForReady = new HashSet<>();

    private Set<StartupListener> mStartupListeners = new HashSet<>();


    private boolean mIsServiceInitializationComplete = false;

    //<editor-fold desc="public APIs">
    public boolean isReady() {
        return mIsTTPluginsReady;
    }

    public Prerequisite createStartupPrerequisite(){
        return new Prerequisite(this);
    }

    //</editor-fold>
    //<editor-fold desc="TTPStartup internal APIs">
    public void register(Prerequisite prerequisite, boolean recurring) {
        mPrerequisitesForReady.add(prerequisite);
        if (recurring)
            mRecurringPrerequisitesForReady.add(prerequisite);

    }

    public void onStartupPrerequisiteFulfilled(Prerequisite prerequisite) {
        // Prerequisite does not override equals, so the sets match by instance, and a repeated
        // fulfilment of the same instance finds nothing and does nothing.
        if (mPrerequisitesForReady.contains(prerequisite)) {
            mPrerequisitesForReady.remove(prerequisite);
            // serviceManagerInitiated only sets the flag and checks nothing, so it must run before
            // the last fulfilment for onReady to fire.
            if (mPrerequisitesForReady.isEmpty() && mIsServiceInitializationComplete) {
                mIsTTPluginsReady = true;

                for (StartupListener listener : mStartupListeners) {
                    listener.onReady();
                }

            }
        }
    }

    private void resetPSDKReady() {
        if (!mPrerequisitesForReady.isEmpty()) {
            Prerequisite prerequisite = mPrerequisitesForReady.iterator().next();
            Log.v("TTPStartup", "some service registered as a prerequisite and did not send fulfilled. first service: " + prerequisite.getClass().getSimpleName());
        }
        mIsTTPluginsReady = false;
        for (StartupListener listener : mStartupListeners) {
            listener.onNotReady();
        }
        mPrerequisitesForReady.clear();
        // Only recurring prerequisites become pending again; one-shot ones are not required for
        // the next ready transition.
        mPrerequisitesForReady.addAll(mRecurringPrerequisitesForReady);
    }


    public void serviceManagerInitiated() {
        mIsServiceInitializationComplete = true;
    }

    public void registerListener(StartupListener listener){
        mStartupListeners.add(listener);
    }

    public interface StartupListener {
        public void onReady();
        public void onNotReady();
    }


    /**
     * Non-static inner class; it keeps the TTPStartup passed in and registers as pending in its
     * constructor, so creating one delays readiness until it is fulfilled.
     */
    public class Prerequisite{
        TTPStartup mStartUp;

        public Prerequisite(TTPStartup startup){
            mStartUp = startup;
            mStartUp.register(this,false);
        }

        public void prerequisiteFulfilled(){
            mStartUp.onStartupPrerequisiteFulfilled(this);
        }

    }

    //</editor-fold>


}
