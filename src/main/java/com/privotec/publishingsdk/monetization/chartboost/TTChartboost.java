/*
 * Wraps the Chartboost SDK behind static methods so the SDK is started at most once per process
 * and its callbacks fan out to several listeners. init stores the first activity and registers
 * lifecycle forwarding once. While the device is online, it starts the SDK with a delegate that
 * broadcasts initialize, cache and load-failure events to every listener added with addDelegate.
 * Display, click, close and dismiss events go only to the listeners that showInterstitial
 * registered for that location, and a dismiss empties that location's list. init must run before
 * addDelegate, because listeners added while the list is still null are dropped.
 */
package com.privotec.publishingsdk.monetization.chartboost;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TTChartboost {
    private static final String TAG = TTChartboost.class.getSimpleName();
    /**
     * Set by the first init call only; activities passed to later calls are ignored, and lifecycle
     * forwarding always uses this one.
     */
    private static Activity mActivity = null;
    private static TTChartboost instance = null;
    private static String mLocation = null;

    /**
     * Listeners for SDK-wide events; null until init creates the list.
     */
    private static List<TTChartboostDelegate> mDelegates = null;
    protected TTChartboost() {
        mLocation = null;
    }

    /**
     * Cleared only after a successful online start, so an offline init leaves it true and a later
     * init can try again.
     */
    private static boolean shouldInit = true;
    private static final Object lock = new Object();

    /**
     * Guards the lifecycle registration so that repeated init calls forward each lifecycle event
     * to Chartboost only once.
     */
    private static boolean mRegisterdALCM = false;

    /**
     * Maps a location to the listeners that asked to show there; showInterstitial fills it and a
     * dismiss empties the entry.
     */
    private static final Map<String, List<TTChartboostDelegate>> locationToDelegatesMap = new HashMap<>();

    /**
     * Lifecycle forwarding is registered even when the device is offline. The SDK start, logging
     * level and delegate are applied under lock, so two concurrent calls can't both start the SDK.
     * The credentials of the first successful call win, and later ids and signatures are ignored.
     */
    public static void init(final String id, final String signature, final Activity activity){
        Log.v(TAG,"init called - id: "+id);
        if (mActivity == null)
            mActivity = activity;

        if (mDelegates == null)
            mDelegates = new ArrayList<>();

        if (!mRegisterdALCM)
        {
            // Forwards each app lifecycle event to the matching Chartboost call using the stored
            // activity. A back press returns Chartboost's own result.
            ServiceManager.instance().getAppLifeCycleMgr().register(new AppLifeCycleDelegate() {
                public void onStart() {
                    Chartboost.onStart(mActivity);
                }

                public void onStop() {
                    Chartboost.onStop(mActivity);
                }

                public boolean onBackPressed() {
                    return Chartboost.onBackPressed();
                }

                @Override
                public void onDestroy() {
                    Chartboost.onDestroy(mActivity);
                }

                @Override
                public void onPaused() {
                    Chartboost.onPause(mActivity);
                }

                @Override
                public void onResume(AppLifeCycleResumeState resumeState, Object intent) {
                    Chartboost.onResume(mActivity);
                }
            });

            mRegisterdALCM = true;
        }

        synchronized(lock){
            if (Utils.isNetworkAvailable(mActivity)) {
                if (shouldInit){

                    Chartboost.startWithAppId(mActivity, id, signature);
                    Chartboost.setLoggingLevel(CBLogging.Level.ALL);

                    // Set the listener for the Chartboost SDK events
                    ChartboostDelegate delegate = new ChartboostDelegate() {
                        // Marks the SDK as initialized before notifying listeners, so
                        // isCharboostInitialized already returns true inside their callbacks.
                        @Override
                        public void didInitialize() {
                            chartboostDidInitialize = true;
                            Iterator<TTChartboostDelegate> iter;
                            for(iter = mDelegates.iterator(); iter.hasNext();){
                                TTChartboostDelegate listener = iter.next();
                                listener.didInitialize();
                            }
                            super.didInitialize();
                        }

                        @Override
                        public void didCacheInterstitial(String location) {
                            Iterator<TTChartboostDelegate> iter;
                            for(iter = mDelegates.iterator(); iter.hasNext();){
                                TTChartboostDelegate listener = iter.next();
                                listener.didCacheInterstitial(location);
                            }
                            super.didCacheInterstitial(location);
                        }

                        @Override
                        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
                            Iterator<TTChartboostDelegate> iter;
                            for(iter = mDelegates.iterator(); iter.hasNext();){
                                TTChartboostDelegate listener = iter.next();
                                listener.didFailToLoadInterstitial(location, error.ordinal());
                            }
                            super.didFailToLoadInterstitial(location, error);
                        }

                        @Override
                        public void didDismissInterstitial(String location) {
                            // A location that was never shown gets an empty list, so the callback
                            // notifies no one.
                            List<TTChartboostDelegate> delegats = locationToDelegatesMap.containsKey(location) ? locationToDelegatesMap.get(location) : new ArrayList<TTChartboostDelegate>();
                            for(TTChartboostDelegate delegate : delegats) {
                                delegate.didDismissInterstitial(location);
                            }
                            if(locationToDelegatesMap.containsKey(location)) {
                                locationToDelegatesMap.get(location).clear();
                            }

                            super.didDismissInterstitial(location);
                        }

                        @Override
                        public void didCloseInterstitial(String location) {
                            List<TTChartboostDelegate> delegats = locationToDelegatesMap.containsKey(location) ? locationToDelegatesMap.get(location) : new ArrayList<TTChartboostDelegate>();
                            for(TTChartboostDelegate delegate : delegats) {
                                delegate.didCloseInterstitial(location);
                            }
                            super.didCloseInterstitial(location);
                        }

                        @Override
                        public void didClickInterstitial(String location) {
                            List<TTChartboostDelegate> delegats = locationToDelegatesMap.containsKey(location) ? locationToDelegatesMap.get(location) : new ArrayList<TTChartboostDelegate>();
                            for(TTChartboostDelegate delegate : delegats) {
                                delegate.didClickInterstitial(location);
                            }
                            super.didClickInterstitial(location);
                        }

                        @Override
                        public void didDisplayInterstitial(String location) {
                            // Records the location that was displayed most recently.
                            mLocation = location;

                            List<TTChartboostDelegate> delegats = locationToDelegatesMap.containsKey(location) ? locationToDelegatesMap.get(location) : new ArrayList<TTChartboostDelegate>();
                            for(TTChartboostDelegate delegate : delegats) {

                                delegate.didDisplayInterstitial(location);
                            }
                            super.didDisplayInterstitial(location);
                        }
                    };
                    Chartboost.setDelegate(delegate);

                    Chartboost.onCreate(mActivity);
                    Chartboost.onStart(mActivity);

                    shouldInit = false;
                }
            }else{
                // Reached only when the device is offline; nothing is started and shouldInit stays
                // true.
                Log.v(TAG,"init : TTChartboost was already initiated - will not intiate again (if you are using multiple instances of CB it will show from the first key that was introduced)");
            }
        }


    }

    public static boolean hasInterstitial(String location){
        return Chartboost.hasInterstitial(location);
    }

    public static void cacheInterstitial(String location){
        Chartboost.cacheInterstitial(location);
    }

    public static void showInterstitial(String location, TTChartboostDelegate delegate){
        // A delegate is added once per location, so repeated shows before a dismiss leave no
        // duplicate entries.
        if(!locationToDelegatesMap.containsKey(location)) {
            locationToDelegatesMap.put(location, new ArrayList<TTChartboostDelegate>());
        }
        if(!locationToDelegatesMap.get(location).contains(delegate)) {
            locationToDelegatesMap.get(location).add(delegate);
        }

        // The listener is registered before the show request, so the display callback finds it.
        Chartboost.showInterstitial(location);
    }

    /**
     * The list accepts duplicates, so adding the same listener twice makes it receive each
     * broadcast twice.
     */
    public static void addDelegate(TTChartboostDelegate delegate){
        if(mDelegates != null)
            mDelegates.add(delegate);
    }

    /**
     * Removes one occurrence from the SDK-wide list and leaves the per-location registrations made
     * by showInterstitial untouched.
     */
    public static void removeDelegate(TTChartboostDelegate delegate){
        if(mDelegates != null)
            mDelegates.remove(delegate);
    }

    public static boolean isAnyViewVisible(){
        return Chartboost.isAnyViewVisible();
    }

    /**
     * False until the SDK's didInitialize callback runs, and never reset afterwards.
     */
    static private Boolean chartboostDidInitialize = false;

    public static boolean isCharboostInitialized() {
        return chartboostDidInitialize;
    }
}
