/*
 * Measures foreground time for the current session and in total across launches, keeping the total
 * in SharedPreferences. A lifecycle listener registered in the constructor updates shared
 * timestamps: onPaused banks foreground time into the total and marks the background start, and
 * onResume either restarts the session or adds the background gap to down time. The getters derive
 * live values from these fields.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr;
import com.privotec.ttplugins.ttpcore.TTPSessionMgr;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener;

import org.joda.time.DateTime;

public class TTPGameTimeManager extends AppLifeCycleOptionalListener {

    public final static String USERPREFS_KEY = "psdkAnalytics";
    public final static String USERPREFS_TOTAL_GAME_TIME_KEY = USERPREFS_KEY + "TotalGameTime";

    private final TTPAppInfo mAppInfo;

    private long mStartSessionTime;
    private long mTotalGameTime;
    /**
     * A value of -1 means the app is in foreground; otherwise this holds the time the app was
     * paused.
     */
    private long mWentToBackgroundTime = -1;
    /**
     * Background time summed over the current session; it is cleared when a new session starts.
     */
    private long mSessionAccumulatedDownTime = 0;

    private long mResumeTime;

    public TTPGameTimeManager(TTPAppInfo appInfo,TTPAppLifeCycleMgr appLifeCycleMgr) {
        mAppInfo = appInfo;
        mStartSessionTime = now();
        // This must follow the mAppInfo assignment, since the read goes through its activity; a
        // missing key yields 0.
        mTotalGameTime = getTotalGameTimeFromPersistency();
        mResumeTime = now();
        appLifeCycleMgr.register(new AppLifeCycleListener());
    }

    public long getTotalSessionTime() {
        long allSessionTime;
        long pausedTime;

        // In background the result is frozen at the pause moment: for example, start 0, down time
        // 2000, paused at 10000 and now 15000 gives 15000-2000-5000 = 8000, the same as
        // 10000-0-2000.
        if (mWentToBackgroundTime == -1) {
            allSessionTime = now() - mStartSessionTime;
            pausedTime = mSessionAccumulatedDownTime;
        } else {
            allSessionTime = now() - mStartSessionTime - mSessionAccumulatedDownTime;
            pausedTime = getTimeSinceOnPaused();
        }
        return allSessionTime - pausedTime;
    }

    public float getTotalSessionTimeInSecs() {
        return ((float)getTotalSessionTime() / 1000);
    }

    public long getTotalGameTime() {
        // timeSinceResume is 0 while in background, so only the stored total is returned then.
        return mTotalGameTime + timeSinceResume();
    }

    public float getTotalGameTimeInSecs() {
        return ((float)getTotalGameTime() / 1000);
    }

    public long now() {
        return new DateTime().getMillis();
    }


    class AppLifeCycleListener extends AppLifeCycleOptionalListener {

        @Override
        public void onResume(TTPSessionMgr.SessionState sessionState) {
            mResumeTime = now();

            // A new session restarts the session clock and drops any pending pause mark.
            if (TTPSessionMgr.isNewSession(sessionState)) {
                sessionTimerReset();
            } else {
                //resume from background
                if (mWentToBackgroundTime != -1) {
                    mSessionAccumulatedDownTime += now() - mWentToBackgroundTime;
                    mWentToBackgroundTime = -1;
                }
            }
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onPaused() {
            // This must run before mWentToBackgroundTime is set, or timeSinceResume would return 0
            // and this stretch would be lost; a second pause in a row adds 0, so nothing is
            // counted twice.
            mTotalGameTime += timeSinceResume();
            setTotalGameTimeToPersistency(mTotalGameTime);
            mWentToBackgroundTime = now();
        }

        @Override
        public void onDestroy() {

        }
    }

    public long timeSinceResume() {
        return mWentToBackgroundTime == -1 ? now() - mResumeTime : 0;
    }

    private long getTimeSinceOnPaused() {
        return now() - mWentToBackgroundTime;
    }

    private void sessionTimerReset() {
        mStartSessionTime = now();
        mSessionAccumulatedDownTime = 0;
        mWentToBackgroundTime = -1;
    }

    private long getTotalGameTimeFromPersistency () {
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        return prefs.getLong(USERPREFS_TOTAL_GAME_TIME_KEY, 0);
    }

    private void setTotalGameTimeToPersistency (long totalGameTime) {
        SharedPreferences prefs = mAppInfo.getActivity().getSharedPreferences(USERPREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USERPREFS_TOTAL_GAME_TIME_KEY, totalGameTime);
        // apply writes asynchronously, so the stored total can briefly lag the in-memory one.
        editor.apply();
    }


}
