/*
 * Callback contract for remote config loading, fetch completion with latency, and forwarding named
 * events with JSON parameters.
 */
package com.privotec.ttplugins.analyticsagents.firebase.interfaces;

import org.json.JSONObject;

public interface FirebaseRemoteConfigManagerListener {
    void configLoaded(Boolean didSucceedFetch, Boolean didFallbackOnLocalCache);
    void remoteFetchFinished(double latencyMetric, Boolean success);
    void sendEvent(String eventName, JSONObject params);
}
