/*
 * Decides whether a named analytics event may be sent, using two static switches shared by every
 * caller: a geo flag set by setGeoCode and a debug flag set by setDebugMode. Events in the
 * geo-limited set pass when the geo code is in the allowed set or debug events are on. Events in
 * the debug-only set pass only while debug events are on. Empty names and all other events pass.
 */
package com.privotec.ttplugins.analyticsagents.firebase;

import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.ttpcore.common.TTPConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class TTPFirebaseEventsFiltering {

    private static final String TAG = TTPFirebaseEventsFiltering.class.getSimpleName();
    /**
     * Starts as true, so geo-limited events pass until setGeoCode is called. Any code outside the
     * set, including null, makes them fail.
     */
    private static boolean mGeoCodeComplies = true;
    /**
     * Stays false until setDebugMode finds a debugEvents entry.
     */
    private static boolean mDebugEvents = false;
    private static final String DEBUG_EVENTS = "debugEvents";

    /**
     * Matching is exact and case-sensitive, so "us" does not comply.
     */
    private static final Set<String> SET_GEO_CODES = new HashSet<>(Arrays.asList(
            "US","MK","IL") );

    private static final Set<String> SET_GEO_EVENTS = new HashSet<>(Arrays.asList(
            "adLoadedResponseInfo",
            "adRequest",
            "adIsReady",
            "gameAdLocation",
            "adDisplayTime",
            "PopUpManagerBuildConfig",
            "ttplugins_initialized",
            "abTest",
            "firebaseInstallation",
            "firebaseRemoteConfigError",
            "firebaseTimeoutReached",
            "rateUsPopup",
            "rateUsButton",
            "missionFailed",
            "missionStarted",
            "missionCompleted",
            "missionAbandoned" ));

    private static final Set<String> SET_DEBUG_ONLY_EVENTS = new HashSet<>(Arrays.asList(
            "handleCachingCalled",
            "openAdsWillNotShow",
            "openAdsOnResume",
            "openAdsOnStart",
            "cacheAdCalled",
            "openAdsLoadAd",
            "openAdsReachedTimeout",
            "firebaseRemoteConfigRequest",
            "firebaseReceivedConfigLocal",
            "firebaseReceivedConfigFirebase",
            "firebaseRemoteConfigTiming",
            "firebaseReceivedConfigEmpty",
            "firebaseReceivedConfigDiff",
            "ttpDebugFailedToInitTracking",
            "ttpDebugAFLogEventFailed" ));

    public static void setGeoCode(String geoCode){
        Log.d(TAG,"setGeoCode:geoCode="+geoCode);
        // Each call replaces the previous result; an unlisted code such as "FR" turns geo-limited
        // events off.
        mGeoCodeComplies = SET_GEO_CODES.contains(geoCode);
        Log.d(TAG,"setGeoCode:mGeoCodeComplies="+mGeoCodeComplies);
    }

    public static void setDebugMode(TTPConfiguration config){
        Log.d(TAG,"setDebugMode::");
        JSONObject jsonAdditionalConfig = config.getConfiguration("additionalConfig");

        // Without the key the previous value is kept; optBoolean gives false for a value that is
        // neither a boolean nor the text true or false.
        if(jsonAdditionalConfig.has(DEBUG_EVENTS)){
            mDebugEvents = jsonAdditionalConfig.optBoolean(DEBUG_EVENTS);
        }

        Log.d(TAG,"setDebugMode::debugEvents="+mDebugEvents);
    }

    public static boolean eventCompliesWithRules(String eventName){
        Log.d(TAG,"eventCompliesWithRules::eventName="+eventName);
        // Null and empty names pass.
        if( TextUtils.isEmpty(eventName) ){
            return true;
        }
        // E.g. "adRequest" with geo code "FR" passes only while debug events are on.
        if( SET_GEO_EVENTS.contains(eventName) ){
            return mGeoCodeComplies || mDebugEvents;
        }

        if( SET_DEBUG_ONLY_EVENTS.contains(eventName) ){
            return mDebugEvents;
        }

        return true;
    }
}
