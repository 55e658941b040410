/*
 * Numbers app sessions and classifies each resume by how long the app was paused. The session
 * count is persisted in local storage and a random UUID identifies the current session. onResume
 * compares the time since the last recorded pause with two configurable thresholds, and every
 * state except RESUME and NONE increments and stores the count. onPaused only records a pause
 * after a resume, so calls are expected to alternate resume, pause, resume.
 */
package com.privotec.ttplugins.ttpcore;

import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage;
import com.privotec.ttplugins.ttpcore.common.TTPUtils;

import java.util.UUID;

import org.json.JSONObject;

public class TTPSessionMgr {

    /**
     * Used when the global config lacks sessionTime or restartTime; they are compared with
     * differences of getCurrentTime, so they share its unit.
     */
    protected static final long DEFAULT_SESSION_TIME = 300;
    protected static final long DEFAULT_RESTART_TIME = 3600;

    protected static final String TTP_SESSION_TIME = "sessionTime";
    protected static final String TTP_RESTART_TIME = "restartTime";

    protected String mSessionUUID = "NA";
    protected long mSessionNumber;
    /**
     * -1 means onResume has not run on this instance, which makes the first onResume an APP_START.
     */
    protected long mTimeOfPause = -1;

    protected long mSessionTime;
    protected long mRestartTime;

    protected boolean mPauseWasCalled = true;
    protected boolean mResumeWasCalled = false;
    TTPLocalStorage mLocalStorage;




    public enum SessionState {
        NONE,
        RESUME,
        NEW_SESSION,
        APP_RESTART,
        APP_START
    }

    TTPSessionMgr() {

    }

    public TTPSessionMgr(JSONObject globalConfig, TTPLocalStorage localStorage) {
        mSessionUUID = UUID.randomUUID().toString();
        mLocalStorage = localStorage;
        mSessionTime = globalConfig.optLong(TTP_SESSION_TIME, DEFAULT_SESSION_TIME);
        mRestartTime = globalConfig.optLong(TTP_RESTART_TIME, DEFAULT_RESTART_TIME);
        // One-time migration: with only the legacy key present, its value is copied, and the new
        // key plus the conversion flag are written only when it is non-zero.
        if(!mLocalStorage.hasKey("sessionNumber") && mLocalStorage.hasKey("PSDK_SESSION_NUMBER")){
            //Convert PSDK to TTP style
            mSessionNumber = mLocalStorage.getLong("PSDK_SESSION_NUMBER",0);
            if(mSessionNumber != 0){
                mLocalStorage.setLong("sessionNumber", mSessionNumber);
                mLocalStorage.setBoolean("firstRunAfterConvertFromPSDK",true);
            }
        }
        else {
            mSessionNumber = mLocalStorage.getLong("sessionNumber", 0);
        }
    }

    public long getSessionNumber() {
        return mSessionNumber;

    }
    public String getSessionId() {
        return mSessionUUID;
    }

    public boolean isFirstSession(){
        return mSessionNumber == 1;
    }

    void onPaused() {
        if (mResumeWasCalled) {
            mResumeWasCalled = false;
            mTimeOfPause = getCurrentTime();
            mPauseWasCalled = true;
        }
    }

    /**
     * True for exactly the three states that increment the session number in onResume.
     */
    public static boolean isNewSession(SessionState state) {
        return state == SessionState.NEW_SESSION || state == SessionState.APP_RESTART || state == SessionState.APP_START;
    }

    SessionState onResume() {
        mResumeWasCalled = true;
        // The first resume stamps the current time as the pause time and clears mPauseWasCalled,
        // so a second resume without a pause returns NONE.
        if (mTimeOfPause == -1) {
            mTimeOfPause = getCurrentTime();
            mPauseWasCalled = false;
            mSessionNumber++;
            mLocalStorage.setLong("sessionNumber", mSessionNumber);
            return SessionState.APP_START;
        } else if (!mPauseWasCalled) {
            return SessionState.NONE;
        }
        mPauseWasCalled = false;
        long timeSinceLastPause = getCurrentTime() - mTimeOfPause;
        // Checked before the session threshold because it is the larger by default; with 300 and
        // 3600, a 4000 gap is APP_RESTART, 400 is NEW_SESSION, 100 is RESUME.
        if (timeSinceLastPause >= mRestartTime) {  //Restart
            mSessionNumber++;
            mLocalStorage.setLong("sessionNumber", mSessionNumber);
            mSessionUUID = UUID.randomUUID().toString();
            return SessionState.APP_RESTART;
        }
        if (timeSinceLastPause >= mSessionTime) {//New Session
            mSessionNumber++;
            mLocalStorage.setLong("sessionNumber", mSessionNumber);
            mSessionUUID = UUID.randomUUID().toString();
            return SessionState.NEW_SESSION;
        }
        return SessionState.RESUME;
    }

    protected long getCurrentTime() {
        return TTPUtils.now();
    }


}
